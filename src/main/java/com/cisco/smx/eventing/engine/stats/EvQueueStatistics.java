/*
 * Records a queue's current size, capacity and throttle level for reporting. Reset clears the size
 * and returns the throttle level to ZERO, but the maximum size keeps its value. The display string
 * shows only the throttle level and the current size.
 */
package com.cisco.smx.eventing.engine.stats;

import com.cisco.smx.eventing.engine.common.EvThrottleLevel;

public class EvQueueStatistics extends EvStatistics {

    private int queueSize;

    private int queueMaxSize;

    private EvThrottleLevel throttleLevel;

    public EvQueueStatistics() {
        // Starts with zero size and zero capacity at the ZERO throttle level.
        this(0, 0, EvThrottleLevel.ZERO);
    }

    public EvQueueStatistics(int queueMaxSize, int queueSize, EvThrottleLevel throttleLevel) {
        this.queueMaxSize = queueMaxSize;
        this.queueSize = queueSize;
        this.throttleLevel = throttleLevel;
    }

    public final int getQueueSize() {
        return queueSize;
    }

    public final void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public final int getQueueMaxSize() {
        return queueMaxSize;
    }

    public final void setQueueMaxSize(int queueMaxSize) {
        this.queueMaxSize = queueMaxSize;
    }

    public final EvThrottleLevel getThrottleLevel() {
        return throttleLevel;
    }

    public final void setThrottleLevel(EvThrottleLevel throttleLevel) {
        this.throttleLevel = throttleLevel;
    }

    public void resetStats() {
        super.resetStats();
        queueSize = 0;
        throttleLevel = EvThrottleLevel.ZERO;
    }

    public String getDisplayString() {
        // Calls name() on the level, so a null throttle level passed to the setter throws here.
        return "Thrtl=" + throttleLevel.name() + " qSize=" + queueSize;
    }

}
