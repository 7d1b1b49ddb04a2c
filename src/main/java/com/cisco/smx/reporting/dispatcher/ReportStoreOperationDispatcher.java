/*
 * Checks, in order, the HTTP method, the presence of the report engine manager and the operation
 * name, answering 405, 404 or 404 at the first failure. A known operation then runs on the manager
 * and gets an OK answer with "done".
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.ReportEngineManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

/**
 * POST /reportstoreop/<operation> runs an operation of the report engine manager on its stores:
 * rotate (parameter "ts"), rollup (parameters "from" and "ts"), clear, or stopautorotate.
 */
public class ReportStoreOperationDispatcher extends QueryRequestDispatcher {

	public ReportStoreOperationDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (!request.getMethod().equalsIgnoreCase("POST")) {
			_responseManager.errorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, target, "Method not allowed", response);
			return;
		}
		ReportEngineManager rem = (ReportEngineManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
		if (rem == null) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "no ReportEngineManager object", response);
			return;
		}
		// Trimmed and compared ignoring case, so " Rotate " selects rotate; a null target becomes
		// empty and falls through to "Unknown operation".
		String operation = target == null ? "" : target.trim();
		try {
			if (operation.equalsIgnoreCase("rotate")) {
				rem.rotateStore(Long.parseLong(request.getParameter("ts")));
			} else if (operation.equalsIgnoreCase("rollup")) {
				rem.rollup(Integer.parseInt(request.getParameter("from")), Long.parseLong(request.getParameter("ts")));
			} else if (operation.equalsIgnoreCase("clear")) {
				rem.clearStore();
			} else if (operation.equalsIgnoreCase("stopautorotate")) {
				rem.stopAutoRotate();
			} else {
				_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Unknown operation", response);
				return;
			}
		} catch (NumberFormatException e) {
			// Also covers a missing parameter, since parseLong and parseInt throw
			// NumberFormatException on null; for example, rotate without ts answers 400.
			_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, target, "wrong parameter", response);
			return;
		}
		// Reached only after the operation has returned; any other exception from the manager
		// propagates without a response here.
		_responseManager.okResponse(target, "done", null, response);
	}
}
