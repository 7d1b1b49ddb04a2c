/*
 * Base for interface filter processors: a present filter becomes a boolean constraint and a name
 * filter becomes a property constraint. Each call rebuilds the stored FilterConstraints, and any
 * other key logs an error and throws VAL.filterNotSupported. The class is abstract with no
 * abstract members shown, so it is used only through subclasses.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.BooleanConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InterfaceFilterProcessor extends GenericFilterProcessor {

    private static Logger logger = LoggerFactory.getLogger(InterfaceFilterProcessor.class);

    // Names of the filters that are expected in a GET request for type Interfaces.
    private static final String PRESENT_FILTER = "present";
    private static final String NAME_FILTER = "name";

    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            // Resolved for every criterion before the key is known; the name branch resolves it
            // again from the same arguments.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            if (criteria.getKey().toLowerCase().equals(PRESENT_FILTER)) {
                String criteriaContext = criteria.getValue().toLowerCase();
                // Only true or false pass, in any case, e.g. "TRUE" becomes "true"; anything else,
                // such as "yes", throws VAL.unknownBooleanInputPresent.
                if (criteriaContext.equals("true") || criteriaContext.equals("false")) {
                    BooleanConstraint filterConstraint = new BooleanConstraint(PRESENT_FILTER, criteriaContext, operator);
                    filterConstraints.addConstraint(filterConstraint);
                } else {
                    logger.error("Unknown boolean input");
                    throw new ApplicationException("VAL.unknownBooleanInputPresent");
                }
            } else if (criteria.getKey().toLowerCase().equals(NAME_FILTER)) {
                // The name is trimmed before lowercasing, e.g. " Eth1 " is stored as "eth1", but
                // the operator is resolved from the untrimmed value.
                PropertyConstraint propertyConstraint = new PropertyConstraint(NAME_FILTER, criteria.getValue().trim().toLowerCase(), getOperator(criteria.getOperator().getOperator(), criteria.getValue()));
                filterConstraints.addConstraint(propertyConstraint);
            } else {
                logger.error("Filter property not supported");
                throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }

}
