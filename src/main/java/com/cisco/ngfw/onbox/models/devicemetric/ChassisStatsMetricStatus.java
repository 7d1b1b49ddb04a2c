/*
 * Maps integer chassis status codes onto operable, inoperable, removed or unknown states.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum ChassisStatsMetricStatus {
    OPERABLE(2),
    INOPERABLE(3),
    REMOVED(4),
    UNKNOWN(1);

    private int value;

    ChassisStatsMetricStatus(int value) {
        this.value = value;
    }

    /**
     * UNKNOWN owns code 1 and is also the fallback, so 1 and any unmatched code such as 0 or 5
     * both return UNKNOWN.
     */
    public static ChassisStatsMetricStatus getValueOf(int statusCode) {
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }
}
