package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link FilterConstraint} for deprecated property of applications
 */
public class DeprecatedConstraint extends FilterConstraint {

    /**
     * Ctor
     *
     * @param value Search pattern to match the deprecation state of applications
     */
    public DeprecatedConstraint(String value) {
        // Kept as given, with no trimming, casing or splitting, so the caller must pass text that
        // the BOOLEAN value type can convert, such as "true".
        values.add(value);
    }

    /**
     * @return Name of the neo4j match
     */
    @Override
    public String getName() {

        return "n.deprecated";
    }

    /**
     * @return Operator String used in the neo4j match
     */
    @Override
    public String getOperator() {

        // Uses IN over a one-element list, which acts as an equality test on the flag.
        return FilterConstraint.Operator.IN.getOperator();
    }

    /**
     * @return Type of this constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.PROPERTY;
    }

    /**
     * @return String representation of the constraint
     */
    @Override
    public String toString() {

        // Returns only the property name, so two constraints with different values print the same.
        return getName();
    }

    /**
     * @return Type of Value for this constraint e.g. for neo4j queries
     */
    @Override
    public ValueType getValueType() {

        // Makes the query convert the string value to a boolean instead of comparing it as text.
        return ValueType.BOOLEAN;
    }
}
