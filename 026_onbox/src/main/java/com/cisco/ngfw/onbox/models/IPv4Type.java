/*
 * Two IPv4 addressing modes: assigned through DHCP or configured statically.
 */
package com.cisco.ngfw.onbox.models;

public enum IPv4Type {
    DHCP,
    STATIC
}
