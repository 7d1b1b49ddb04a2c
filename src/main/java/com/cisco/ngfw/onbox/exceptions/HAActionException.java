/*
 * Raised with a message key and variables that fill the key's text.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * An HA action (reset, resume, failover...) that the device's state does not allow.
 */
public class HAActionException extends ApplicationException {

    /**
     * Only passes the key and variables to ApplicationException.
     */
    public HAActionException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }
}
