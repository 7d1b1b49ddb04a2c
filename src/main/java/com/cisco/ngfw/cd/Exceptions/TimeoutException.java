package com.cisco.ngfw.cd.Exceptions;

/**
 * When there is a timeout during execution this exception can be thrown.
 *
 */

public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Distinct from the java.util.concurrent type of the same name, so imports must pick the right
     * one.
     */
    public TimeoutException(String message) {
        super(message);
    }


}
