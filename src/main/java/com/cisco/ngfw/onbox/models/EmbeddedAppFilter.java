/*
 * Embedded application filter that also keeps a sorted set of application filters, which starts
 * empty and is counted in the emptiness check.
 */
package com.cisco.ngfw.onbox.models;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is similar to EmbeddedAppFilterBase but includes an additional
 * application filters field.
 */
public class EmbeddedAppFilter extends EmbeddedAppFilterBase {
    private SortedSet<ApplicationFilter> applicationFilters = new TreeSet<>();

    public SortedSet<ApplicationFilter> getApplicationFilters() {
        return applicationFilters;
    }

    public void setApplicationFilters(SortedSet<ApplicationFilter> applicationFilters) {
        this.applicationFilters = applicationFilters;
    }

    /**
     * Treats null and empty alike, so it returns true only when all three collections hold
     * nothing; one application filter alone makes it false.
     */
    @Override
    public boolean allFieldsEmpty() {
        return (applications == null || applications.size() == 0)
                && (applicationFilters == null || applicationFilters.size() == 0)
                && (applicationFilterConditions == null || applicationFilterConditions.size() == 0);
    }
}
