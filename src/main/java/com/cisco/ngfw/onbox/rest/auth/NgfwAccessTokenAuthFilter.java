/*
 * Runs once per request in the servlet filter chain. It takes the token from the Authorization
 * header before the access_token parameter, wraps it in NgfwAccessTokenAuth and passes it to the
 * injected AuthenticationManager. On success the result is stored in the SecurityContextHolder, so
 * later filters and handlers see the caller. On a refused token the context is cleared, the entry
 * point or the denied handler writes the response, and the chain stops.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Reads the access-token of a request (header "Authorization: Bearer TOKEN", or the parameter
 * access_token) and has the authentication manager check it; a request without a token goes on
 * unauthenticated, a token that fails gets 401.
 */
public class NgfwAccessTokenAuthFilter extends GenericFilterBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwAccessTokenAuthFilter.class);
    private static final String BEARER = "Bearer ";
    private static final String ACCESS_TOKEN_PARAM = "access_token";

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private NgfwRestAuthEntryPoint ngfwRestAuthEntryPoint;

    @Autowired
    private NgfwAccessDeniedHandler ngfwAccessDeniedHandler;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String accessToken = null;
        String header = httpRequest.getHeader("Authorization");
        // startsWithIgnoreCase is null-safe, so a missing header falls through to the parameter;
        // "bearer  abc " also matches and yields "abc" after the prefix is cut and trimmed.
        if (StringUtils.startsWithIgnoreCase(header, BEARER)) {
            accessToken = header.substring(BEARER.length()).trim();
        } else if (StringUtils.isNotEmpty(httpRequest.getParameter(ACCESS_TOKEN_PARAM))) {
            accessToken = httpRequest.getParameter(ACCESS_TOKEN_PARAM);
        }

        // With no token nothing is authenticated here, and the request goes straight on to
        // chain.doFilter.
        if (accessToken != null) {
            try {
                Authentication authentication = authenticationManager.authenticate(new NgfwAccessTokenAuth(accessToken));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            } catch (AuthenticationException e) {
                LOGGER.info("Access-token refused: {}", e.getMessage());
                // Clearing before the response is written keeps a refused request from running
                // with an earlier authentication.
                SecurityContextHolder.clearContext();
                ngfwRestAuthEntryPoint.commence(httpRequest, (HttpServletResponse) response, e);
                // Returning skips chain.doFilter, so a refused request never reaches the resource.
                return;
            } catch (NgfwAccessDeniedException e) {
                // the token provider refuses a tampered, expired or revoked token this way (401)
                LOGGER.info("Access-token refused: {}", e.getMessage());
                SecurityContextHolder.clearContext();
                ngfwAccessDeniedHandler.handle(httpRequest, (HttpServletResponse) response, e);
                return;
            }
        }
        chain.doFilter(request, response);
    }
}
