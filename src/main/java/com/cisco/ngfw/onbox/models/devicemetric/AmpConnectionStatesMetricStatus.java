/*
 * Maps integer AMP connection status codes onto states, and falls back to UNKNOWN for codes it
 * does not recognise.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum AmpConnectionStatesMetricStatus {

    USER_DISABLED(0),
    WAITING(1),
    RUNNING(2),
    NOT_CONFIGURED(3),
    AMP_CLOUD_CONNECTION_OFF(4),
    AMP_CLOUD_CONNECTION_ON(5),
    UNKNOWN(6);

    private int value;

    AmpConnectionStatesMetricStatus(int value) {
        this.value = value;
    }

    public static AmpConnectionStatesMetricStatus getValueOf(int statusCode) {
        // Scans the constants in order and returns the first whose code equals statusCode. For
        // example, 5 gives AMP_CLOUD_CONNECTION_ON, while 6, 9 or -1 all give UNKNOWN.
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }

}
