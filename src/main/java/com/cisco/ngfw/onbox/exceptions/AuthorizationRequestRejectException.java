package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * AuthorizationRequestRejectException is thrown if Authorization request failed due to any reason.
 */
public class AuthorizationRequestRejectException extends ApplicationException {
    /**
     * AuthorizationRequestRejectException with param
     * @param messageKey key for error message
     * @param expressionVariables message data
     */
    public AuthorizationRequestRejectException(String messageKey, String... expressionVariables) {
        // The message key is resolved by ApplicationException, and the variables fill the
        // placeholders of that message in the order given.
        super(messageKey, expressionVariables);
    }

    /**
     * AuthorizationRequestRejectException with param
     * @param messageKey key for error message
     * @param cause exception
     * @param expressionVariables message data
     */
    public AuthorizationRequestRejectException(String messageKey, Throwable cause, String... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

    /**
     * AuthorizationRequestRejectException with param
     * @param messageData object of messageData
     */
    public AuthorizationRequestRejectException(MessageData messageData) {
        super(messageData);
    }

    /**
     * AuthorizationRequestRejectException with param
     * @param messages list of messageData
     */
    public AuthorizationRequestRejectException(List<MessageData> messages) {
        super(messages);
    }

    /**
     * AuthorizationRequestRejectException with param
     * @param messageData object of messageData
     * @param cause exception
     */
    public AuthorizationRequestRejectException(MessageData messageData, Throwable cause) {
        super(messageData, cause);
    }

    /**
     * AuthorizationRequestRejectException with param
     * @param messages list of messageData
     * @param cause exception
     */
    public AuthorizationRequestRejectException(List<MessageData> messages, Throwable cause) {
        super(messages, cause);
    }
}
