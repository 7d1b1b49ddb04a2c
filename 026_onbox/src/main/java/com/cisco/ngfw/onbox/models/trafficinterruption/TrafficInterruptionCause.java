/*
 * Enum pairing each interruption cause with a fixed string code, "0" to "3" in declaration order.
 */
package com.cisco.ngfw.onbox.models.trafficinterruption;

public enum TrafficInterruptionCause {
    SSL_ENABLED("0"),
    SSL_DISABLED("1"),
    MTU_CHANGED("2"),
    VDB_UPDATE("3");

    private final String value;
    private TrafficInterruptionCause(String value) {
        this.value = value;
    }

    /**
     * Returns the numeric string code, not the constant name that name() returns.
     */
    public String getValue() {
        return value;
    }
}
