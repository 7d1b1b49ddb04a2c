/*
 * Wraps one ApplicationType. The no-argument constructor leaves it null until setApplicationType
 * is called, and both the other constructor and the setter store the value as given.
 */
package com.cisco.ngfw.onbox.models;

public class TypeCondition extends NestedEntity implements DbEntityReference {

    private ApplicationType applicationType;

    public TypeCondition() {}

    public TypeCondition(ApplicationType type) {
        this.applicationType = type;
    }

    public void setApplicationType(ApplicationType type) {
        this.applicationType = type;
    }

    public ApplicationType getApplicationType() {
        return this.applicationType;
    }
}
