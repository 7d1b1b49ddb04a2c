/*
 * getValue returns the minutes field: 0 for DISABLED, 5 for FIVE_MINS.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

/**
 * How often a custom feed is downloaded again; the value is the interval in minutes.
 */
public enum FeedUpdateFrequency {
    DISABLED(0),
    FIVE_MINS(5);

    private final int minutes;

    FeedUpdateFrequency(int minutes) {
        this.minutes = minutes;
    }

    public int getValue() {
        return minutes;
    }
}
