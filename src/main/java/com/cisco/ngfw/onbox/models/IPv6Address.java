package com.cisco.ngfw.onbox.models;

/**
 * Represent a ipv6 address.
 */
public class IPv6Address extends InetAddressBase {

}
