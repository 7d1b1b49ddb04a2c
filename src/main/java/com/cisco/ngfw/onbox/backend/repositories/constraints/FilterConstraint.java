package com.cisco.ngfw.onbox.backend.repositories.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * Constraint to add to the Match WHERE clause
 * Example: "AND nodeA.name ENDS WITH 'hello'"
 * Example: "AND (nodeA.name CONTAINS '.*key.*' OR nodeA.name LIKE '.*key.*')"
 * Example: "AND NOT app.deprecated" (business rule)
 */
public abstract class FilterConstraint {
    /**
     * Operator for match WHERE clause
     */
    public enum Operator {
        /**
         * The right-hand side is the whole values list.
         */
        IN("IN"),        // membership in a list of values
        /**
         * A Cypher regex match. Values must already be a full pattern, such as ".*key.*".
         */
        LIKE("=~"),      // regex equivalent
        EQUALS("="),     // equality comparison
        NOTEQUALS("<>"); // not

        private String operator;

        Operator(String operator) {

            setOperator(operator);
        }

        /**
         * Enum constants are shared across the JVM, so calling this changes the operator for every
         * user of that constant.
         */
        public void setOperator(String operator) {

            this.operator = operator;
        }

        public String getOperator() {

            return operator;
        }
    }

    public enum ConstraintType {
        /**
         * A property on the matched node itself.
         */
        PROPERTY, // a node's property to match against (e.g. "n.name CONTAINS 's'""
        /**
         * The uuid of a related node, bound under its own variable in the match.
         */
        REFERENCE // a node's parent node to match against (e.g. "m.uuid='uuid456'"
    }

    /**
     * Data type to convert the stored values for matching inside the query
     */
    public enum ValueType {
        NUMERIC,
        STRING,
        BOOLEAN,
        /**
         * Values hold enum names that are converted back to the stored integer when matching.
         */
        ENUM, // The data base stores an integer, but we want to present a readable string
        /**
         * Values hold readable names, while the stored property is a string of integers.
         */
        SET   // The database stores a string of set of integer, and we present a readable list
    }

    // String values to match for this constraint
    protected List<String> values = new ArrayList<>();

    /**
     * Protected Ctor
     */
    protected FilterConstraint() {
    }

    /**
     * @return Name of the node with the property of interest
     */
    public abstract String getName();

    /**
     * @return Operator String used in the neo4j match
     */
    public abstract String getOperator();

    /**
     * @return Type for this constraint
     */
    public abstract ConstraintType getConstraintType();

    /**
     * @return Value to match against
     */
    public List<String> getValues() {

        // Returns the live list, so callers that change it change this constraint.
        return values;
    }

    /**
     * Sets the values for this constraint
     *
     * @param values New values to be set
     */
    public void setValues(List<String> values) {

        // Replaces the list by reference, with no copy or null check.
        this.values = values;
    }

    /**
     * @return Type of Value for this constraint e.g. for neo4j queries
     */
    public ValueType getValueType() {
        return ValueType.STRING;
    }
}
