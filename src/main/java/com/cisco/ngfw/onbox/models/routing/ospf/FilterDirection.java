/*
 * Pairs the two filter directions with the lowercase text, in or out, that getEnumValue returns.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum FilterDirection implements EnumType {
	IN("in"),
	OUT("out");

	private String enumValue;

	private FilterDirection(String enumValue) {
		this.enumValue = enumValue;
	}
	
	@Override
	public String getEnumValue() {
		return enumValue;
	}
}
