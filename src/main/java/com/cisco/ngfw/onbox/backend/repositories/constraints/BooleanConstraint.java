package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * A boolean filter on one named property; the value string is stored unparsed as the single entry
 * of values.
 */
public class BooleanConstraint extends FilterConstraint {
    private Operator operator;
    private String name;

    public BooleanConstraint(String name, String valueStr, Operator operator) {
        this.operator = operator;
        this.name = name;
        // No validation here: a null or blank value is added as is.
        this.values.add(valueStr);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.BOOLEAN;
    }

    /**
     * The node's property, as the built FilterProcessor writes a boolean constraint's name into the
     * query as given (the way DeprecatedConstraint names "n.deprecated").
     */
    @Override
    public String getName() {
        return "n." + name;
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
