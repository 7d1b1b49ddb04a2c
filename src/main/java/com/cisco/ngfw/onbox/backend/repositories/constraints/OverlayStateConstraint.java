package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link FilterConstraint} for overlay rule state of a policy
 */
public class OverlayStateConstraint extends FilterConstraint {
    private Operator operator;

    /**
     * A null valueStr or operator throws here or in getOperator.
     */
    public OverlayStateConstraint(String valueStr, Operator operator) {
        this.operator = operator;
        // Upper-cased so a state given in any case matches.
        values.add(valueStr.toUpperCase());
    }

    /**
     * @return Name of the neo4j label and match
     */
    @Override
    public String getName() {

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
