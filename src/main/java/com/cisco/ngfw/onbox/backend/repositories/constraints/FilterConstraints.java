/*
 * Holds a query's filter conditions in a LinkedHashSet, so insertion order is kept and the same
 * object added twice is stored once.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import java.util.LinkedHashSet;
import java.util.Set;

public class FilterConstraints {

    private Set<FilterConstraint> constraints = new LinkedHashSet<>();

    public Set<FilterConstraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(Set<FilterConstraint> constraints) {
        this.constraints = constraints;
    }

    public void addConstraint(FilterConstraint constraint) {
        this.constraints.add(constraint);
    }

}
