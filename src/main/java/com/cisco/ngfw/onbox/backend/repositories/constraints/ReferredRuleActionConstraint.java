/*
 * Filters categories on the rule actions of their referred file types, using the IN operator on
 * the reference path bound as "x".
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import org.apache.commons.lang3.StringUtils;

/**
 * Constraint class based on {@link FilterConstraint} for the file rule actions of the file types of a category (bound as "x")
 */
public class ReferredRuleActionConstraint extends FilterConstraint {

    /**
     * @param valueStr comma separated values; a file type matches when it has any of them
     */
    public ReferredRuleActionConstraint(String valueStr) {
        // valueStr must not be null. Empty tokens are dropped and each token keeps its own spaces,
        // so "a, b" gives a and " b".
        for (String value : StringUtils.split(valueStr.trim(), ",")) {
            values.add(value);
        }
    }

    @Override
    public String getName() {
        return "x.ruleActions";
    }

    @Override
    public String getOperator() {
        return FilterConstraint.Operator.IN.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.REFERENCE;
    }
}
