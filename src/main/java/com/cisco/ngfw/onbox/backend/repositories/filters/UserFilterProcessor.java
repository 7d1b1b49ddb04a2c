/*
 * Turns a list of filter criteria into property constraints on "name" and "identitySourceId" for
 * user lookups. Each key is lowercased before it is compared and each value is lowercased before
 * it is stored. Any other key throws an ApplicationException without logging.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFilterProcessor extends GenericFilterProcessor{
    private static final Logger LOGGER               = LoggerFactory.getLogger(UserFilterProcessor.class);
    private static final String NAME                 = "name";
    private static final String IDENTITY_SOURCE_ID   = "identitySourceId";

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Each call replaces the earlier constraints; an empty list gives an empty
        // FilterConstraints.
        filterConstraints = new FilterConstraints();
        for( FilterCriteria criteria:  filterCriteria) {
            if(criteria.getKey().toLowerCase().equals(NAME)){
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                filterConstraints.addConstraint(new PropertyConstraint(NAME, criteria.getValue().toLowerCase(), operator));
            }
            else if(criteria.getKey().toLowerCase().equals(IDENTITY_SOURCE_ID.toLowerCase())){
                FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
                filterConstraints.addConstraint(new PropertyConstraint(IDENTITY_SOURCE_ID, criteria.getValue().toLowerCase(), operator));
            }
            else {
                // The first unrecognised key aborts the loop; constraints added earlier stay in
                // the new object.
                throw new ApplicationException("VAL.filterNotSupported", new String[] {});
            }
        }
    }
    
}
