/*
 * Service types a user can hold; REST writes guard users that hold MGMT.
 */
package com.cisco.ngfw.onbox.models;

public enum UserServiceType {
	RA_VPN, MGMT
}
