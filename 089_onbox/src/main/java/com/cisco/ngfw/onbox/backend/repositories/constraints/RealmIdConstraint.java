/*
 * Builds a realmId equality filter with a numeric value type by passing the name, the number as
 * text and EQUALS to PropertyConstraint.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Realm ID constraint
 */
public class RealmIdConstraint extends PropertyConstraint {

    public RealmIdConstraint(Integer value) {
        // The Integer is turned into text here, so a null argument fails at construction.
        super("realmId", value.toString(), Operator.EQUALS);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.NUMERIC;
    }

    @Override
    public String getOperator() {
        return Operator.EQUALS.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }

}
