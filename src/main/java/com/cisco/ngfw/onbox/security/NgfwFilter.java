package com.cisco.ngfw.onbox.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Basic interface for any NGFW {@link javax.servlet.Filter} that needs to be used from within a Spring application.
 */
public interface NgfwFilter {

    /**
     * @return name of the filter
     */
    String getName();

    /**
     * Method to determine if the filter needs to process current HTTP request identified by the supplied {@code path}
     *
     * @param path path for the filter to check
     * @return {@code true} if the supplied path is fit for current filter, {@code false} otherwise
     */
    boolean matches(String path);

    /**
     * This method gets invoked when the filter is configured to process supplied request.
     *
     * @param request  the request to process
     * @param response the response associated with the request
     * @param chain    provides access to the subsequent filters in the filter chain
     * @throws IOException      if an input or output exception occurred
     * @throws ServletException if a servlet exception occurred
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
        throws IOException, ServletException;
}
