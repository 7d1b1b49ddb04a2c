/*
 * Contract for a serializable collection of statistics objects that are looked up by class, reset
 * together and shown as one display string.
 */
package com.cisco.smx.eventing.engine.stats;

import java.io.Serializable;
import java.util.List;

public interface EvStatisticsContainer extends Serializable {

    EvStatistics getStatistics(Class<? extends EvStatistics> statsType);

    List<EvStatistics> getAllStatistics();

    void addStatistics(EvStatistics stats);

    void resetStatistics();
    
    String getDisplayString();
}
