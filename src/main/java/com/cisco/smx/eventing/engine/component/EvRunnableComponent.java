package com.cisco.smx.eventing.engine.component;

import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatusInfoStatistics;

public abstract class EvRunnableComponent<T> extends EvComponent<T> implements Runnable
{
    private int sequence = 0;
    /**
     * Volatile so a stop set from another thread is seen by the run loop.
     */
    protected volatile boolean stop=false;

    protected EvStatusInfoStatistics statusStats;

    // Events per second stuff
    private int evEps = 0;
    private long mOldIn = 0;
    private long mOldOut = 0;
    private long mOldDrop = 0;
    private long mNewIn = 0;
    private long mNewOut = 0;
    private long mNewDrop = 0;

    public EvRunnableComponent(String name)
    {
        super(name);
    }

    /**
     * @return the sequence
     */
    public int getSequence()
    {
        return sequence;
    }

    /**
     * @param sequence the sequence to set
     */
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    /**
     * @return the evEps
     */
    public int getEvEps()
    {
        return evEps;
    }

    /**
     * @param evEps
     *            the evEps to set
     */
    public void setEvEps(int evEps)
    {
        this.evEps = evEps;
    }

    @Override
    public abstract void run();

    /**
     * Call this function from another thread if you wish to have this
     * module stop. The module will not return immediately. On return, this
     * class will be in the "Stop requested" state, and should stop shortly.
     */
    public void setStop()
    {
        stop=true;
        // statusStats is created in initStats, so this needs initStats to have run first.
        statusStats.setStatusMsg("Stop Requested");
        statusStats.setStatus(ComponentStatus.STOPPING);
    }

    /**
     * @return True is a stop order has been received, false otherwise.
     */
    public boolean isStopRequested()
    {
        return stop;
    }

    /* (non-Javadoc)
     * @see com.cisco.smx.eventing.engine.component.EvComponent#initStats()
     */
    @Override
    public void initStats()	{
        super.initStats();

        statusStats = new EvStatusInfoStatistics();
        statsContainer.addStatistics(statusStats);
    }

    /* (non-Javadoc)
     * @see com.cisco.smx.eventing.engine.component.EvComponent#resetStats()
     */
    @Override
    public void resetStats() {
        super.resetStats();
        statusStats.resetStats();
    }

    /* (non-Javadoc)
     * @see com.cisco.smx.eventing.engine.component.EvComponent#updateStats(long)
     */
    @Override
    public void updateStats(long updateTime) {
        super.updateStats(updateTime);
        statusStats.setLastUpdateTime(updateTime);
    }

    public void calculateEPS() {
        EvComponentStatistics statistics =
            (EvComponentStatistics) getStatistics(EvComponentStatistics.class);
        if (statistics == null)
            return;

        mNewIn = statistics.getEventCountIn();
        mNewOut = statistics.getEventCountOut();
        mNewDrop = statistics.getEventDropCount();

        // Adds input and output deltas, subtracts drops, then halves, since each event is counted
        // once in and once out. Example: 100 in, 100 out, 10 dropped gives (100 + 100 - 10) / 2 =
        // 95. The result is for one call interval, not per second unless the caller calls once a
        // second.
        int eps = (int) ((mNewIn - mOldIn) + (mNewOut - mOldOut) - (mNewDrop - mOldDrop)) / 2;

        setEvEps(eps);
        // The old counts move forward only after the rate is set, so the next call measures from
        // here.
        mOldDrop = mNewDrop;
        mOldIn = mNewIn;
        mOldOut = mNewOut;
    }
}
