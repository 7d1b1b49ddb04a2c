package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint to filter based on rule default state.
 */
public class DefaultStateConstraint extends FilterConstraint {

    private Operator operator;

    public DefaultStateConstraint(String value, Operator operator) {
        this.operator = operator;
        // Upper-cases the one value without splitting it. This shares the "ruleState" name with
        // the current, overlay and override constraints; the filter processor reads it on the
        // default relation (d.ruleState).
        this.values.add(value.toUpperCase());
    }

    @Override
    public ValueType getValueType() {
        return ValueType.STRING;
    }

    @Override
    public String getOperator() {
        return operator.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }

    @Override
    public String getName() {
        return "ruleState";
    }
}
