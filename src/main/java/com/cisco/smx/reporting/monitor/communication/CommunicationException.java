/*
 * Checked exception of a failed device request whose message starts with the name of its error
 * code.
 */
package com.cisco.smx.reporting.monitor.communication;

/**
 * Failure of a request to a device, with the kind of failure as its error code.
 */
public class CommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum CommunicationExceptionEnum {
        AUTHENTICATION_ERROR,
        CONNECT_TIMEOUT,
        READ_TIMEOUT,
        SERVICE_UNAVAILABLE,
        OTHER_IO_ERRORS,
        CACHE_NOT_INITIALISED,
        UNKNOWN_ERROR
    }

    private final CommunicationExceptionEnum errorCode;

    public CommunicationException(CommunicationExceptionEnum errorCode, String message) {
        // The message is the code name alone for a null or empty message, as in CONNECT_TIMEOUT;
        // otherwise it is, for example, CONNECT_TIMEOUT: refused.
        super(errorCode + (message == null || message.isEmpty() ? "" : ": " + message));
        this.errorCode = errorCode;
    }

    public CommunicationException(CommunicationExceptionEnum errorCode, Throwable cause) {
        // Puts the message of the cause after the code, and keeps the cause for its stack trace.
        super(errorCode + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public CommunicationExceptionEnum getErrorCode() {
        return errorCode;
    }
}
