/*
 * Builds a ruleState property filter from one upper-cased value, compared with the operator the
 * caller passes in.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

public class OverlayStateConstraint extends FilterConstraint {

    private Operator operator;

    public OverlayStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // The value is not split, so a comma-separated input stays one entry.
        values.add(valueStr.toUpperCase());
    }

    @Override
    public String getName() {
        return "ruleState";
    }

    @Override
    public String getOperator() {
        return operator.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }
}
