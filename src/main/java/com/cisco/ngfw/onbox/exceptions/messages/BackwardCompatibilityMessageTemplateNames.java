/*
 * Message template keys used when reporting backward-compatibility failures and general
 * request-handling errors.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface BackwardCompatibilityMessageTemplateNames {
    public static final String VAL_UNABLE_TO_CONVERT_RESPONSE = "VAL.unalbeToConvertResponse";
    public static final String GENERAL_ERROR_HANDLING_REQUEST = "GENERAL.generalErrorMessageHandlingRequest";
}
