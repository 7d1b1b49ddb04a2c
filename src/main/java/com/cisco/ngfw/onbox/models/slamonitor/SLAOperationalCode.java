/*
 * Three-way status of an SLA operation, with UNKNOWN beside up and down.
 */
package com.cisco.ngfw.onbox.models.slamonitor;

public enum SLAOperationalCode {
    UP,
    DOWN,
    UNKNOWN
}
