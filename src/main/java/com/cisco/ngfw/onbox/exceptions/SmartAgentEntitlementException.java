/*
 * Raised with the generic unknown-error message resolved through MessageData, so it carries no
 * entitlement-specific detail.
 */
package com.cisco.ngfw.onbox.exceptions;

public class SmartAgentEntitlementException extends NGFWApplicationException{
    public SmartAgentEntitlementException() {
        super(new ApplicationException(new MessageData("GENERAL.unknownError").getMessage()));
    }
}
