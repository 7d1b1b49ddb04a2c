/*
 * Delegates every call to one HttpSessionCsrfTokenRepository held in a final field, so generating,
 * saving and loading a token all use that Spring Security class's defaults. loadToken finds a
 * token only after saveToken has put it into the request's session.
 */
package com.cisco.ngfw.onbox.rest.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository;

/**
 * CSRF tokens kept in the HTTP session.
 */
public class NGFWHttpSessionCsrfTokenRepository implements CsrfTokenRepository {

    /**
     * A single delegate shared by all requests; it keeps tokens in each request's session, not in
     * this object.
     */
    private final HttpSessionCsrfTokenRepository sessionRepository = new HttpSessionCsrfTokenRepository();

    @Override
    public CsrfToken generateToken(HttpServletRequest request) {
        return sessionRepository.generateToken(request);
    }

    @Override
    public void saveToken(CsrfToken token, HttpServletRequest request, HttpServletResponse response) {
        sessionRepository.saveToken(token, request, response);
    }

    @Override
    public CsrfToken loadToken(HttpServletRequest request) {
        return sessionRepository.loadToken(request);
    }
}
