package com.cisco.ngfw.onbox.models.trafficinterruption;

/**
 * This enum lists the various causes that can lead interruption to the network traffic
 */
public enum TrafficInterruptionCause {
    /**
     * Each cause carries a fixed string code from "0" to "4" in declaration order, so reordering
     * constants keeps codes but adding one needs a new unique value.
     */
    SSL_ENABLED("0"),
    SSL_DISABLED("1"),
    MTU_CHANGED("2"),
    VDB_UPDATE("3"),
    FILE_POLICY_CONFIGURED("4");

    TrafficInterruptionCause(String value) {
        this.value = value;
    }

    private final String value;

    public String getValue() {
        return value;
    }
}
