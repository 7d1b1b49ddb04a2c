/*
 * Outcomes of polling a command: success or one of several kinds of failure.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Outcome of polling one command of a device.
 */
public enum PollStatus {
    OK,
    AUTHENTICATION_ERROR,
    CONNECTION_ERROR,
    READ_TIMEOUT,
    SERVICE_UNAVAILABLE,
    OTHER_IO_ERRORS,
    UNKNOWN_ERROR
}
