package com.cisco.ngfw.onbox.backend.repositories.filters;

import java.util.List;

/**
 * Filter processor for OSPF interface settings.
 */
public class OSPFInterfaceSettingsFilterProcessor extends GenericFilterProcessor {

    /**
     * Builds filterConstraints  from the filterCriteria.
     *
     * @param filterCriteria list of filter criterias
     */
    public void setFilterConstraints(List<FilterCriteria> filterCriteria) {
        // Interface settings use the same VRF-aware filter keys as the routing processors, so none
        // are added here.
        this.filterConstraints = VrfFilterUtils.toFilterConstraints(filterCriteria, this);
    }
}
