/*
 * Base for SSE failures: the message is wrapped in an ApplicationException handed to the parent,
 * and getMessage returns the original text regardless of what the parent would report.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

abstract class SseException extends NGFWApplicationException {
    private final String message;

    SseException(String message) {
        super(new ApplicationException(message));
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
