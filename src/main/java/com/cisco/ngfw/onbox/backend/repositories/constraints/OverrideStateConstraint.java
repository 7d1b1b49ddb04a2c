/*
 * Turns a rule-state filter value into the stored match value, choosing by operator: the word
 * "null" in any case becomes a null-check fragment, and other text is upper-cased.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link FilterConstraint} for override rule state of a policy
 */
public class OverrideStateConstraint extends FilterConstraint {
    private Operator operator;

    public OverrideStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // Example: ("Null", NOTEQUALS) stores "IS NOT NULL"; ("on", EQUALS) stores "ON".
        switch (operator) {
            case EQUALS:
                if (valueStr.equalsIgnoreCase("null")) {
                    values.add("IS NULL");
                } else {
                    values.add(valueStr.toUpperCase());
                }
                break;
            case NOTEQUALS:
                if (valueStr.equalsIgnoreCase("null")) {
                    values.add("IS NOT NULL");
                } else {
                    values.add(valueStr.toUpperCase());
                }
                break;
            // IN and LIKE add no value, leaving getValues() empty.
            default:
                break;
        }
    }

    @Override
    public String getName() {
        return "ruleState";
    }

    /**
     * @return type of value
     */
    @Override
    public ValueType getValueType() {

        return ValueType.STRING;
    }

    /**
     * @return operator to use
     */
    @Override
    public String getOperator() {

        // Still reports the constructor's operator, such as "=", even when the value became a null
        // check.
        return operator.getOperator();
    }

    /**
     * @return type of constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.PROPERTY;
    }
}
