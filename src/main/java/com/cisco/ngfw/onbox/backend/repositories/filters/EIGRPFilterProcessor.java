package com.cisco.ngfw.onbox.backend.repositories.filters;

import java.util.List;

/**
 * Filter processor for EIGRP entities.
 */
public class EIGRPFilterProcessor extends GenericFilterProcessor {

    /**
     * Builds filterConstraints  from the filterCriteria.
     * @param filterCriteria list of filter criterias
     */
    @Override
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // VRF-aware filter keys are shared by all routing processors, so this processor adds no
        // keys of its own.
        this.filterConstraints = VrfFilterUtils.toFilterConstraints(filterCriteria, this);
    }
}
