/*
 * Converts one filter criterion into a constraint, treating the staticVTIEnabled key as a boolean
 * that must read true or false and passing any other key to the generic processor.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.constraints.BooleanConstraint;
import com.cisco.ngfw.onbox.backend.repositories.constraints.FilterConstraint;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

public class SToSConnectionProfileFilterProcessor extends GenericFilterProcessor {
    private static final String STATIC_VTI_ENABLED = "staticVTIEnabled";

    @Override
    public FilterConstraint processSingleConstraint(FilterCriteria criterion) {
        // The operator is resolved from the criterion's operator and value before the key is
        // checked, and is reused by the boolean constraint below.
        FilterConstraint.Operator operator = getOperator(criterion.getOperator().getOperator(), criterion.getValue());
        String key = criterion.getKey();
        if (STATIC_VTI_ENABLED.equalsIgnoreCase(key)) {
            // Lower-casing the value means inputs such as "TRUE" or "False" pass the check, while
            // "yes" or "1" fail.
            String value = criterion.getValue().toLowerCase();
            if (!"false".equals(value) && !"true".equals(value)) {
                throw new ApplicationException("VAL.invalidBooleanQueryParam", new String[] {STATIC_VTI_ENABLED});
            }
            // The canonical constant, not the incoming key, names the constraint, so a key given
            // as "STATICVTIENABLED" still yields "staticVTIEnabled".
            return new BooleanConstraint(STATIC_VTI_ENABLED, value, operator);
        }
        return super.processSingleConstraint(criterion);
    }
}
