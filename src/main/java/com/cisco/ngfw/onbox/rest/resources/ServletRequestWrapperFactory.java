/*
 * Adapts an HttpServletRequest to the HttpServletRequestWrapper interface as an anonymous class.
 * It reports a client address taken from X-Forwarded-For when possible and otherwise from the
 * socket. The wrapper also returns the underlying request.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.models.utils.HttpServletRequestWrapper;

import javax.servlet.http.HttpServletRequest;

public class ServletRequestWrapperFactory {
    private ServletRequestWrapperFactory() {

    }

    public static HttpServletRequestWrapper asHttpServletRequestWrapper(HttpServletRequest request) {
        // A null request gives a null wrapper rather than one wrapping null.
        if (request == null)
            return null;
        return new HttpServletRequestWrapper() {

            @Override
            public String getIpAddress() {
                String xffHeader = request.getHeader("X-Forwarded-For");
                if (xffHeader != null && !xffHeader.isEmpty()) {
                    String lastHop = xffHeader.substring(xffHeader.lastIndexOf(',') + 1).trim();
                    if (!lastHop.isEmpty()) {
                        return lastHop;
                    }
                }
                return request.getRemoteAddr();
            }

            @Override
            public Object getHttpServletRequest() {
                return request;
            }
        };
    }
}
