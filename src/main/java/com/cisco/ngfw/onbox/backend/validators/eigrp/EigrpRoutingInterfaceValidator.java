/*
 * Rejects EIGRP routing interfaces that list the same interface more than once. validate takes the
 * routing interfaces object from the EIGRP tracer, and validateRoutingInterface walks its members.
 * It records each name in a set and flags any member whose name was already seen.
 */
package com.cisco.ngfw.onbox.backend.validators.eigrp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRoutingInterfaces;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EigrpRoutingInterfaceValidator extends NestedEntityValidator<EIGRP> {
    private static final Logger LOGGER = Logger.getLogger(EigrpRoutingInterfaceValidator.class);

    @Override
    public void validate(List<MessageData> violations, Tracer<EIGRP> eigrpTracer, ValidationContext context) {
        validateRoutingInterface(violations, eigrpTracer.get(EIGRP::getRoutingInterfaces), context);
    }

    private void validateRoutingInterface(List<MessageData> violations, Tracer<EigrpRoutingInterfaces> eigrpTracer, ValidationContext context) {
        // Holds the names seen so far. The first member with a given name passes and each later
        // one gets a violation, so members inside, outside, inside flag only the third.
        final Set<String> validators = new HashSet<>();

        TracerList<AddressableNetworkInterface> routingInterfaces = eigrpTracer.getList(EigrpRoutingInterfaces::getMembers);
        routingInterfaces.forEach(rIntf -> {
            final String intfName = rIntf.getString(AddressableNetworkInterface::getName).value();
            // A HashSet holds one null, so a second member with no name also counts as a
            // duplicate.
            if (!validators.add(intfName)) {
                LOGGER.error("Duplicate Network Configuration.");
                addViolation(violations, "VAL.invalidEigrpDuplicateRouting", rIntf);
            }
        });
    }
}
