/*
 * Validates per-neighbor route options of a BGP instance. It first delegates to the injected
 * advertise-map validator, adding to the same violation list. It then checks the IPv4 and IPv6
 * neighbor lists in turn and rejects remove-private-AS on any neighbor whose remote AS equals the
 * instance's own AS number, which makes that neighbor an IBGP peer. Only neighbors that actually
 * carry a NeighborRoutes object are examined.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.BooleanTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRoutes;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link NeighborRoutes} objects
 *
 */
@Component
public class NeighborRoutesValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(NeighborLocalAsValidator.class);

    /**
     * Injected through the constructor and run at the start of every validate call.
     */
    private NeighborAdvertiseMapValidator neighborAdvertiseMapValidator;

    @Autowired
    public NeighborRoutesValidator(NeighborAdvertiseMapValidator neighborAdvertiseMapValidator) {
        this.neighborAdvertiseMapValidator = neighborAdvertiseMapValidator;
    }

    /**
     * Verify that private AS removal is not configured for IBGP peers
     *
     * @param violations
     *            Contains any violations that are generated during validation
     * @param asNumberTracer
     *            Contains the as number value
     * @param neighborBaseTracers
     *            Contains all of the {@link NeighborBase} objects within a {@link BGP} instance
     * @param context
     *            Context for the validation
     */
    private void validateRemovePrivateAs(List<MessageData> violations,
                                         StringTracer asNumberTracer,
                                         TracerList<? extends NeighborBase> neighborBaseTracers,
                                         ValidationContext context) {
        neighborBaseTracers.forEach(neighborBaseTracer -> {
            Tracer<NeighborRoutes> neighborRoutesTracer = neighborBaseTracer.get(NeighborBase::getNeighborRoutes);
            // Neighbors without a NeighborRoutes object are skipped entirely, so no flag or AS
            // comparison is read for them.
            neighborRoutesTracer.ifPresent(nrt -> {
                StringTracer remoteAs = neighborBaseTracer.getString(NeighborBase::getRemoteAs);
                BooleanTracer removePrivateAs = nrt.getBoolean(NeighborRoutes::getRemovePrivateAs);
                // Both AS numbers are compared as strings. For example, with instance AS "65000",
                // a neighbor with remote AS "65000" and remove-private-AS set is reported, while
                // remote AS "65001" passes.
                if (removePrivateAs.value() && remoteAs.value().equals(asNumberTracer.value())) {
                    LOGGER.error("Private AS cannot be removed for IBGP peers. " +
                            "You cannot configure if BGP AS number is same as remote-as-number.");
                    // The violation is attached to the neighbor's NeighborRoutes tracer, not to
                    // the boolean flag.
                    addViolation(violations, "VAL.InvalidBgpNeighborRoutesRemovePrivateAs", neighborRoutesTracer);
                }
            });
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Running this first places advertise-map violations ahead of the private-AS violations in
        // the list.
        neighborAdvertiseMapValidator.validate(violations, bgpTracer, context);

        // The instance AS number is read separately for each family call and compared against that
        // family's neighbors.
        validateRemovePrivateAs(violations, bgpTracer.getString(BGP::getAsNumber), bgpTracer
                .get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors), context);

        validateRemovePrivateAs(violations, bgpTracer.getString(BGP::getAsNumber), bgpTracer
                .get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors), context);
    }
}
