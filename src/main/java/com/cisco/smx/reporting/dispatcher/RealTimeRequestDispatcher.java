/*
 * Serves the real-time event feed over HTTP, keyed by the HTTP method and a numeric task ID taken
 * from the target. POST, or the target "all", builds a filter and asks the RealTimeManager to
 * create a reader, then returns its new ID. GET with an ID drains events from that reader. DELETE
 * with an ID purges the reader. Every failure becomes a 404 error response.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeRequestDispatcher extends QueryRequestDispatcher {

	private static Logger   logger = LoggerFactory.getLogger(RealTimeRequestDispatcher.class);

	
    public RealTimeRequestDispatcher(String queryString, EventServerResponseManager util) {
    	super(queryString, util);
    }
    

    /**
     * Raised for a missing, negative or unknown task ID. The handler's catch turns it into a 404
     * that carries the trimmed target.
     */
    public class InvalidTaskID extends Exception {
    	public InvalidTaskID(String val){
    		super(val);
    	}
    }

	@Override
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		logger.trace("handleRequest - starts");
		try {
			EvEventSystem system = EvEventSystem.getInstance(); 
			if ( system == null ) {
				logger.error("RealTimeRequestDispatcher: unable to obtain EvEventSystem");
			}
			RealTimeManager manager = (RealTimeManager)system.getComponent(EvSystemComponent.REAL_TIME_MANAGER);
			if ( manager == null ) {
				logger.error("RealTimeRequestDispatcher: unable to obtain RealTimeManager");
			}
			// Stays -1 when the target is null, blank or not an integer. A NumberFormatException
			// is swallowed, so "abc" and "" both leave -1, which the GET and DELETE branches
			// reject.
			int taskID = -1;
			try {
				if ( target != null ) {
					target = target.trim();
					if ( target.length() > 0 ) 
						taskID = Integer.parseInt(target);
				}
			} catch (NumberFormatException e) {			
			}

			// GET on "all" does not land here. It falls to the next branch and creates a reader,
			// just as POST does.
			if (request.getMethod().equalsIgnoreCase("GET") && !"all".equalsIgnoreCase(target)) 
			{
				if ( taskID < 0 ) 
					// invalid task ID
					throw new InvalidTaskID(target);
				List<HashMap<String, String>> convertedRecordList = new ArrayList<HashMap<String, String>>();
				SharedBufferRealTimeReader reader = manager.getReader(taskID);
				if ( reader != null ) {
					// An absent or non-numeric pagesize, for example "ten", leaves pageSize null,
					// and the reader then returns every record up to its current index.
					Integer pageSize = null;
					try { pageSize = Integer.parseInt(request.getParameter("pagesize")); }  catch (Exception e) { pageSize = null; }
					String sPeek = request.getParameter("peek");
					logger.trace("Realtime dispatcher peek: " + sPeek + ", pagesize: " + pageSize);
					boolean peek = false;
					// Only "1" or "true" in any case turns peek on; any other value, or no value,
					// reads normally.
					if ( sPeek != null && (sPeek.equals("1") || sPeek.equalsIgnoreCase("true"))) {
						peek = true;
					}
					SharedBufferRealTimeReader.RealTimeEventData eventData = null;
					if ( pageSize != null ) {
						// page size indicates maximum number of records
						eventData = reader.retrieveEvents(pageSize.intValue(), peek);
					} else {
						// all records up to current index 
						eventData = reader.retrieveEvents(peek);
					}
					logger.trace("Number of events retrieved: " + eventData.events.size());
					// report the most recent events first
					for(int i =eventData.events.size() -1 ; i >= 0 ; i-- ) {
						Event event = eventData.events.get(i);
						HashMap<String, String> record = event.asDisplayableRec();
						convertedRecordList.add(record);
					}
					// The reply carries the reader's EPS figures and timestamp beside the reversed
					// records; "total" is the number of records actually sent.
					HashMap<String, Object> results = new HashMap<String, Object>();
					results.put("epsTotal", eventData.totalEPS);
					results.put("epsHigh", eventData.hightEPS);
					results.put("timestamp", eventData.timestamp);
					results.put("records", convertedRecordList);
					results.put("total", convertedRecordList.size());
					logger.debug("RealTimeRequestHandler: received request for records sending: " + convertedRecordList.size() );
					_responseManager.okResponse(target, "has data", results, response);
					logger.trace("handleRequest - After sending OK response");
				} else {
					throw new InvalidTaskID(target);
				}
			} else if ( request.getMethod().equalsIgnoreCase("POST") || "all".equalsIgnoreCase(target)) 
			{
				// For the target "all", the condition sent with the request is ignored. The
				// ALL_EVENT_CONDITION system property is used instead, and if it is unset the
				// generic Exception ends in the 404 "ERROR processing real time." reply.
				String condition = getCondition(request);
				if("all".equalsIgnoreCase(target)){
					logger.info("Hard code condition string");
					String conditionKey = "ALL_EVENT_CONDITION";
					condition =System.getProperty(conditionKey);
					if(condition==null){
						
						throw new Exception(conditionKey+" not available.");
					}
				}
				// A null filter from the response manager is reported as 400 Bad Request, the only
				// non-404 error this handler sends.
				FieldConstraints filterList = _responseManager.getFilter(condition,false);
				if ( filterList != null ) {
					
					Integer defaultPageRequestSize = null;
					try { defaultPageRequestSize = Integer.parseInt(getPageSize(request)); }  catch (Exception e) { defaultPageRequestSize = null; }
					Integer queueSize = null;
					try { queueSize = Integer.parseInt(getQueueSize(request)); }  catch (Exception e) { queueSize = null; }
					// When queuesize is absent or not a number it takes the page size, so
					// pagesize=50 with no queuesize gives a queue size of 50; both may stay null.
					if ( queueSize == null ) {
						queueSize = defaultPageRequestSize;
					}
					
					boolean includeSavedEvents = false;
					String includeSavedEventsParam = request.getParameter("includeSavedEvents");
					if(includeSavedEventsParam!=null){
						// Boolean.parseBoolean is true only for "true" in any case, so "1" or
						// "yes" leave saved events out.
						includeSavedEvents = Boolean.parseBoolean(includeSavedEventsParam);
					}
					
					int id = manager.createRealTime(filterList, defaultPageRequestSize, queueSize, includeSavedEvents);
					logger.debug("RealTimeRequestHandler: created real time reader: " + id);
					// The new reader's ID goes back as the target, and the client passes it later
					// in GET and DELETE targets.
					_responseManager.okResponse(new Integer(id).toString(), "task created", null, response);
				} else {
					_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "wrong parameter", response);
				}
			} else if ( request.getMethod().equalsIgnoreCase("DELETE")) 
			{
				if ( taskID < 0 ) 
					// invalid task ID
					throw new InvalidTaskID(target);
				// A false result from purgeReader means no reader had that ID, and it is reported
				// like an invalid ID.
				if ( manager.purgeReader(taskID) ) {
					logger.debug("RealTimeRequestHandler: purged real time reader: " + taskID);
					_responseManager.okResponse(target, "task has been deleted", null, response);
				} else {
					throw new InvalidTaskID(target);
				}
			}
		} catch (InvalidTaskID ex) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Invalid task ID", response);
		} catch (RealTimeManager.UnableToAllocateReader ex) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Unable to allocate RealtimeReader", response);
		} catch (Exception ex) {
			logger.error("Exception:" + ex.getMessage());
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "ERROR processing real time.", response);
		}
	}
	
	/**
	 * Hook methods that subclasses can override to take the condition, page size and queue size
	 * from somewhere other than the plain request parameters.
	 */
	protected String getCondition(HttpServletRequest request ) throws IOException {
		return request.getParameter("condition");
	}
	protected String getPageSize(HttpServletRequest request){
		return request.getParameter("pagesize");
	}
	protected String getQueueSize(HttpServletRequest request){
		return request.getParameter("queuesize");
	}

	

}
