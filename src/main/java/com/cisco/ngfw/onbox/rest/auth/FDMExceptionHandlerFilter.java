/*
 * Servlet filter that runs the rest of the chain once per request and turns an
 * ApplicationException containing VAL.lockTimeout into an HTTP 423 Locked JSON error response.
 * Every other ApplicationException, and every other exception, passes on unchanged.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.restlet.data.Status;
import org.springframework.web.filter.OncePerRequestFilter;

public class FDMExceptionHandlerFilter extends OncePerRequestFilter {

    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } catch (ApplicationException ae) { // Catching any ApplicationException and its subclasses
            if (ae.contains("VAL.lockTimeout")) {
                // The response text is the resolved message for VAL.lockTimeout, not the
                // exception's own text.
                setErrorResponse(Status.CLIENT_ERROR_LOCKED.getCode(), new MessageData("VAL.lockTimeout").getMessage(), response);
            } else {
                // Rethrown as is so outer handlers still see failures other than lock timeouts.
                throw ae;
            }
        }
    }

    /**
     * Utility to set an error response for a given status code and message and marshal a JSON representation of the
     * error response to the HTTP response.
     */
    private void setErrorResponse(int httpStatusCode, String errorMessage, HttpServletResponse response) throws ServletException, IOException {
        HttpJsonUtils.sendStatusMessageResponse(response, httpStatusCode, errorMessage);
    }
}
