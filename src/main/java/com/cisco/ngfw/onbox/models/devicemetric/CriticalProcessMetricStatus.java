/*
 * Maps integer critical-process status codes, ranging from -2 to 2, onto process states.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum CriticalProcessMetricStatus {

    RUNNING(1),
    WAITING(0),
    DOWN(-2),
    USER_DISABLED(-1),
    UNKNOWN(2);

    private int value;

    CriticalProcessMetricStatus(int value) {
        this.value = value;
    }

    /**
     * The codes are not declared in numeric order, but the lookup compares them directly. For
     * example, -2 gives DOWN, and 2 or an unmatched 3 gives UNKNOWN.
     */
    public static CriticalProcessMetricStatus getValueOf(int statusCode) {
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }

}
