/*
 * Holds the message key for when a PTP object cannot be created.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface PTPObjectMessageTemplateNames {
    String VAL_UNABLE_TO_CREATE_PTP = "VAL.unableToCreatePTP";
}
