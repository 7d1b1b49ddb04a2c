/*
 * Serves events-per-second data over HTTP. It takes the EvEventSystem singleton, gets the event
 * query manager component from it and then that manager's Store. If any of these is null, it
 * answers 404 through the shared response manager. For a GET it reads four request parameters,
 * calls getEPS on the store and turns the returned rows into one text block of comma-separated
 * lines. It returns that block and the row count as a JSON OK response. Other HTTP methods get
 * 405.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.reporting.query.EventQueryManager;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EPSRequestDispatcher extends QueryRequestDispatcher
{

	private static Logger logger = LoggerFactory.getLogger(EPSRequestDispatcher.class);
	public EPSRequestDispatcher(String queryString, EventServerResponseManager util) 
	{
		super(queryString, util);
	}

	public void handleRequest(String target, Request baseRequest, HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException
	{
		 // get EvEventSystem 
        EvEventSystem system = EvEventSystem.getInstance();
    
        if (system != null)
        {
            // get query manager
            EventQueryManager qm = (EventQueryManager) system.getComponent(EvSystemComponent.EVENT_QUERY_MANAGER);
            
            if (qm != null)
            {
            	Store store = qm.getStore();
            	if (store != null) 
            	{
                    if (request.getMethod().equalsIgnoreCase("GET")) 
                    {
                    	// These defaults never reach getEPS: either all four parameters parse and
                    	// replace them, or the catch below returns first.
                    	long startTime = 0;
                    	long endTime = 0;
                    	int interval = 10000;
                    	boolean backward = false;
                    	try
                    	{
                    		// Long.parseLong and Integer.parseInt throw on a missing (null) or
                    		// non-numeric value, so any bad startTime, endTime or interval ends in
                    		// a 400 response.
                    		startTime = Long.parseLong(request.getParameter("startTime"));
                    		endTime = Long.parseLong(request.getParameter("endTime"));
                    		interval = Integer.parseInt(request.getParameter("interval"));
                    		// A missing "backward" parameter makes this call throw
                    		// NullPointerException, which is caught as a bad request, so the
                    		// parameter is required. Any value other than "true" (in any case)
                    		// leaves backward false.
                    		if (request.getParameter("backward").equalsIgnoreCase("true"))
                    			backward = true;
                    	}
                    	catch (Exception e)
                    	{
                    		_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "wrong parameters for EPS query", response);
                    		return;
                    	}

                    	
                    	// A null result is treated as "no data" and answered with 400 rather than
                    	// an empty record list.
                    	long[][] records = store.getEPS(startTime, endTime, interval, backward);
                    	if (records != null)
                    	{
                    		HashMap<String, Object> results = new HashMap<String, Object>();
                    		StringBuilder sb = new StringBuilder();
                    		// Only the first three values of each row are written, so every row
                    		// must have at least three elements. For example, the row {1000, 5, 7}
                    		// becomes the line "1000,5,7".
                    		for (long[] item : records)
                    		{
                    			sb.append(item[0]);
                    			sb.append(",");
                    			sb.append(item[1]);
                    			sb.append(",");
                    			sb.append(item[2]);
                    			sb.append("\n");
                    		}
                    		results.put("records", sb.toString());
                    		// The total is the number of rows, which equals the number of
                    		// newline-terminated lines in "records".
                    		results.put("total", records.length);
                    		// The request target is passed in as the task id, so it shows up in
                    		// the response object and in the trace logs.
                    		_responseManager.okResponse(target, "has data", results, response);
                    	}
                    	else
                    	{
                    		_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "no data", response);
                    	}
            		}
                    else
                    {
                    	_responseManager.errorResponse(HttpServletResponse.SC_METHOD_NOT_ALLOWED, target, "Method not allowed", response);
                    }
            	}
            	else
            	{
            		logger.error("EPSQueryDispatcher: unable to obtain Store");
            		_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, "", "system is in unstable state, no Store object", response);
            	}
            }
            else
            {
            	logger.error("EPSQueryDispatcher: unable to obtain QueryManager");
            	_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, "", "system is in unstable state, no QueryManager object", response);
            }
        }
        else
        {
        	logger.error("EPSQueryDispatcher: unable to obtain EvEventSystem");
        	_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, "", "system is in unstable state, no System object", response);
        }
	}

}
