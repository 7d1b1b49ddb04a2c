/*
 * Names the processes a CPU metric can belong to and maps a tag onto them, with UNKNOWN as the
 * fallback.
 */
package com.cisco.ngfw.onbox.models.devicemetric;

import java.util.Arrays;

/**
 * The process a CPU metric is measured for, from the health monitor's "process" tag.
 */
public enum DeviceMetricProcess {
    LINA, SNORT, SYSTEM, UNKNOWN;

    /**
     * The process named by the tag, matched without regard to case; any other tag gives UNKNOWN.
     */
    public static DeviceMetricProcess getValue(String processTag) {
        // Scans the constants in order; 'snort' gives SNORT, and a null tag gives UNKNOWN since
        // equalsIgnoreCase(null) is false.
        return Arrays.stream(values()).filter(e -> e.name().equalsIgnoreCase(processTag)).findFirst().orElse(UNKNOWN);
    }
}
