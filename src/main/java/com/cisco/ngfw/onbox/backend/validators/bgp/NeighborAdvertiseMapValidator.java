/*
 * Rejects repeated advertise-map entries on BGP neighbors in the IPv4 and IPv6 address families.
 * Each entry is identified by its advertise route map name and its exist route map name, joined as
 * "advertise/exist", and a set of these keys detects repeats. The set is created once per address
 * family, so keys are compared across all neighbors of that family, while IPv4 and IPv6 are
 * checked independently.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvertiseMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRoutes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborAdvertiseMapValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborAdvertiseMap.class);

    /**
     * The first occurrence of a pair passes without a message. Each later occurrence of the same
     * pair gets its own violation, attached to that advertise-map entry.
     */
    private void validateNeighborAdvertiseMap(List<MessageData> violations,
                                              TracerList< ? extends NeighborBase> neighborBaseTracer,
                                              ValidationContext context) {
        Set<String> routeMaps = new HashSet<>();
        neighborBaseTracer.forEach(neighborBase -> neighborBase.get(NeighborBase::getNeighborRoutes)
                .getList(NeighborRoutes::getNeighborAdvertiseMaps)
                .forEach(neighborAdvertiseMapTracer -> {
                    final EntityTracer<RouteMap> advertiseRouteMapTracer =
                            neighborAdvertiseMapTracer.getEntity(NeighborAdvertiseMap::getRouteMap);
                    final EntityTracer<RouteMap> existRouteMapTracer =
                            neighborAdvertiseMapTracer.getEntity(NeighborAdvertiseMap::getExistRouteMap);

                    // Set.add returns false when the key is already present. For example, a second
                    // entry with maps A and B builds "A/B" again and is flagged, while A with C
                    // builds "A/C" and passes.
                    if (!routeMaps.add(String.format("%s/%s",
                            advertiseRouteMapTracer.getString(RouteMap::getName).value(),
                            existRouteMapTracer.getString(RouteMap::getName).value()))) {
                        LOGGER.error("Duplicate Entry for advertise and exist route maps");
                        addViolation(violations,
                                "VAL.bgpInvalidBgpNeighborAdvertiseMapConfiguration",
                                neighborAdvertiseMapTracer);
                    }
                }));
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        // Each call gets a new set, so the same pair appearing once in IPv4 and once in IPv6 is
        // not counted as a duplicate.
        validateNeighborAdvertiseMap(violations,
                bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors),
                context);

        validateNeighborAdvertiseMap(
                violations,
                bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors),
                context);
    }
}
