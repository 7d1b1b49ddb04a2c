/*
 * Builds a ruleState property filter whose single value depends on the operator, turning the
 * literal "null" into a null test.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint to filter based on rule override state.
 */
public class OverrideStateConstraint extends FilterConstraint {

    private Operator operator;

    public OverrideStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // Only EQUALS and NOTEQUALS add a value; with any other operator the values list stays
        // empty.
        switch (operator) {
            case EQUALS:
                // "null" in any case becomes the text "IS NULL" instead of a compared value;
                // ("on", EQUALS) stores "ON".
                if (valueStr.equalsIgnoreCase("null"))
                    values.add("IS NULL");
                else values.add(valueStr.toUpperCase());
                break;

            case NOTEQUALS:
                // Likewise ("NULL", NOTEQUALS) stores "IS NOT NULL", while ("off", NOTEQUALS)
                // stores "OFF".
                if (valueStr.equalsIgnoreCase("null"))
                    values.add("IS NOT NULL");
                else values.add(valueStr.toUpperCase());
                break;
        }
    }

    @Override
    public String getName() {
        return "ruleState";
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
}
