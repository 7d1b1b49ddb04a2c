/*
 * Turns Spring Security access-denied exceptions into JSON error responses. An
 * NgfwAccessDeniedException supplies its own status, internal code and reason. Any other type
 * becomes a 403 with the exception's message and no internal code.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;

public class NgfwAccessDeniedHandler implements AccessDeniedHandler {

    private static Logger logger = LoggerFactory.getLogger(NgfwAccessDeniedHandler.class);

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException, ServletException {
        // Logged at info level with only the class name and message, not the stack trace.
        logger.info("Got AccessDeniedException: type={}, message={}", accessDeniedException.getClass().getSimpleName(), accessDeniedException.getMessage());

        if (accessDeniedException instanceof NgfwAccessDeniedException) {

            NgfwAccessDeniedException ngfwAccessDeniedException = (NgfwAccessDeniedException)accessDeniedException;
            // The reason, not getMessage, becomes the response message, so the logged text and the
            // sent text can differ.
            HttpJsonUtils.sendStatusMessageResponse( response,
                    ngfwAccessDeniedException.getHttpStatusCode(),
                    ngfwAccessDeniedException.accessDecisionVoterCode(),
                    ngfwAccessDeniedException.getReason() );
        } else {
            // Use default
            HttpJsonUtils.sendStatusMessageResponse( response, HttpServletResponse.SC_FORBIDDEN, accessDeniedException.getMessage() );
        }
    }

}
