/*
 * Exception raised when CLI generation fails, carrying a message key and its substitution values.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * CLI Generation related exceptions
 */
public class CliGenerationException extends ApplicationException {

    public CliGenerationException(String messageKey, String... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    /**
     * Same as above, but also keeps the underlying cause.
     */
    public CliGenerationException(String messageKey, Throwable cause, String... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }

}
