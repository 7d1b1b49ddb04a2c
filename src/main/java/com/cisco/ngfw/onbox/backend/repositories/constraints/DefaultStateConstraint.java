package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link FilterConstraint} for default rule state of a policy
 */
public class DefaultStateConstraint extends FilterConstraint {
    private Operator operator;

    /**
     * The value is upper-cased so input casing does not matter. A null value throws here, and a
     * null operator throws in getOperator.
     */
    public DefaultStateConstraint(String value, Operator operator) {
        this.operator = operator;
        values.add(value.toUpperCase());
    }

    /**
     * @return type of value
     */
    @Override
    public ValueType getValueType() {

        // Restates the inherited STRING default.
        return ValueType.STRING;
    }

    /**
     * @return operator to use
     */
    @Override
    public String getOperator() {

        return operator.getOperator();
    }

    /**
     * @return type of constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.PROPERTY;
    }

    /**
     * @return variable name to use
     */
    @Override
    public String getName() {

        // Shared with the other rule state constraints, so the query cannot tell them apart by
        // name.
        return "ruleState";
    }

}
