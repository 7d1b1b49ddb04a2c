/*
 * Filter processor whose constraints are built by VrfFilterUtils from the given criteria, with
 * this processor passed along.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import java.util.List;

public class ECMPZoneFilterProcessor extends GenericFilterProcessor {

    public void setFilterConstraints(final List<FilterCriteria> filterCriteria) {
        this.filterConstraints = VrfFilterUtils.toFilterConstraints(filterCriteria, this);
    }
}
