/*
 * Runs NgfwAccessTokenAuthFilter once with a refusing authentication manager and a hand-built
 * proxy request and response, then checks the status and body it writes. The private collaborators
 * are set by reflection through inject, and the filter chain throws if it is ever reached.
 */
package com.cisco.ngfw.onbox.rest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.MalformedJwtException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.AuthenticationManager;

class NgfwAccessTokenAuthFilterTest {

    /**
     * Looks the field up on NgfwAccessTokenAuthFilter only, so it must be declared there and not
     * in a superclass.
     */
    private static void inject(Object target, String name, Object value) throws Exception {
        Field field = NgfwAccessTokenAuthFilter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * A token that the token provider refuses (here a malformed one) is answered 401 with the
     * reason, and the request goes no further.
     */
    @Test
    void refusedTokenIsAnswered401() throws Exception {
        NgfwAccessTokenAuthFilter filter = new NgfwAccessTokenAuthFilter();
        // Every authentication attempt throws with a malformed-token exception as cause, and that
        // cause's message bad token is expected in the body.
        AuthenticationManager refusing = authentication -> {
            throw new TokenAuthDeniedException("JWT token exception", new MalformedJwtException("bad token"));
        };
        inject(filter, "authenticationManager", refusing);
        inject(filter, "ngfwAccessDeniedHandler", new NgfwAccessDeniedHandler());

        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) ? "Bearer tampered" : null);
        AtomicInteger status = new AtomicInteger();
        StringWriter body = new StringWriter();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    // Only setStatus is recorded, so a status sent any other way, such as through
                    // sendError, would leave 0.
                    if ("setStatus".equals(method.getName())) {
                        status.set((Integer) args[0]);
                    }
                    // Each getWriter call gives a new PrintWriter over the same StringWriter, so
                    // everything written collects in body.
                    return "getWriter".equals(method.getName()) ? new PrintWriter(body) : null;
                });

        filter.doFilter(request, response, (req, res) -> {
            throw new AssertionError("a refused token went on down the chain");
        });
        assertEquals(401, status.get());
        assertTrue(body.toString().contains("Access token is malformed or corrupted: bad token"), body.toString());
    }
}
