/*
 * Signals a failed exchange with an identity source. It carries either a message key with
 * expression variables or one or more MessageData entries, each form optionally with a cause.
 * Every constructor forwards unchanged to the matching ApplicationException constructor, which
 * handles how the message is built.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * Exception thrown when there is a communication problem with any identity source
 *
 */
public class AAAIdentitySourceCommunicationException extends ApplicationException {

    public AAAIdentitySourceCommunicationException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    public AAAIdentitySourceCommunicationException(String messageKey, Throwable cause,
                                                   String... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

    public AAAIdentitySourceCommunicationException(MessageData msg) {
        super(msg);
    }

    /**
     * The list form lets several messages travel in one exception.
     */
    public AAAIdentitySourceCommunicationException(List<MessageData> mssgs) {
        super(mssgs);
    }

    public AAAIdentitySourceCommunicationException(MessageData msg, Throwable cause) {
        super(msg, cause);
    }

    public AAAIdentitySourceCommunicationException(List<MessageData> mssgs, Throwable cause) {
        super(mssgs, cause);
    }
}
