/*
 * Base for the statistics types: records a last-update time in epoch milliseconds, gives
 * subclasses a per-object number formatter, and requires each subclass to build a display string.
 */
package com.cisco.smx.eventing.engine.stats;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;

public abstract class EvStatistics implements Serializable{

    public enum Op {
        ADD,
        SET
    };

    private static final long serialVersionUID = 1L;

    private long lastUpdateTime = System.currentTimeMillis();

    protected NumberFormat nf = NumberFormat.getInstance();

    public void resetStats() {
        // Subclass resets call this first, so every reset also marks the update time.
        lastUpdateTime = System.currentTimeMillis();
    }

    public Date getLastUpdateTime() {
        return new Date(lastUpdateTime);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public abstract String getDisplayString();
}
