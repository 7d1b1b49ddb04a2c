/*
 * Checks how getCondition takes the filter value out of a URL-encoded request body.
 */
package com.cisco.sensor.eventing.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The filter is read from the URL-encoded POST body.
 */
class SensorRealTimeRequestDispatcherTest {

    private static String filterOf(String body) throws Exception {
        // A dynamic proxy implements the request: getReader returns the body, and every other
        // method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (proxy, method, args) -> "getReader".equals(method.getName())
                        ? new BufferedReader(new StringReader(body)) : null);
        // The dispatcher is built with an empty string and null.
        return new SensorRealTimeRequestDispatcher("", null).getCondition(request);
    }

    @Test
    void bodyWithOnlyTheFilter() throws Exception {
        assertEquals("80", filterOf("filter=80"));
    }

    @Test
    void encodedEqualsSignStaysInTheFilter() throws Exception {
        // %3D decodes to =, so the value is port=80. The next & ends the filter, so pagesize and
        // the trailing & do not leak into it.
        assertEquals("port=80", filterOf("filter=port%3D80&pagesize=10&"));
    }
}
