/*
 * Builds and splits poll keys, which join the device id and the poll time with an underscore.
 */
package com.cisco.smx.reporting.monitor.shared;

/**
 * Helpers on the poll keys of HPM: a poll key is the device id and the poll time joined by "_".
 */
public class HPMServerUtil {

    private HPMServerUtil() {
    }

    public static String getPollPrefix(long deviceID, long polledTime) {
        return deviceID + "_" + polledTime;
    }

    public static long getDeviceIDFromPollPrefix(String pollPrefix) {
        int end = pollPrefix.indexOf('_');
        // Device 42 polled at 1000 gives "42_1000", which parses back to 42. A key without "_" is
        // parsed whole.
        return Long.parseLong(end < 0 ? pollPrefix : pollPrefix.substring(0, end));
    }
}
