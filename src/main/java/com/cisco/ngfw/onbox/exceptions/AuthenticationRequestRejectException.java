/*
 * Represents a rejected authentication request. Every constructor only forwards its arguments
 * unchanged to ApplicationException, so message keys, expression variables, MessageData lists and
 * causes are all handled there.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * Exception class which represents that the authentication request was denied.
 *
 */
public class AuthenticationRequestRejectException extends ApplicationException {

    public AuthenticationRequestRejectException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    /**
     * The varargs come last so that a cause can be passed along with any number of expression
     * variables.
     */
    public AuthenticationRequestRejectException(String messageKey, Throwable cause,
            String... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

    public AuthenticationRequestRejectException(MessageData messageData) {
        super(messageData);
    }

    /**
     * This list form carries several messages in one exception, and the constructor below adds a
     * cause to it.
     */
    public AuthenticationRequestRejectException(List<MessageData> messages) {
        super(messages);
    }

    public AuthenticationRequestRejectException(MessageData messageData, Throwable cause) {
        super(messageData, cause);
    }

    public AuthenticationRequestRejectException(List<MessageData> messages, Throwable cause) {
        super(messages, cause);
    }
}
