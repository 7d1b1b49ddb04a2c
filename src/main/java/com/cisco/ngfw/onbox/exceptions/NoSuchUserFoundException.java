package com.cisco.ngfw.onbox.exceptions;

import org.springframework.security.authentication.BadCredentialsException;

/**
 * Exception thrown when user entity corresponding to the authenticated user is not found.
 */
public class NoSuchUserFoundException extends BadCredentialsException {

    /**
     * Constructs a <code>NoSuchUserFoundException</code> with the specified message.
     *
     * @param msg the detail message.
     */
    public NoSuchUserFoundException(String msg) {
        // Extending BadCredentialsException makes Spring Security treat an unknown user like any
        // other credential failure.
        super(msg);
    }

    /**
     * Constructs a <code>NoSuchUserFoundException</code> with the specified message and root
     * cause.
     *
     * @param msg the detail message.
     * @param t   root cause
     */
    public NoSuchUserFoundException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * NoSuchUserFoundException with default error message
     */
    public NoSuchUserFoundException() {
        // The default text comes from the same failure message key used for bad credentials, so
        // the caller cannot tell an unknown user from a wrong password.
        super(new MessageData("AAA.failedToAuthenticateUser").getMessage());
    }
}
