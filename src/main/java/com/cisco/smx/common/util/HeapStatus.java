package com.cisco.smx.common.util;

/**
 * Simple class to obtain current memory status.
 *
 */
public class HeapStatus
{
    private static HeapStatus _instance = new HeapStatus();
    private final Runtime     _runtime;
    private final long        _maxMemory;
    private final double      _maxMemoryFP;

    public static HeapStatus getHeapStatus()
    {
        return _instance;
    }

    protected HeapStatus()
    {
        _runtime = Runtime.getRuntime();
        _maxMemory = _runtime.maxMemory();
        // A double copy of the max memory keeps the percentage division in floating point.
        _maxMemoryFP = _maxMemory;
    }

    /** Return the runtimes maxMemory */
    public long maxMemory()
    {
        return _maxMemory;
    }

    /** Return the current runtimes freeMemory */
    public long freeMemory()
    {
        return _runtime.freeMemory();
    }

    /** Return the current runtimes totalMemory */
    public long totalMemory()
    {
        return _runtime.totalMemory();
    }

    /**
     * @return an estimation of the potential maximum available memory computed
     *         by adding to the currently {@link #freeMemory() free memory} the
     *         difference between the maximum memory and the current total
     *         memory.
     */
    public long availableMemory()
    {
        // Long.MAX_VALUE means the runtime reports no heap limit, so the available memory is
        // treated as unbounded.
        if (_maxMemory == Long.MAX_VALUE)
        {
            return Long.MAX_VALUE;
        }

        // This adds heap not yet claimed from the OS. For example, max 1024 MB, total 512 MB and
        // free 100 MB give 612 MB available.
        return freeMemory() + (_maxMemory - totalMemory());
    }

    /** Return the used memory (maxMemory minus available memory) as a percentage of maxMemory */
    public double percentOfMemoryUsed()
    {
        if (_maxMemory == Long.MAX_VALUE)
        {
            return 0;
        }

        // Used memory is max minus available, which is the same as total minus free. In that
        // example, 412 of 1024 MB gives about 40.2 percent.
        return (((_maxMemory - availableMemory()) / _maxMemoryFP) * 100.0);
    }
}
