/*
 * Turns request filter criteria for time range objects into a fresh set of property constraints.
 * The inherited getOperator resolves each criterion's operator from its operator and value. The
 * key then picks one of three accepted properties: name, effectiveStartDateTime or
 * effectiveEndDateTime. Any other key stops processing with an error.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.constants.TimeRangeObjectConstants;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeRangeObjectFilterProcessor extends GenericFilterProcessor {

    private static final String FILTER_NOT_SUPPORTED = "Filter property not supported";
    /**
     * Allowed characters are letters, digits, dot, comma, underscore, hyphen, space and colon, in
     * any count, so 2024-03-05T09:07 passes. The same pattern is also given to name filters.
     */
    private static final String DATETIME_FILTER_VALIDATION_REGEX = "[a-zA-Z0-9\\.,_\\- :]*";
    private static Logger logger = LoggerFactory.getLogger(TimeRangeObjectFilterProcessor.class);

    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Replaces constraints from any earlier call. An empty criteria list leaves no
        // constraints.
        filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());

            switch (criteria.getKey()) {
            case TimeRangeObjectConstants.NAME_FILTER:
                filterConstraints.addConstraint(new PropertyConstraint(TimeRangeObjectConstants.NAME_FILTER,
                        criteria.getValue(), operator, DATETIME_FILTER_VALIDATION_REGEX));
                break;

            case TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME:
                filterConstraints.addConstraint(
                        new PropertyConstraint(TimeRangeObjectConstants.EFFECTIVE_START_DATE_TIME, criteria.getValue(),
                                operator, DATETIME_FILTER_VALIDATION_REGEX));
                break;

            case TimeRangeObjectConstants.EFFECTIVE_END_DATE_TIME:
                filterConstraints.addConstraint(
                        new PropertyConstraint(TimeRangeObjectConstants.EFFECTIVE_END_DATE_TIME, criteria.getValue(),
                                operator, DATETIME_FILTER_VALIDATION_REGEX));
                break;

            default:
                logger.error(FILTER_NOT_SUPPORTED);
                // An unknown key is logged and rejected with the filterNotSupported key and no
                // arguments. Constraints added for earlier criteria remain in the set.
                throw new ApplicationException("VAL.filterNotSupported", new String[0]);
            }
        }
    }
}
