/*
 * Answers one store-info question over HTTP: a GET that carries the oldest_report_store_date
 * parameter gets the oldest report store date in epoch seconds. The QueryManager that supplies the
 * date is found once through the event system singleton and then cached. A setter can inject a
 * different one. Other GETs get 400 and other methods get 405.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.query.QueryManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreInfoRequestDispatcher extends QueryRequestDispatcher
{
	private static Logger   logger = LoggerFactory.getLogger(StoreInfoRequestDispatcher.class);
	
	/**
	 * Cached after the first lookup; a value injected by setReportQueryManager is used in place of
	 * the lookup.
	 */
	private QueryManager	_reportQueryManager;
	
	public StoreInfoRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	/**
	 * Lazy lookup: a null result is not cached, so the next request tries the event system again.
	 */
	private QueryManager getReportQueryManager() {
		if ( _reportQueryManager == null ) {
			_reportQueryManager = (QueryManager)EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
		}
		return _reportQueryManager;
	}

	public void setReportQueryManager(QueryManager value ) {
		_reportQueryManager = value;
	}
	
	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
        QueryManager qm = getReportQueryManager();
        // Without a QueryManager every request, whatever its method, gets a 404 and the method
        // checks are skipped.
        if ( qm == null ) {
			logger.error("StoreInfoRequestDispatcher: unable to obtain QueryManager");
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, "", "system is in unstable state, no QueryManager object", response);
			return;
        } 
	   
        if (request.getMethod().equalsIgnoreCase("GET")) {
        	String oldestReportStoreDate = request.getParameter("oldest_report_store_date");
			// Only the presence of the parameter matters; its value is never read.
			if ( oldestReportStoreDate != null ) {
				Date oldestDate = qm.getOldestStoreDate();
				HashMap<String, Object> results = new HashMap<String, Object>();
			    // Milliseconds are turned into whole seconds by integer division, so 90500 ms
			    // becomes 90.
			    results.put("oldestReportStoreDate", (oldestDate.getTime() / 1000)); 
				_responseManager.okResponse(target, "has data", results, response);
			} else {
				_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "no data", response);
			}
		} else 
		{
			_responseManager.errorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, target, "Method not allowed", response);
		}
	}


}
