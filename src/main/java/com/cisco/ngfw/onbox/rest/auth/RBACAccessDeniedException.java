/*
 * Access-denied exception thrown by NgfwRBACAccessVoter when a user role lacks permission. It
 * reports HTTP 403 and voter code 1002, with a reason resolved from the user-role denial message
 * key.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.MessageData;

import javax.servlet.http.HttpServletResponse;

public class RBACAccessDeniedException extends NgfwAccessDeniedException {
    public static final int RBAC_AUTHORIZATION_DENIED_1002 = 1002;

    public RBACAccessDeniedException(String msg) {
        super(msg);
    }

    public RBACAccessDeniedException(String msg, Throwable t) {
        super(msg,t);
    }

    @Override
    public int getHttpStatusCode() {
        return HttpServletResponse.SC_FORBIDDEN;
    }

    @Override
    public int accessDecisionVoterCode() {
        return RBAC_AUTHORIZATION_DENIED_1002;
    }

    @Override
    public String getReason() {
        // The reason is resolved from the message key on each call, regardless of the message
        // passed to the constructor.
        return (new MessageData("GENERAL.accessDeniedDueToUserRole")).getMessage();
    }
}
