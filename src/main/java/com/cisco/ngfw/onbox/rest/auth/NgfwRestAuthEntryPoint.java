/*
 * Entry point that Spring Security calls when an unauthenticated request is rejected. It logs the
 * exception message and writes a 401 response with the status message "Unauthorized" through
 * HttpJsonUtils, whatever the exception type.
 */
package com.cisco.ngfw.onbox.rest.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class NgfwRestAuthEntryPoint implements AuthenticationEntryPoint {
    private static Logger logger = LoggerFactory.getLogger(NgfwRestAuthEntryPoint.class);
    
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException authException) throws IOException, ServletException {
        
        // Only the message is logged, not the stack trace.
        logger.error("Return error code 401 with AuthenticationException: " + authException.getMessage());
        HttpJsonUtils.sendStatusMessageResponse(response, HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
    }
}
