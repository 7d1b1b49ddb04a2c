/*
 * Filters file types on their own rule actions. It is a property constraint, unlike the reference
 * constraints bound as "x", and applies an IN operator to a set-valued property.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang3.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for the file rule actions of a file type
 */
public class RuleActionConstraint extends FilterConstraint {

    /**
     * @param valueStr comma separated values; a file type matches when it has any of them
     */
    public RuleActionConstraint(String valueStr) {
        // valueStr must not be null. Empty tokens are dropped and the tokens are not trimmed, so
        // "a,,b" gives a and b, and "a, b" gives a and " b".
        for (String value : StringUtils.split(valueStr.trim(), ",")) {
            values.add(value);
        }
    }

    @Override
    public String getName() {
        return "ruleActions";
    }

    @Override
    public String getOperator() {
        return FilterConstraint.Operator.IN.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }

    /**
     * Of the three file constraints, only this one overrides the value type.
     */
    @Override
    public ValueType getValueType() {
        return ValueType.SET;
    }
}
