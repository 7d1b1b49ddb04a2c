/*
 * Rejects TTL-security hop settings on BGP neighbors whose remote AS matches the router's BGP AS
 * number, in both the IPv4 and IPv6 address families. For each neighbor, the hops value in the
 * advanced settings is narrowed to the TTL-security type. That tracer, the BGP AS tracer and the
 * neighbor's remote AS tracer then go to one shared check, which attaches any violation to the
 * TTL-security hop tracer.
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
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvanced;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborTTLSecurityHop;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborHopsValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborHopsValidator.class);

    /**
     * Reports only when a TTL-security hop is present and the remote AS tracer equals the BGP AS
     * tracer. The comparison uses StringTracer.equals on the two tracers rather than comparing
     * their value() strings directly.
     */
    private void validateNeighborTTLSecurityHop(List<MessageData> violations,
                                                StringTracer asNumberTracer,
                                                StringTracer remoteASTracer,
                                                Tracer< NeighborTTLSecurityHop> ttlSecurityHopTracer,
                                                ValidationContext context) {
        if (ttlSecurityHopTracer.isPresent() && remoteASTracer.equals(asNumberTracer)) {
            LOGGER.error("ttl-security should allow to configure for EBGP peers. You cannot " +
                    "configure if BGP AS number is same as " +
                    "remote-as-number.");
            addViolation(violations, "VAL.InvalidBgpNeighborNeighborHopsRemoteAsBgpAsNumber",
                    ttlSecurityHopTracer);
        }
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        TracerList<NeighborIPv4> ipv4Neighbors = bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors);
        ipv4Neighbors.forEach(neighbor -> {
            // Only hop settings that are a NeighborTTLSecurityHop pass the filter and the cast.
            // The check below acts only when the resulting tracer is present.
            Tracer< NeighborTTLSecurityHop> ttlSecurityHopTracer = neighbor.get(NeighborBase::getNeighborAdvanced)
                    .get(NeighborAdvanced::getNeighborHops)
                    .filter(NeighborTTLSecurityHop.class::isInstance)
                    .cast(NeighborTTLSecurityHop.class);
            // The BGP AS tracer is read again for every neighbor, and the same AS value is
            // compared with each neighbor's remote AS.
            validateNeighborTTLSecurityHop(violations,
                    bgpTracer.getString(BGP::getAsNumber),
                    neighbor.getString(NeighborBase::getRemoteAs),
                    ttlSecurityHopTracer, context);
        });

        TracerList<NeighborIPv6> ipv6Neighbors = bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors);
        // IPv6 neighbors go through the same narrowing and check as the IPv4 neighbors above.
        ipv6Neighbors.forEach(neighbor -> {
            Tracer< NeighborTTLSecurityHop> ttlSecurityHopTracer = neighbor.get(NeighborBase::getNeighborAdvanced)
                    .get(NeighborAdvanced::getNeighborHops)
                    .filter(NeighborTTLSecurityHop.class::isInstance)
                    .cast(NeighborTTLSecurityHop.class);
            validateNeighborTTLSecurityHop(violations, bgpTracer.getString(BGP::getAsNumber),
                    neighbor.getString(NeighborBase::getRemoteAs), ttlSecurityHopTracer, context);
        });
    }
}
