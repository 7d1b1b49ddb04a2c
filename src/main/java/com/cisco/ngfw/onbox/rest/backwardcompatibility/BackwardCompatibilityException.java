/*
 * Checked exception that carries a message key, plus values for that message's expression
 * variables, as MessageData instead of a plain text message.
 */
package com.cisco.ngfw.onbox.rest.backwardcompatibility;

import com.cisco.ngfw.onbox.exceptions.MessageData;

public class BackwardCompatibilityException extends Exception {
    private MessageData messageData;

    public BackwardCompatibilityException(String messageKey, String... expressionVariables) {
        // The no-argument super call leaves the standard exception message null, so callers read
        // the details through getMessageData.
        super();
        messageData = new MessageData(messageKey, expressionVariables);
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public void setMessageData(MessageData messageData) {
        this.messageData = messageData;
    }
}
