/*
 * Turns a list of filter criteria for SmartCLI entities into a fresh FilterConstraints set, stored
 * in the inherited filterConstraints field. Each vrfId or name criterion becomes its own property
 * constraint. Its value is lower-cased, and its operator comes from the inherited getOperator,
 * using the criterion's operator string and value. All type criteria are gathered during the loop
 * and added at the end as one IN constraint on concreteType. Any other key stops processing with
 * VAL.filterNotSupported.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class responsible for processing filter criteria for SmartCLI entities
 * */
public class SmartCLIEntityFilterProcessor extends GenericFilterProcessor {

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // This is rebuilt on every call, so constraints from an earlier call never carry over. A
        // null criteria list leaves it empty.
        filterConstraints = new FilterConstraints();
        if (filterCriteria == null) {
            return;
        }
        List<String> typeList = new ArrayList<>();
        // If an unsupported key throws part way through, the constraints added before it stay in
        // filterConstraints.
        for (FilterCriteria eachFilter : filterCriteria) {
            // Keys match case-insensitively, so "VRFID" or "Name" are accepted.
            if (StringUtils.equalsIgnoreCase(eachFilter.getKey(), "vrfId")) {
                FilterConstraint.Operator operator = getOperator(eachFilter.getOperator().getOperator(),
                        eachFilter.getValue());
                filterConstraints.addConstraint(
                        new PropertyConstraint("vrfId", eachFilter.getValue().toLowerCase(), operator));
            } else if (StringUtils.equalsIgnoreCase(eachFilter.getKey(), "type")) {
                // Type values are kept in their original case and are not deduplicated, so a
                // repeated type adds another entry.
                typeList.add(eachFilter.getValue());
            } else if (StringUtils.equalsIgnoreCase(eachFilter.getKey(), "name")) {
                FilterConstraint.Operator operator = getOperator(eachFilter.getOperator().getOperator(),
                        eachFilter.getValue());
                filterConstraints.addConstraint(
                        new PropertyConstraint("name", eachFilter.getValue().toLowerCase(), operator));
            } else {
                // only vrfId, type and name filters are supported
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
        // The types are joined with commas: values "A" and "B" give "A,B" under IN. With no type
        // criteria, no concreteType constraint is added.
        if (!typeList.isEmpty()) {
            filterConstraints.addConstraint(
                    new PropertyConstraint("concreteType", StringUtils.join(typeList, ","), FilterConstraint.Operator.IN));
        }
    }
}
