/*
 * Checked exception for failures while handling polled device data, carrying a message and, when
 * given, the underlying cause.
 */
package com.cisco.smx.reporting.monitor.common;

/**
 * Failure while parsing or processing the data polled from a device.
 */
public class HPMException extends Exception {

    private static final long serialVersionUID = 1L;

    public HPMException(String message) {
        super(message);
    }

    public HPMException(String message, Throwable cause) {
        super(message, cause);
    }
}
