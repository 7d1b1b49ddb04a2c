package com.cisco.ngfw.onbox.messaging.models.messaging;

/**
 * Status of response for a messaging request
 *
 */
public enum ResponseStatus {
    /**
     * Result states for a messaging request; FAILURE's name is sent as an error code.
     */
    SUCCESS,
    FAILURE
}
