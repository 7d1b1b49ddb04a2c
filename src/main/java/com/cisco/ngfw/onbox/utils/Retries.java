/*
 * Holds, unchanged after construction, how many tries a poll makes and how long it pauses between
 * them. Neither value is checked, so a count of zero or less means NgfwPoller never calls its
 * supplier.
 */
package com.cisco.ngfw.onbox.utils;

import java.time.Duration;

/**
 * How often a poll tries and how long it waits between two tries.
 */
public final class Retries {

    private final int count;
    private final Duration interval;

    public Retries(int count, Duration interval) {
        this.count = count;
        this.interval = interval;
    }

    public int getCount() {
        return count;
    }

    public Duration getInterval() {
        return interval;
    }
}
