/*
 * Maps integer interface status codes onto UP, DOWN or UNKNOWN.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

public enum InterfaceMetricStatus {

    UP(1),
    DOWN(0),
    UNKNOWN(-1111);

    private int value;

    InterfaceMetricStatus(int value) {
        this.value = value;
    }

    /**
     * Only 1 and 0 match a real state. Any other code, for example 2, returns UNKNOWN, which is
     * the same result as its own code -1111.
     */
    public static InterfaceMetricStatus getValueOf(int statusCode) {
        return Arrays.stream(values()).filter(e -> e.value == statusCode).findFirst().orElse(UNKNOWN);
    }

}
