/*
 * Builds a ruleState property filter from one value and the operator the caller passes in;
 * getOperator returns that operator's text.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * This is for the current state property constraint
 */
public class CurrentStateConstraint extends FilterConstraint {

    private Operator operator;

    public CurrentStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // The value is upper-cased but never split, so "on,off" stays the single entry "ON,OFF".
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
