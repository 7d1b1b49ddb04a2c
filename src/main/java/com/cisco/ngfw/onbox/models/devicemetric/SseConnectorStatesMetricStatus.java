/*
 * Maps integer SSE connector status codes onto connector states, and falls back to UNKNOWN for
 * unrecognised codes.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum SseConnectorStatesMetricStatus {

    USER_DISABLED(0),
    WAITING(1),
    RUNNING(2),
    SSE_CONNECTOR_CLOUD_CONNECTION_OFF(3),
    SSE_CONNECTOR_CLOUD_CONNECTION_ON(4),
    UNKNOWN(5);

    private int value;

    SseConnectorStatesMetricStatus(int value) {
        this.value = value;
    }

    /**
     * Scans the constants in order and returns the first matching code. For example, 3 gives
     * SSE_CONNECTOR_CLOUD_CONNECTION_OFF, while 5, 8 or -1 give UNKNOWN.
     */
    public static SseConnectorStatesMetricStatus getValueOf(int statusCode) {
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }

}
