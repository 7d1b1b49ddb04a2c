/*
 * Base for access-denied errors that carry their own HTTP status, internal code and reason; the
 * access-denied handler writes these into the JSON error response.
 */
package com.cisco.ngfw.onbox.rest.auth;

import org.springframework.security.access.AccessDeniedException;

public abstract class NgfwAccessDeniedException extends AccessDeniedException {
    public NgfwAccessDeniedException(String msg) {
        super(msg);
    }
    public NgfwAccessDeniedException(String msg, Throwable t) {
        super(msg, t);
    }

    public abstract int getHttpStatusCode();
    public abstract int accessDecisionVoterCode();
    public abstract String getReason();
}
