/*
 * Writes HTTP responses for the reporting dispatchers. An error only sets the status code and logs
 * the task id and message; no body is written. Each OK variant first sets a JSON content type and
 * status 200, then prints one line. That line is either JSON built from a RespObject or a
 * ReportsUIResponseObject, or a string the caller supplies. Filter parsing is passed straight to
 * ConstraintHelper.
 */
package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.query.ReportsUIResponseObject;
import com.cisco.smx.reporting.query.RespObject;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the logic of sending response back to the client
 * 
 */
public class EventServerResponseManager
{
	private static Logger logger = LoggerFactory.getLogger(EventServerResponseManager.class);
	
	public EventServerResponseManager()
	{
		
	}
	
	/**
	 * The message only reaches the info log. Clients see just the status code, with an empty body.
	 */
	public void errorResponse(int status, String taskId, String msg,
			HttpServletResponse response) {

		response.setStatus(status);
		logger.info("EventServer errorResponse: Task " + taskId + " Message " + msg);
	}

	/**
	 * The status and content type are set before getWriter is called, because a content type set
	 * after the writer is obtained no longer changes the writer's character encoding.
	 */
	public void okResponse(String taskId, String msg, Object data,
			HttpServletResponse response) throws IOException {

		logger.trace("okResponse - starts, taskId=" +taskId);
		writeOKStatusToResponse(response);
		
		RespObject respObj = new RespObject(taskId, msg, data);
		String jsonStr = respObj.toJson();
		
		logger.trace("okResponse - After generating json string from data, taskId=" +taskId);
		response.getWriter().println(jsonStr);
		
		logger.trace("okResponse - ends, taskId=" +taskId);
	}
	
	public void okResponse(String target, boolean valid, String message, String errorMessage,
			HttpServletResponse response) throws IOException
	{
		writeOKStatusToResponse(response);
		ReportsUIResponseObject responseObj = new ReportsUIResponseObject(target, valid, message, errorMessage);
		response.getWriter().println(responseObj.toJson());
	}

	public void okResponse(String target, boolean valid, String message, Object data,
			HttpServletResponse response) throws IOException 
	{
		writeOKStatusToResponse(response);
		ReportsUIResponseObject responseObj = new ReportsUIResponseObject(target, valid, message, data);
		response.getWriter().println(responseObj.toJson());
	}
	
	/**
	 * The string is printed unchanged under a JSON content type, so the caller must pass text that
	 * is already valid JSON.
	 */
	public void okResponse(String validationResponse,HttpServletResponse response) throws IOException
	{
		writeOKStatusToResponse(response);
		response.getWriter().println(validationResponse);
	}
	
	private void writeOKStatusToResponse(HttpServletResponse response)
	{
		response.setContentType("application/json");
		response.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Delegates to ConstraintHelper with the condition text and the report-query flag, which
	 * chooses how the filter is parsed.
	 */
	public FieldConstraints getFilter(String condition, boolean isReportQuery){
		return ConstraintHelper.getFilter(condition, isReportQuery);
	}
}
