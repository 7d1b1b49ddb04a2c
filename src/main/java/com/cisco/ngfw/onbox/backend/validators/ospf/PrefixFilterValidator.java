/*
 * Ensures each area of an OSPF process has at most one prefix filter per direction. validate calls
 * validatePrefixFilter once per area. That method splits the area's filters into those marked IN
 * and all the rest, and flags every filter after the first in each group.
 */
package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.PrefixFilter;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Prefix Filter Validator
 *
 */
@Component
public class PrefixFilterValidator extends NestedEntityValidator<OSPF> {

    private static final Logger LOGGER = Logger.getLogger(PrefixFilterValidator.class);

    private void validatePrefixFilter(List<MessageData> violations, Tracer<Area> areaTracer, ValidationContext context) {
        TracerList<PrefixFilter> filterList = areaTracer.getList(Area::getFilterList);
        List<Tracer<PrefixFilter>> inFilters = filterList.filterList(pf -> pf.getFilterDirection() == FilterDirection.IN);
        // skip(1) accepts the first IN filter and flags each later one, so three IN filters yield
        // two violations.
        inFilters.stream().skip(1).forEach(in -> {
            LOGGER.error("More than one prefix list specified for the IN direction");
            addViolation(violations, "VAL.invalidOspfAreaDupPrefixFilter", in);
        });
        // Every filter not marked IN, including one with no direction set, is treated as an OUT
        // filter here and checked the same way.
        filterList.excludeAll(inFilters).stream().skip(1).forEach(out -> {
            LOGGER.error("More than one prefix list specified for the OUT direction");
            addViolation(violations, "VAL.invalidOspfAreaDupPrefixFilter", out);
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        ospfTracer.getList(OSPF::getAreas).forEach(at -> validatePrefixFilter(violations, at, context));
    }

}
