package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

/**
 * Filter Processor class for Identity Rule Type.
 */
public class IdentityRuleFilterProcessor extends GenericFilterProcessor {

    private static final String ACTION="action";

    /**
     * Implements {@link FilterProcessor#setFilterConstraints(List)}. It sets the filter constraints.
     *
     * @param filterCriteria A List of Filter Criteria to be set for filter.
     */
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        this.filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            // Only the action key is accepted, and its value is lowercased. Any other key rejects
            // the whole filter list.
            if (criteria.getKey().toLowerCase().equals(ACTION)) {
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                this.filterConstraints.addConstraint(new PropertyConstraint(ACTION, criteria.getValue().toLowerCase(),
                        operator));
            } else {
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
