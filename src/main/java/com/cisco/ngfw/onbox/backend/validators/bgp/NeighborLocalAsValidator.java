/*
 * Checks the local-AS migration settings of BGP neighbors in the IPv4 and IPv6 address families
 * against the router's BGP AS number and each neighbor's remote AS. For each neighbor, three
 * independent rules run, and all three require a local AS to be set, so a neighbor can collect up
 * to three violations.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.StringTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborLocalAs;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborLocalAsValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborLocalAsValidator.class);

    /**
     * With BGP AS 65000, remote AS 65000 and local AS 65000, all three rules fire. With remote AS
     * 65001 and local AS 65002, none of them do.
     */
    private void validateLocalAs(List<MessageData> violations,
                                 StringTracer asNumberTracer,
                                 TracerList< ? extends NeighborBase> neighborBaseTracers) {
        neighborBaseTracers.forEach(neighborBaseTracer -> {
            Tracer<NeighborLocalAs> neighborLocalAsTracer = neighborBaseTracer.get(NeighborBase::getNeighborLocalAs);
            StringTracer remoteAs = neighborBaseTracer.getString(NeighborBase::getRemoteAs);
            StringTracer localAs = neighborLocalAsTracer.getString(NeighborLocalAs::getLocalAsNumber);

            // This violation is reported on the neighbor itself, because the clash is between the
            // neighbor's remote AS and the router's AS. It applies only once a local AS is
            // configured.
            if (localAs.isPresent() && remoteAs.isPresent() && remoteAs.value().equals(asNumberTracer.value())) {
                LOGGER.error("Cannot have remote-as-number same as BGP AS number.");
                addViolation(violations, "VAL.InvalidBgpNeighborMigrationRemoteAsBgpAsNumber", neighborBaseTracer);
            }

            // This rule and the next are reported on the local-AS tracer, because the local AS
            // number is the value at fault.
            if (localAs.isPresent() && localAs.value().equals(remoteAs.value())) {
                LOGGER.error("Cannot have local-as-number same as remote-as number.");
                addViolation(violations, "VAL.InvalidBgpNeighborMigrationLocalAsRemoteAsNumber", neighborLocalAsTracer);
            }

            if (localAs.isPresent() && localAs.value().equals(asNumberTracer.value())) {
                LOGGER.error("Cannot have local-as-number same as BGP AS number.");
                addViolation(violations, "VAL.InvalidBgpNeighborMigrationLocalAsBgpAsNumber", neighborLocalAsTracer);
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        // The BGP AS tracer is read once per address-family call and shared by all neighbors of
        // that family.
        validateLocalAs(violations, bgpTracer.getString(BGP::getAsNumber), bgpTracer.get(BGP::getAddressFamilyIPv4)
                .getList(AFIPv4::getNeighbors));
        validateLocalAs(violations, bgpTracer.getString(BGP::getAsNumber), bgpTracer.get(BGP::getAddressFamilyIPv6)
                .getList(AFIPv6::getNeighbors));
    }
}
