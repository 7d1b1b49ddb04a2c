/*
 * Exception for low touch provisioning failures. Its message is resolved from a message template
 * when the exception is created and is then returned as is by getMessage.
 */
package com.cisco.ngfw.onbox.exceptions;

/**
 * Exception for low touch provisioning errors with a localized message.
 */
public class LowTouchProvisionException extends NGFWApplicationException {

    private final String message;

    private LowTouchProvisionException(String message) {
        super(new ApplicationException(message, new String[0]));
        this.message = message;
    }

    /**
     * Resolves the template with no arguments and keeps the resulting text.
     */
    public static LowTouchProvisionException withLocalization(String messageTemplateName) {
        MessageData messageData = new MessageData(messageTemplateName, new String[0]);
        return new LowTouchProvisionException(messageData.getMessage());
    }

    @Override
    public String getMessage() {
        return message;
    }
}
