/*
 * Pairs a user name with password-change details of any type; there are no setters, so both
 * references are set once in the constructor.
 */
package com.cisco.ngfw.onbox.ngfweventbus.data;

public class ChangePasswordEventData {
	private String userName;
	private Object changePasswordDetails;

	public ChangePasswordEventData(String userName, Object changePasswordDetails) {
		this.userName = userName;
		this.changePasswordDetails = changePasswordDetails;
	}

	public String getUserName() {
		return userName;
	}

	public Object getChangePasswordDetails() {
		return changePasswordDetails;
	}
}
