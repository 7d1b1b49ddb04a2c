/*
 * Health colors plus UNKNOWN; value() gives the constant's name as text.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Red, yellow or green health of a device or of one of its parts.
 */
public enum RYGStatus {
    RED,
    YELLOW,
    GREEN,
    UNKNOWN;

    public String value() {
        return name();
    }
}
