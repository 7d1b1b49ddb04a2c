/*
 * Enumerates three IPv4 types, DHCP, STATIC and PPPOE, without extra data.
 */
package com.cisco.ngfw.onbox.models;

public enum IPv4Type {
    DHCP,
    STATIC,
    PPPOE
}
