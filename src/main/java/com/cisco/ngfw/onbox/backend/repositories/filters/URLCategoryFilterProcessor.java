/*
 * Turns a list of filter criteria into property constraints on "state" and "name" for URL category
 * lookups. Keys are matched case-insensitively, values are lowercased, and any other key throws an
 * ApplicationException.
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

    private static Logger                logger               = LoggerFactory.getLogger(URLCategoryFilterProcessor.class);

    private static final String STATE_FILTER = "state";
    private static final String NAME_FILTER = "name";
    
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Each call starts from a new FilterConstraints and drops earlier ones; an empty list
        // leaves it with no constraints.
        filterConstraints = new FilterConstraints();
        for(FilterCriteria criteria : filterCriteria) {
            // The operator comes from the inherited getOperator and is worked out before the key
            // is checked.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            // For example, key "State" with value "Active" becomes a constraint on "state" with
            // value "active".
            switch(criteria.getKey().toLowerCase()){
                case STATE_FILTER:
                    filterConstraints.addConstraint(new PropertyConstraint( STATE_FILTER, criteria.getValue().toLowerCase(), operator));
                    break;
                case NAME_FILTER:
                    filterConstraints.addConstraint(new PropertyConstraint( NAME_FILTER, criteria.getValue().toLowerCase(), operator));
                    break;
                // The first unsupported key stops the whole call; constraints added before it stay
                // in the new filterConstraints object.
                default:
                    logger.error("Filter property not supported");
                    throw new ApplicationException("VAL.filterNotSupported", new String[] {});
            }
        }
    }
}
