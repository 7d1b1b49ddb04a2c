/*
 * Plain bean for the description and admin state of SSP node objects, with no Jackson annotations
 * or checks.
 */
package com.cisco.ngfw.onbox.ssp.models;

public class SSPNodeEntity extends SSPEntity {

	private String descr;

	private String adminState;

	public String getAdminState() {
		return adminState;
	}

	public void setAdminState(String adminState) {
		this.adminState = adminState;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
