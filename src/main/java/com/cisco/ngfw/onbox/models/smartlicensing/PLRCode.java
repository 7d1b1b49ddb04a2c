/*
 * Operational entity holding one unvalidated code string, read and written through its accessors.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.OperationalEntity;

public class PLRCode extends OperationalEntity {

	String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
