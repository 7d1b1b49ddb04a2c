package com.cisco.smx.common.util;

/**
 * Measures elapsed time with System.nanoTime, so changes to the wall clock do not affect the
 * readings.
 */
public class MonotonicTimer {
    private long _startTime;
    
    /**
     * Despite the name, this is the number of nanoseconds in one millisecond.
     */
    public static final long MILLISECONDS_PER_NANOSECOND = 1000000;
    private static final long ROUNDING_CONST = MILLISECONDS_PER_NANOSECOND / 2;
    
    /**
     * Create a timer.  Timer may be reset using reset()
     */
    public MonotonicTimer() {
        _startTime = System.nanoTime();
    }
    /**
     * Returns the elapsed time (nanoseconds).
     */
    public long elapsedNanoseconds() {
        return System.nanoTime() - _startTime;
    }
    /**
     * Return the elapsed time (milliseconds), rounded to the nearest millisecond.
     */
    public long elapsedMilliseconds() {
        // Adding half a millisecond before dividing rounds to the nearest millisecond: 1,499,999
        // ns gives 1 ms and 1,500,000 ns gives 2 ms.
        return (elapsedNanoseconds() + ROUNDING_CONST) / MILLISECONDS_PER_NANOSECOND;
    }
    /**
     * Return the elapsed time (nanoseconds) and reset the timer.
     * Resetting a timer will not give a deterministic result between calls to _startTime and elapsed*() calls
     * @return number of nanoseconds elapsed from start or previous reset() call
     */
    public synchronized long reset() {
        long previousStart = _startTime;
        // Only this method is synchronized, so the elapsed* methods may read the start time before
        // or after a concurrent reset.
        _startTime = System.nanoTime();
        return _startTime - previousStart;
    }
}
