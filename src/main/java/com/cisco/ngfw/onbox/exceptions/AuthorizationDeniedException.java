package com.cisco.ngfw.onbox.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * Exception thrown when authorization of a request is denied.
 */
public class AuthorizationDeniedException extends AuthenticationException {
    /**
     * Exception thrown when authorization the request is denied.
     *
     * @param msg the detail message.
     */
    public AuthorizationDeniedException(String msg) {
        // Because this extends the Spring Security AuthenticationException, security handlers that
        // catch that type also catch this one.
        super(msg);
    }

    /**
     * @param msg the detail message.
     * @param t   root cause
     */
    public AuthorizationDeniedException(String msg, Throwable t) {
        super(msg, t);
    }
}
