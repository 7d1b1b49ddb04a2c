/*
 * Holds the status topic and the integer result of one database update as a mutable bean, with
 * named result codes to compare against.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

/**
 * Event posted on the event bus while a database update (VDB, geolocation) runs: the status is the
 * event topic, the error code the result of the update script (0 when it succeeded).
 */
public class BootstrapEvent {

    /**
     * Boxed constants; getErrorCode returns an int, so comparing it with these unboxes them and
     * compares values.
     */
    public static final Integer SUCCEEDED = 0;
    public static final Integer ALREADY_INSTALLED = 10;
    public static final Integer OPERATION_TIMED_OUT = -1;

    private String status;
    private int errorCode;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
