/*
 * Failure type declared by the connector process lifecycle operations.
 */
package com.cisco.ngfw.onbox.external.sse;

public class SseProcessException extends SseException {
    public SseProcessException(String message) {
        super(message);
    }
}
