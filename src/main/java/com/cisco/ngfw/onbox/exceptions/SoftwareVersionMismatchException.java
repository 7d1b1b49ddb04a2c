/*
 * Signals a software version mismatch, passing the message key and substitution values unchanged
 * to ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

public class SoftwareVersionMismatchException extends ApplicationException {

    public SoftwareVersionMismatchException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }
}
