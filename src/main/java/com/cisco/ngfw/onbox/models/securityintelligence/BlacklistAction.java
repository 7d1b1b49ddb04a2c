/*
 * Defines the two blacklist actions, BLOCK and MONITOR, carrying no data.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

public enum BlacklistAction {
    BLOCK,
    MONITOR
}
