/*
 * Fallback handler: any method on any target gets a 404 whose message carries the unmatched
 * target.
 */
package com.cisco.smx.reporting.dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * The last dispatcher of the event server: it matches every target that no other dispatcher
 * took and answers that there is no such request.
 */
public class MatchAllErrorEngineDispatcher extends QueryRequestDispatcher {

    public MatchAllErrorEngineDispatcher(EventServerResponseManager util) {
        // Passes no query string of its own to QueryRequestDispatcher.
        super(null, util);
    }

    @Override
    public void handleRequest(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // Unlike the other dispatchers it checks no HTTP method, and it passes null where they
        // pass the target.
        _responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, null, "Unknown request " + target, response);
    }
}
