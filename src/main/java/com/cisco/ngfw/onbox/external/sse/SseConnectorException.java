/*
 * Connector failure carrying a message: withMessage takes the text as is, while withLocalization
 * resolves a template name through MessageData and stores the resulting message.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.google.common.annotations.VisibleForTesting;

public class SseConnectorException extends SseException {
    SseConnectorException(String message) {
        super(message);
    }

    @VisibleForTesting
    public static SseConnectorException withMessage(String message) {
        return new SseConnectorException(message);
    }

    static SseConnectorException withLocalization(String messageTemplateName) {
        MessageData message = new MessageData(messageTemplateName);
        return new SseConnectorException(message.getMessage());
    }
}
