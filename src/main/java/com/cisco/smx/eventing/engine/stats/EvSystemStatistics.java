/*
 * Adds system-level rates to the parser drop counters: instantaneous, rolling-average and recent
 * events per second, plus an up time taken when the object is built. A class-wide atomic
 * accumulator lets any thread add instantaneous rates. A reader then takes and clears that sum in
 * one step. The reported drop count is computed from the inherited counters.
 */
package com.cisco.smx.eventing.engine.stats;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class EvSystemStatistics extends EvParserStatistics {

    private long upTime;

    private long eventDropCount;

    private long instantaneousEps;

    private long rollingAvgEps;
    
    private long mRecentEps;
    private long mRecentEpsDuration;
    
    // totalEps is static so it is shared by all instances
    private static AtomicLong totalEps = new AtomicLong(0L); 
    
    public EvSystemStatistics() {
        this(0, 0);
    }

    public EvSystemStatistics(long eventDropCount, long rollingAvgEps) {
        this.eventDropCount = eventDropCount;
        this.rollingAvgEps = rollingAvgEps;
        this.upTime = System.currentTimeMillis();
    }

    public final long getEventDropCount() {
        // Counts every drop reason except unsupported events: throttle 3, unknown device 2,
        // capture 1 and unsupported 4 give 10 - 4 = 6.
        return getTotalDrops() - getUnsupportedDropCount();
    }

    public final long getInstantaneousEps() {
        return instantaneousEps;
    }

    public final void setInstantaneousEps(long eps) {
        this.instantaneousEps = eps;
    }
    
    // sum the total instantaneous events per second (may be called by multiple threads)
    public final void addTotalInstEps(long eps) {
        totalEps.addAndGet(eps);
    }
    
    // get the total and reset it to zero (may be called by multiple threads)
    public static final long getTotalInstEps() {
        // Reading and clearing happen as one atomic step, so an addition from another thread lands
        // either in the returned sum or in the next one.
        return totalEps.getAndSet(0L);
    }

    public final long getRollingAvgEps() {
        return rollingAvgEps;
    }

    public final void setRollingAvgEps(long rollingEps) {
        this.rollingAvgEps = rollingEps;
    }
    
    public void setRecentEps(long recentEps, long recentEpsDuration) {
    	this.mRecentEps = recentEps;
    	this.mRecentEpsDuration = recentEpsDuration;
    }
    
    public long getRecentEps() {
    	return this.mRecentEps;
    }
    
    public long getRecentEpsDuration() {
    	return this.mRecentEpsDuration;
    }

    public Date getUpTime() {
        return new Date(this.upTime);
    }

    private void setUpTime(long systemUpTime) {
    }

    public void resetStats() {
        // The parent reset also zeroes the four drop counters and refreshes the update time; the
        // up time keeps the value set at construction.
        super.resetStats();
        instantaneousEps = 0;
        rollingAvgEps = 0;
        eventDropCount = 0;
        mRecentEps = 0;
        mRecentEpsDuration = 0;
    }

    public String getDisplayString() {
        return super.getDisplayString() + " instEps=" + nf.format(instantaneousEps) + " recentEps=" + nf.format(mRecentEps) + " over the past " + nf.format(mRecentEpsDuration) + " milliseconds " + " dropCount=" + eventDropCount;
    }
}
