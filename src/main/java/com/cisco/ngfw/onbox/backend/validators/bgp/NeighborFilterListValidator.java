/*
 * Allows at most one as-path filter per direction on each BGP neighbor in the IPv4 and IPv6
 * address families. For every neighbor, the filter list is split into IN entries and the remaining
 * entries, and every entry after the first in each group is reported.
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
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFilterList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NeighborFilterListValidator extends NestedEntityValidator<BGP> {
    private static final Logger LOGGER = Logger.getLogger(NeighborFilterListValidator.class);

    private void validateNeighborFilterList(List<MessageData> violations,
                                            TracerList<? extends NeighborBase> neighborBaseTracerList,
                                            ValidationContext context) {
        // Counting is done per neighbor, so two different neighbors may each have one IN and one
        // OUT filter without a violation.
        neighborBaseTracerList.forEach(neighborBaseTracer -> {
            TracerList<NeighborFilterList> filterList = neighborBaseTracer.getList(NeighborBase::getNeighborFilterList);
            List<Tracer<NeighborFilterList>> inFilters = filterList.filterList(filterTracer -> filterTracer.getFilterUpdateAction() == FilterDirection.IN);
            // skip(1) keeps the first IN filter and flags each extra one. For example, three IN
            // filters produce two violations, each attached to its own entry.
            inFilters.stream().skip(1).forEach(in -> {
                LOGGER.error("More than one as-path specified for the IN direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupASPathFilter", in);
            });
            // The entries left after removing the IN group are treated as the OUT group and follow
            // the same first-one-allowed rule. With filters IN, OUT, OUT, OUT, the last two OUT
            // entries are flagged.
            filterList.excludeAll(inFilters).stream().skip(1).forEach(out -> {
                LOGGER.error("More than one as-path specified for the OUT direction");
                addViolation(violations, "VAL.InvalidBgpNeighborDupASPathFilter", out);
            });
        });
    }

    @Override
    public void validate(List<MessageData> violations,
                         Tracer<BGP> bgpTracer,
                         ValidationContext context) {
        validateNeighborFilterList(violations, bgpTracer.get(BGP::getAddressFamilyIPv4).getList(AFIPv4::getNeighbors),
                context);

        validateNeighborFilterList(violations, bgpTracer.get(BGP::getAddressFamilyIPv6).getList(AFIPv6::getNeighbors),
                context);
    }
}
