/*
 * Flags any BGP neighbor that has more than one route map for a direction, checking the IPv4 and
 * IPv6 address families in turn. For each neighbor, the route maps whose direction is IN form one
 * group, and everything else forms the OUT group. In each group the first map is accepted, and
 * every later one gets its own log line and violation.
 */
package com.cisco.ngfw.onbox.backend.validators.bgp;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRouteMap;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Validator for {@link NeighborRouteMap} objects
 *
 */
@Component
public class NeighborRouteMapValidator extends NestedEntityValidator<BGP> {

    private static final Logger LOGGER = Logger.getLogger(NeighborRouteMapValidator.class);

    /**
     * Verify correct number of referenced {@link NeighborRouteMap} rule objects
     *
     * @param violations
     *            Contains any violations that are generated during validation
     * @param neighborBaseTracerList
     *            Contains all of the {@link NeighborBase} objects within a {@link BGP} instance
     * @param context
     *            Context for the validation
     */
    private void validateNeighborRouteMap(List<MessageData> violations,
                                          TracerList<? extends NeighborBase> neighborBaseTracerList,
                                          ValidationContext context) {
        neighborBaseTracerList.forEach(neighborBaseTracer -> {
            TracerList<NeighborRouteMap> filterList = neighborBaseTracer.getList(NeighborBase::getNeighborRouteMap);
            List<Tracer<NeighborRouteMap>> inFilters =
                    filterList.filterList(pf -> pf.getFilterUpdateAction() == FilterDirection.IN);
            // skip(1) keeps the first IN map as the accepted one, so three IN maps on one neighbor
            // yield two violations, one on the second map and one on the third.
            inFilters.stream().skip(1).forEach(in -> {
                LOGGER.error("More than one route map specified for the IN direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupRouteMapFilter", in);
            });
            // excludeAll removes the IN tracers, so every remaining map counts as OUT, including
            // one whose direction is null, because null never equals IN.
            filterList.excludeAll(inFilters).stream().skip(1).forEach(out -> {
                LOGGER.error("More than one route map specified for the OUT direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupRouteMapFilter", out);
            });
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<BGP> bgpTracer, ValidationContext context) {
        // Both families add to the same violations list, so IPv4 findings come before IPv6
        // findings.
        validateNeighborRouteMap(violations, bgpTracer.get(BGP::getAddressFamilyIPv4)
                .getList(AFIPv4::getNeighbors), context);
        validateNeighborRouteMap(violations, bgpTracer.get(BGP::getAddressFamilyIPv6)
                .getList(AFIPv6::getNeighbors), context);
    }
}
