/*
 * Accepts only the deploymenttype key for DeploymentStatus filters and turns each such criterion
 * into a property constraint, leaving query building to GenericFilterProcessor.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.List;

/**
 * Filter Processor for DeploymentStatus in Neo4j.
 */
public class DeploymentStatusFilterProcessor extends GenericFilterProcessor {
    /**
     * Implements {@link FilterProcessor#setFilterConstraints(List)}. It sets the filter constraints.
     * @param filterCriteria A List of FilterCriteria to be set as Filter Constraints.
     */
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        this.filterConstraints = new FilterConstraints();

        for (FilterCriteria criteria : filterCriteria) {
            // The operator is resolved before the key is checked, so it is computed even for a
            // criterion that is then rejected.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            switch (criteria.getKey().toLowerCase()) {
                case "deploymenttype" :
                    // The key keeps its original casing and the value is stored unchanged, unlike
                    // the lower-cased name values in the other processors.
                    this.filterConstraints.addConstraint(new PropertyConstraint(criteria.getKey(), criteria.getValue(),
                            operator));
                    break;
                default:
                    // Any other key aborts the whole list with VAL.filterNotSupported.
                    throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
