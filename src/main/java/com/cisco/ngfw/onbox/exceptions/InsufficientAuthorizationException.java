package com.cisco.ngfw.onbox.exceptions;

/**
 * Exception thrown when an authenticated authentication principal does not have privilege to access the requested
 * resource.
 */
public class InsufficientAuthorizationException extends AuthorizationDeniedException {
    /**
     * @param msg the detail message.
     */
    public InsufficientAuthorizationException(String msg) {
        // As a subclass of AuthorizationDeniedException, code that catches the parent type also
        // catches this case.
        super(msg);
    }

    /**
     * @param msg the detail message.
     * @param t   root cause
     */
    public InsufficientAuthorizationException(String msg, Throwable t) {
        super(msg, t);
    }
}
