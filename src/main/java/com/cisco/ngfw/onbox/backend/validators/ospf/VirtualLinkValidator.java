/*
 * Checks the virtual links of every area in an OSPF process. For each link it delegates the
 * authentication block to the injected AuthenticationBaseValidator. It then requires the dead
 * interval to be no less than the hello interval. All violations go to the shared list.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.IntegerTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.VirtualLink;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 *  Virtual Link Validator
 *
 */
@Component
public class VirtualLinkValidator extends NestedEntityValidator<OSPF> {

    private AuthenticationBaseValidator authenticationBaseValidator;

    /**
     * The single constructor lets Spring supply the authentication validator when it builds this
     * component.
     */
    public VirtualLinkValidator(AuthenticationBaseValidator authenticationBaseValidator) {
        this.authenticationBaseValidator = authenticationBaseValidator;
    }

    private void validateVirtualLinks(List<MessageData> violations, Tracer<Area> areaTracer,
                                      ValidationContext context) {
        TracerList<VirtualLink> virtualLinkTracers = areaTracer.getList(Area::getVirtualLinks);
        virtualLinkTracers.forEach(vl -> {
            // Authentication is checked first and its violations go into the same list; the
            // interval check below runs whether or not authentication failed.
            authenticationBaseValidator.validate(violations, vl.get(VirtualLink::getAuthentication), context);

            IntegerTracer deadInterval = vl.getInteger(VirtualLink::getDeadInterval);
            IntegerTracer helloInterval = vl.getInteger(VirtualLink::getHelloInterval);
            // Equal intervals pass. Example: hello 10 with dead 40 passes, but hello 10 with dead
            // 5 is flagged. The violation is attached to the dead interval, with the hello value
            // passed before the dead value.
            if (deadInterval.value() < helloInterval.value()) {
                addViolation(violations, "VAL.invalidOspfInterfaceConflictingInterval", deadInterval,
                        String.valueOf(helloInterval.value()), String.valueOf(deadInterval.value()));
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        ospfTracer.getList(OSPF::getAreas).forEach(area -> validateVirtualLinks(violations, area, context));
    }
}
