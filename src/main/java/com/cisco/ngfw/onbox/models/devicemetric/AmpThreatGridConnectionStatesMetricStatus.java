/*
 * Maps integer AMP Threat Grid connection status codes onto states. Any code outside 0 to 5 falls
 * back to UNKNOWN.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum AmpThreatGridConnectionStatesMetricStatus {

    USER_DISABLED(0),
    WAITING(1),
    RUNNING(2),
    NOT_CONFIGURED(3),
    AMP_THREAT_GRID_CLOUD_CONNECTION_OFF(4),
    AMP_THREAT_GRID_CLOUD_CONNECTION_ON(5),
    UNKNOWN(6);

    private int value;

    AmpThreatGridConnectionStatesMetricStatus(int value) {
        this.value = value;
    }

    public static AmpThreatGridConnectionStatesMetricStatus getValueOf(int statusCode) {
        // Scans the constants in order and returns the first matching code. For example, 4 gives
        // AMP_THREAT_GRID_CLOUD_CONNECTION_OFF, while 6, 7 or -3 give UNKNOWN.
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }

}
