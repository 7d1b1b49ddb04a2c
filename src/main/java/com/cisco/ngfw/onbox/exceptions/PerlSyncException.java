/*
 * Wraps a failed perl syncer command in an ApplicationException with a message key and its
 * variables.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * Failure of a call that the perl side makes into the Java services (the perl syncer commands).
 */
public class PerlSyncException extends ApplicationException {

    public PerlSyncException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    /**
     * Keeps the underlying failure as the cause, so it stays in the stack trace.
     */
    public PerlSyncException(String messageKey, Throwable cause, String... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

    /**
     * Builds the exception from message data that is already assembled.
     */
    public PerlSyncException(MessageData messageData) {
        super(messageData);
    }
}
