/*
 * Lists three authentication modes with the hyphenated text that getEnumValue returns, such as
 * message-digest for MESSAGE_DIGEST.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum Authentication implements EnumType {
	NONE("none"),
	PASSWORD("password"),
	MESSAGE_DIGEST("message-digest");

	private String enumValue;

	private Authentication(String enumValue) {
		this.enumValue = enumValue;
	}
	
	@Override
	public String getEnumValue() {
		return enumValue;
	}
}
