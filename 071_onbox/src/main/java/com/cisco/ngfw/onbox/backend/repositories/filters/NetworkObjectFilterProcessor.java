/*
 * Turns network-object filter criteria into property constraints, which the query building
 * inherited from GenericFilterProcessor renders as a Cypher WHERE clause. Unlike the parent, it
 * accepts a subtype key as well as name, and any other key aborts with an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Processor class extended to process query conditions on a network
 * object to generate appropriate query for it.
 * 
 *
 */
public class NetworkObjectFilterProcessor extends GenericFilterProcessor {

    private static final String SUBTYPE_FILTER = "subtype";
    private static final String NAME_FILTER = "name";
    /**
     * Request keys are matched in lower case, but the stored property keeps the camel-case
     * spelling subType.
     */
    private static final String SUBTYPE_PROPERTY = "subType";

    private static Logger logger = LoggerFactory.getLogger(NetworkObjectFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Each call replaces the previous constraint set.
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {

            // The operator is resolved before the key is checked, so an unsupported operator fails
            // first; a ':' with "a,b" becomes IN.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());

            String key = criteria.getKey().toLowerCase();
            if (SUBTYPE_FILTER.equals(key)) {
                filterConstraints
                        .addConstraint(new PropertyConstraint(SUBTYPE_PROPERTY, criteria.getValue(), operator));
            } else if (NAME_FILTER.equals(key)) {
                // Only name values are lower-cased; subtype values are passed as given.
                PropertyConstraint propertyConstraint = new PropertyConstraint("name", criteria.getValue().toLowerCase(),
                        operator);
                filterConstraints.addConstraint(propertyConstraint);
            } else {
                logger.error("Filter property not supported");
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
