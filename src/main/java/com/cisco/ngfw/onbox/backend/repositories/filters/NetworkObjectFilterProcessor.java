/*
 * Extends the generic per-criterion conversion so that a subtype key, in any case, becomes a
 * constraint on the camelCase property subType. Every other key is passed on to the parent's
 * processSingleConstraint.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkObjectFilterProcessor extends GenericFilterProcessor {

    private static final String SUBTYPE_FILTER = "subtype";

    private static final String SUBTYPE_PROPERTY = "subType";

    private static Logger logger = LoggerFactory.getLogger(NetworkObjectFilterProcessor.class);

    @Override
    public FilterConstraint processSingleConstraint(FilterCriteria criterion) {
        FilterConstraint.Operator operator = getOperator(criterion.getOperator().getOperator(), criterion.getValue());
        String key = criterion.getKey().toLowerCase();

        // The key is compared after lowercasing, while the property name keeps its capital T; the
        // value is passed through unchanged.
        if (SUBTYPE_FILTER.equals(key)) {
            return new PropertyConstraint(SUBTYPE_PROPERTY, criterion.getValue(), operator);
        }

        return super.processSingleConstraint(criterion);
    }

}
