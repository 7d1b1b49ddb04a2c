package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraints;
import com.cisco.ngfw.onbox.backend.repositories.constraints.PropertyConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.converters.DeploymentTypeConverter;
import com.cisco.ngfw.onbox.models.DeploymentType;

import java.util.List;

/**
 * Accepts only the deploymentType key; any other key makes the whole filter fail.
 */
public class DeploymentStatusFilterProcessor extends GenericFilterProcessor{
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        filterConstraints = new FilterConstraints();
        for (FilterCriteria criteria : filterCriteria) {
            // The operator is resolved before the key is checked, so an unsupported key still goes
            // through getOperator first.
            FilterConstraint.Operator operator = getOperator(criteria.getOperator().getOperator(), criteria.getValue());
            switch(criteria.getKey().toLowerCase()) {
                case "deploymenttype":
                    // DeploymentStatus keeps its type as DeploymentTypeConverter writes it: the class
                    // name of DeploymentType, its divider and the constant's name; a name to match is
                    // written the same way (a pattern to match is left as it is).
                    String value = operator == FilterConstraint.Operator.LIKE ? criteria.getValue()
                            : criteria.getValue().replaceAll("([^,]+)", DeploymentType.class.getCanonicalName() + DeploymentTypeConverter.DIVIDER + "$1");
                    filterConstraints.addConstraint(
                            new PropertyConstraint(criteria.getKey(), value, operator, "[a-zA-Z0-9\\.,:_\\- ]*"));
                    break;
                default:
                    throw new ApplicationException("VAL.filterNotSupported");
            }
        }
    }
}
