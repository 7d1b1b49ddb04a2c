/*
 * Maps URL category filter criteria to property constraints on state and name, lowercasing each
 * value. The stored FilterConstraints are rebuilt on every call, and the first unsupported key
 * logs an error and throws VAL.filterNotSupported.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLCategoryFilterProcessor extends GenericFilterProcessor {
    // Names of the filters that are expected in a GET request for type
    // URLCategories.
    private static final String STATE_FILTER = "state";
    private static final String NAME_FILTER = "name";
    private static Logger logger = LoggerFactory.getLogger(URLCategoryFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        this.filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            // The operator is resolved from the raw value before the key is checked, so it runs
            // even for an unsupported key.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            switch (criteria.getKey().toLowerCase()) {
                case STATE_FILTER:
                    // The value is lowercased before it goes into the constraint, e.g. "Gaming" is
                    // stored as "gaming".
                    PropertyConstraint propertyConstraint = new PropertyConstraint(STATE_FILTER, criteria.getValue().toLowerCase(),
                            operator);
                    filterConstraints.addConstraint(propertyConstraint);
                    break;
                case NAME_FILTER:
                    propertyConstraint = new PropertyConstraint(NAME_FILTER, criteria.getValue().toLowerCase(), operator);
                    filterConstraints.addConstraint(propertyConstraint);
                    break;
                default:
                    logger.error("Filter property not supported");
                    throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
