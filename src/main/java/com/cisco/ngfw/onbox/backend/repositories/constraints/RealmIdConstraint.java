package com.cisco.ngfw.onbox.backend.repositories.constraints;

/**
 * Constraint class based on {@link PropertyConstraint} checking the RealmId property
 */
public class RealmIdConstraint extends PropertyConstraint {

    /**
     * Ctor
     *
     * @param realmId Realm Id to match against
     */
    public RealmIdConstraint(Integer realmId) {

        // The integer passes the default regex, but a negative realmId does not, because "-" must
        // stay inside the class. It becomes an empty value compared against a NUMERIC field.
        super("realmId", realmId.toString(), Operator.EQUALS);
    }

    @Override
    public ValueType getValueType() {
        return ValueType.NUMERIC;
    }

    @Override
    public String getOperator() {
        // Pinned to EQUALS, independent of the parent's stored operator, which is also EQUALS
        // here.
        return FilterConstraint.Operator.EQUALS.getOperator();
    }

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }


}
