/*
 * Bundles what the rotators need into public final fields holding the lists as given. The caller's
 * list order is therefore the finest-to-coarsest order the rotators see.
 */
package com.cisco.smx.reporting.topn;

import com.cisco.smx.reporting.store.ReportStore;

import java.util.List;

/**
 * What the bucket rotators of a report engine manager rotate: the report stores, from the finest
 * to the coarsest, with their intervals and delays, and whether old buckets are collected.
 */
public class RotatorParams {

    public final List<ReportStore> _stores;
    public final List<Long> _intervals;
    public final List<Long> _delays;
    public final boolean _autoGC;

    public RotatorParams(List<ReportStore> stores, List<Long> intervals, List<Long> delays, boolean autoGC) {
        _stores = stores;
        _intervals = intervals;
        _delays = delays;
        _autoGC = autoGC;
    }

    /**
     * @return true when there are stores to rotate into
     */
    public boolean shouldRotate() {
        // A null or empty store list means nothing is rotated, whatever the interval and delay
        // lists hold.
        return _stores != null && !_stores.isEmpty();
    }
}
