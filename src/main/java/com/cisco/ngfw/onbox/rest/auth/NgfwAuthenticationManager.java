/*
 * Contract for a manager that authenticates an AuthenticationContext and returns a context, and
 * that receives its NgfwAuthenticationProvider list through setProviders.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;

import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;

public interface NgfwAuthenticationManager {
    AuthenticationContext authenticate(AuthenticationContext context) throws BadCredentialsException;

    void setProviders(List<NgfwAuthenticationProvider> authenticationProviders);
}
