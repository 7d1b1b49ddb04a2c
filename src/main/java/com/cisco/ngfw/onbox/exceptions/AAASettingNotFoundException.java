/*
 * Signals that authentication cannot proceed for lack of configuration rather than bad
 * credentials.
 */
package com.cisco.ngfw.onbox.exceptions;

import org.springframework.security.core.AuthenticationException;

/**
 * Authentication cannot run because the AAA setting it needs is missing (the token endpoint
 * answers "service unavailable").
 */
public class AAASettingNotFoundException extends AuthenticationException {

    /**
     * Being a Spring Security AuthenticationException, this unchecked exception needs no throws
     * clause on the way up.
     */
    public AAASettingNotFoundException(String message) {
        super(message);
    }
}
