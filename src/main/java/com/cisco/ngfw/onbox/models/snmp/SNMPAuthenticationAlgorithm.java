/*
 * Hash algorithms an SNMPUser can choose for authentication.
 */
package com.cisco.ngfw.onbox.models.snmp;

public enum SNMPAuthenticationAlgorithm {
    SHA,
    SHA256
}
