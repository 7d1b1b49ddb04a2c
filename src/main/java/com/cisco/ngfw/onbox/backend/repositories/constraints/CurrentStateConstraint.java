package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link FilterConstraint} for current rule state of a policy
 */
public class CurrentStateConstraint extends FilterConstraint {
    private Operator operator;

    /**
     * A null valueStr or operator throws here or in getOperator.
     */
    public CurrentStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // Upper-cased so any casing of a state name matches the stored form.
        values.add(valueStr.toUpperCase());
    }

    /**
     * @return Name of the neo4j label and match
     */
    @Override
    public String getName() {

        // Same name as the default, overlay and override state constraints. The operator and value
        // are what tell them apart.
        return "ruleState";
    }

    /**
     * @return Operator String used in the neo4j match
     */
    @Override
    public String getOperator() {

        return operator.getOperator();
    }

    /**
     * @return Type of this constraint
     */
    @Override
    public ConstraintType getConstraintType() {

        return ConstraintType.PROPERTY;
    }
}
