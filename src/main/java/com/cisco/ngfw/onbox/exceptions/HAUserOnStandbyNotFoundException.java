/*
 * Reports a failed login in Spring Security's authentication path, as an unchecked exception.
 */
package com.cisco.ngfw.onbox.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * An external user logs in on the HA standby unit, which does not know that user.
 */
public class HAUserOnStandbyNotFoundException extends AuthenticationException {

    /**
     * The message is stored as is; no message key is involved.
     */
    public HAUserOnStandbyNotFoundException(String message) {
        super(message);
    }
}
