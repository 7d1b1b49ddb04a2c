/*
 * Security level that every SNMPUser must set; a user without one fails validation.
 */
package com.cisco.ngfw.onbox.models.snmp;

public enum SNMPSecurityLevel {
    AUTH,
    NOAUTH,
    PRIV
}
