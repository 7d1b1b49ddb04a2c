/*
 * Serves top-N reads. After the GET check it fetches the report engine manager from the event
 * system and checks a nonempty report name against the manager's engines. It then returns
 * getTopN's map from string keys to lists of string maps.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.ReportEngineManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET /topn/<report name> answers the current top-N records of that report engine; an empty
 * name answers those of every report.
 */
public class TopNRequestDispatcher extends QueryRequestDispatcher {

	/**
	 * Used only to log a missing manager.
	 */
	private static Logger logger = LoggerFactory.getLogger(TopNRequestDispatcher.class);

	public TopNRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		if (!request.getMethod().equalsIgnoreCase("GET")) {
			_responseManager.errorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, target, "Method not allowed", response);
			return;
		}
		// Looked up per request, so a manager registered after startup is still found.
		ReportEngineManager rem = (ReportEngineManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
		if (rem == null) {
			logger.error("TopNRequestDispatcher: unable to obtain ReportEngineManager");
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "no ReportEngineManager object", response);
			return;
		}
		// A null target is treated like an empty one.
		String reportName = target == null ? "" : target.trim();
		// Only a nonempty name is checked; for example, "dns" with no such engine gives 404
		// "Invalid report name" before getTopN runs.
		if (reportName.length() > 0 && rem.getTopNReportEngine(reportName) == null) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Invalid report name", response);
			return;
		}
		HashMap<String, ArrayList<HashMap<String, String>>> results = rem.getTopN(reportName);
		_responseManager.okResponse(target, "has data", results, response);
	}
}
