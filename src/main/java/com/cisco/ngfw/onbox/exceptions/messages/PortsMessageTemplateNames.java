package com.cisco.ngfw.onbox.exceptions.messages;

public interface PortsMessageTemplateNames {

	/**
	 * General purpose message e.g. Invalid 'port range' [X-Y]: Value X is greater than Y at index Z
	 */
	String VAL_INVALID_PORT_RANGE = "VAL.invalidPortRange";
	
	/**
	 * These keys name message templates; values are looked up elsewhere, so they must match those
	 * template names exactly.
	 */
	String VAL_INVALID_PORT = "VAL.invalidPort";
	String VAL_INCOMPATIBLE_CODE = "VAL.incompatibleTypes";
}
