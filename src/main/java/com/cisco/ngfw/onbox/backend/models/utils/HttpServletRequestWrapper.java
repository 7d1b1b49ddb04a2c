package com.cisco.ngfw.onbox.backend.models.utils;

/**
 * Keeps the servlet request behind Object so callers need not depend on the servlet API.
 */
public interface HttpServletRequestWrapper {
    String getIpAddress();

    /**
     * @return a subtype of {@link javax.servlet.http.HttpServletRequest}.
     */
    Object getHttpServletRequest();
}
