/*
 * Authentication with no name, principal, credentials or details and an empty authority list. Only
 * the authenticated flag carries state; it starts false and changes only through setAuthenticated.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication request of a call that carries no access-token; see {@link NgfwAccessTokenAuthProvider}.
 */
public class NgfwNullAccessTokenAuth implements Authentication {

    /**
     * Plain mutable field with no check, so any caller can mark this empty authentication as
     * authenticated.
     */
    private boolean authenticated = false;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Empty list rather than null, so callers can iterate the authorities without a null
        // check.
        return Collections.emptyList();
    }

    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return null;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
