/*
 * Pairs each of two detection-mechanism constants with the hyphenated text that getEnumValue
 * returns under the EnumType contract.
 */
package com.cisco.ngfw.onbox.models.routing.interfaces;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum DetectionMechanism implements EnumType {
    DEAD_INTERVAL("dead-interval"),
    HELLO_MULTIPLIER("hello-multiplier");
    
    private String enumValue;

	private DetectionMechanism(String enumValue) {
		this.enumValue = enumValue;
	}
	
	@Override
	public String getEnumValue() {
		return enumValue;
	}

}
