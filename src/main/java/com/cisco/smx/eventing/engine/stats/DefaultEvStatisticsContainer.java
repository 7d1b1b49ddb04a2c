/*
 * Keeps at most one statistics object per concrete runtime class, creates its map on the first
 * add, and passes reset and display calls on to every stored object. Lookups match the exact class
 * passed in, so asking for a superclass does not find a stored subclass instance.
 */
package com.cisco.smx.eventing.engine.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultEvStatisticsContainer implements EvStatisticsContainer {

    private Map<Class<? extends EvStatistics>, EvStatistics> statsMap;

    public EvStatistics getStatistics(Class<? extends EvStatistics> statsType) {
        EvStatistics evStatistics = null;

        if (statsMap != null) {
            evStatistics = statsMap.get(statsType);
        }

        return evStatistics;
    }

    public List<EvStatistics> getAllStatistics() {
        if (statsMap == null) {
            return new ArrayList<EvStatistics>();
        }
        return new ArrayList<EvStatistics>(statsMap.values());
    }

    public void addStatistics(EvStatistics stats) {
        if (statsMap == null) {
            statsMap = new HashMap<Class<? extends EvStatistics>, EvStatistics>();
        }

        // Keyed by the runtime class, so adding a second object of the same class replaces the
        // first; a null argument throws NullPointerException here.
        statsMap.put(stats.getClass(), stats);
    }

    public void resetStatistics() {
        if (statsMap == null) {
            return;
        }
        for (EvStatistics stats : statsMap.values()) {
            stats.resetStats();
        }
    }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder("");
        for (EvStatistics stat : getAllStatistics()) {
        	if (stat.getDisplayString() != null) {
        		sb.append(stat.getDisplayString());
        	}
        }
        return sb.toString();
    }
}
