/*
 * Base type for one query filter condition: a named field, an operator token and an ordered list
 * of string values, tagged as property or reference and by value type. Subclasses supply the name,
 * operator and kind, and fill the values list directly in their constructors; the setter replaces
 * the whole list.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterConstraint {

    public static enum Operator {
        /**
         * Each constant carries the token that getOperator returns; for example, LIKE yields "=~"
         * and NOTEQUALS yields "<>".
         */
        IN("IN"), LIKE("=~"), EQUALS("="), NOTEQUALS("<>"), NOT("NOT");

        private String operator;

        private Operator(String operator) {
            this.setOperator(operator);
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }

    public static enum ConstraintType {
        PROPERTY, REFERENCE;
    }

    public static enum ValueType {
        NUMERIC, STRING, BOOLEAN, ENUM, SET
    }

    /*
     * Values are kept in an ordered list, even if the operator is for single
     * values.
     */
    protected List<String> values = new ArrayList<String>();

    protected FilterConstraint() {
    }

    public abstract String getName();

    // returns one of the operator values captured by Operator enum
    public abstract String getOperator();

    public abstract ConstraintType getConstraintType();

    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public ValueType getValueType() {
        return ValueType.STRING;
    }

}
