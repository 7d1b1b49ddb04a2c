/*
 * Maps four health states to the fixed integers 0 to 3, and get turns an integer back into its
 * constant.
 */
package com.cisco.ngfw.onbox.models.ha;

public enum HAHealthStatus {
    HEALTHY(0),
    PROCESSING(1),
    UNHEALTHY(2),
    CRITICAL(3);

    private final Integer value;

    private HAHealthStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    public static HAHealthStatus get(Integer value) {
        // Any value outside 0-3 returns null, and a null argument throws NullPointerException when
        // the switch unboxes it.
        switch (value) {
            case 0:
                return HAHealthStatus.HEALTHY;
            case 1:
                return HAHealthStatus.PROCESSING;
            case 2:
                return HAHealthStatus.UNHEALTHY;
            case 3:
                return HAHealthStatus.CRITICAL;
            default:
                return null;
        }
    }

}
