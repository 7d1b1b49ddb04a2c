/*
 * Maps each of three route levels to the hyphenated text that getEnumValue returns, for example
 * level-1-2 for LEVEL_1_2.
 */
package com.cisco.ngfw.onbox.models.routing.isis;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum RouteLevel implements EnumType {
    LEVEL_1("level-1"),
    LEVEL_1_2("level-1-2"),
    LEVEL_2("level-2");
    
    private String enumValue;

	private RouteLevel(String enumValue) {
		this.enumValue = enumValue;
	}
	
	@Override
	public String getEnumValue() {
		return enumValue;
	}
}
