package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Message template names for Object Usages REST request
 */
public interface ObjectUsagesMessageTemplateNames {
	/**
	 * Used when the requested usages type is not an IdEntity subclass.
	 */
	final String VAL_WRONG_OBJECT_USAGES_TYPE_PARAM = "VAL.wrongObjectUsagesTypeParam";
	/**
	 * Message key for an invalid uuid parameter.
	 */
	final String VAL_OBJECT_USAGES_INVALID_UUID_PARAM = "VAL.objectUsageInvalidUuidParam";
	/**
	 * Message key for an invalid name parameter.
	 */
	final String VAL_OBJECT_USAGES_INVALID_NAME_PARAM = "VAL.objectUsageInvalidNameParam";
}
