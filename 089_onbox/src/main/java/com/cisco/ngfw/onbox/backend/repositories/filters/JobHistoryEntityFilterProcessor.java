/*
 * Accepts only a status filter for job history entries and turns it into a property constraint;
 * any other key throws VAL.filterNotSupported. The stored constraints are replaced on each call.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobHistoryEntityFilterProcessor extends GenericFilterProcessor {

    private static Logger logger = LoggerFactory.getLogger(JobHistoryEntityFilterProcessor.class);

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {

        this.filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            if (criteria.getKey().toLowerCase().equals("status")) {
                // The key is matched in any case and stored lowercased, and the operator is always
                // IN, whatever operator the request gave.
                PropertyConstraint propertyConstraint = new PropertyConstraint(criteria.getKey().toLowerCase(),
                        criteria.getValue(), FilterConstraint.Operator.IN);
                filterConstraints.addConstraint(propertyConstraint);
            } else {
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }

    }

}
