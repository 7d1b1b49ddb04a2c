/*
 * Lists the PTP clock modes; PTP defaults to end-to-end transparent.
 */
package com.cisco.ngfw.onbox.models;

public enum ClockMode {
    ENDTOENDTRANSPARENT,
    FORWARD
}
