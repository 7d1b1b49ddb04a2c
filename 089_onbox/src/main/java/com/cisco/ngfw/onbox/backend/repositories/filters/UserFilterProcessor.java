/*
 * Maps user filter criteria on name and identity source id to property constraints, rebuilding the
 * stored FilterConstraints on each call. Any other key throws VAL.filterNotSupported; the operator
 * comes from the parent's getOperator, and each value is lowercased.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFilterProcessor extends GenericFilterProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserFilterProcessor.class);

    private static final String NAME = "name";

    /**
     * Kept in camelCase because it is the property name put into the constraint; the key
     * comparison lowercases it first.
     */
    private static final String IDENTITY_SOURCE_ID = "identitySourceId";

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        this.filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            if (criteria.getKey().toLowerCase().equals(NAME)) {
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                PropertyConstraint propertyConstraint = new PropertyConstraint(NAME, criteria.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else if (criteria.getKey().toLowerCase().equals(IDENTITY_SOURCE_ID.toLowerCase())) {
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                PropertyConstraint propertyConstraint = new PropertyConstraint(IDENTITY_SOURCE_ID, criteria.getValue().toLowerCase(), operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else {
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }

    }

}
