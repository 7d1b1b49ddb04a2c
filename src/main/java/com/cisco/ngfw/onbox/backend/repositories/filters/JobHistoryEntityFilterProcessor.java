package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter Processor class that is extended to process query types of conditions
 * on a job history entity to generate appropriate query. This will support
 * multiple status query param. Other attributes are not supported.
 *
 */
public class JobHistoryEntityFilterProcessor extends GenericFilterProcessor {

    private static Logger logger = LoggerFactory.getLogger(JobHistoryEntityFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            if (criteria.getKey().toLowerCase().equals("status")) {
                // The operator is always IN whatever was requested, so "status" accepts a comma
                // list and a single value is handled the same way.
                filterConstraints.addConstraint(new PropertyConstraint(criteria.getKey().toLowerCase(),
                        criteria.getValue(), FilterConstraint.Operator.IN));
            } else {
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
