/*
 * Lets a component initialize, reset and update its statistics and expose them by class or
 * together.
 */
package com.cisco.smx.eventing.engine.stats;

public interface EvStatisticsProvider {

    void initStats();

    void resetStats();
    
    void updateStats(long evProcessed);

    EvStatistics getStatistics(Class<? extends EvStatistics> statsType);

    EvStatisticsContainer getStatistics();
}
