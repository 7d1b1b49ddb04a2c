/*
 * Adapts a Spring Security Authentication into an AuthenticationWrapper that reads its name and
 * authentication from the given object.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.models.utils.AuthenticationWrapper;

import org.springframework.security.core.Authentication;

public class AuthenticationWrapperFactory {
    /**
     * Private, so the class is used only through its static method.
     */
    private AuthenticationWrapperFactory() {
    }

    /**
     * Null input returns null instead of a wrapper. Otherwise each call builds a new anonymous
     * wrapper around the same Authentication.
     */
    public static AuthenticationWrapper asAuthenticationWrapper(Authentication authentication) {
        if (authentication == null) {
            return null;
        }
        return new AuthenticationWrapper() {
            @Override
            public String getName() {
                return authentication.getName();
            }

            @Override
            public Authentication getAuthentication() {
                return authentication;
            }
        };
    }
}
