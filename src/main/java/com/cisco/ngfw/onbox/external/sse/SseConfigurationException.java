/*
 * Configuration-related connector failure, created only through withMessage because the
 * constructor is private.
 */
package com.cisco.ngfw.onbox.external.sse;

public class SseConfigurationException extends SseConnectorException {
    private SseConfigurationException(String message) {
        super(message);
    }

    public static SseConfigurationException withMessage(String message) {
        return new SseConfigurationException(message);
    }
}
