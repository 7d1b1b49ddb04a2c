/*
 * Reads the event system singleton on each GET and answers with a map of four entries; any other
 * method gets 405.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * GET /system/ answers the event system's name, display name, components and their progress
 * indicators.
 */
public class SystemInfoRequestDispatcher extends QueryRequestDispatcher {

	public SystemInfoRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (!request.getMethod().equalsIgnoreCase("GET")) {
			_responseManager.errorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, target, "Method not allowed", response);
			return;
		}
		// Read per request, so the answer reflects the system's current state.
		EvEventSystem system = EvEventSystem.getInstance();
		HashMap<String, Object> results = new HashMap<String, Object>();
		results.put("name", system.getEvSysName());
		results.put("displayName", system.getEventServerDisplayName());
		// Only the component keys are sent, not the component objects.
		results.put("components", system.getComponents().keySet());
		results.put("progress", system.getProgressIndicators());
		_responseManager.okResponse(target, "has data", results, response);
	}
}
