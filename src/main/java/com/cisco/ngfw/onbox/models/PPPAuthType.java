/*
 * Names the PPP authentication methods; PPPOverEthernet defaults to PAP.
 */
package com.cisco.ngfw.onbox.models;

public enum PPPAuthType {
    PAP,
    CHAP,
    MSCHAP
}
