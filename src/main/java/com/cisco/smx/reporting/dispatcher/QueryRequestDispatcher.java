/*
 * Base class for request handlers that each serve one target prefix. matches decides whether a
 * target belongs to this handler, stripTarget cuts the prefix off, and handle passes the request
 * to the subclass's handleRequest. The response manager is shared with subclasses so they can
 * write replies.
 */
package com.cisco.smx.reporting.dispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryRequestDispatcher {
	protected EventServerResponseManager  _responseManager;
	private String  _queryString = null; 
	private static Logger   logger = LoggerFactory.getLogger(QueryRequestDispatcher.class);

	public QueryRequestDispatcher(String queryString, EventServerResponseManager util) {
		_responseManager = util;
		_queryString = queryString;
	}

	/**
	 * Entry point for callers; only RuntimeException is caught here, while IOException and
	 * ServletException pass straight up.
	 */
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// runtime exceptions are logged before being rethrown
		try {
			handleRequest(target, baseRequest, request, response);
		} catch (RuntimeException re){
			logger.error(re.getMessage());
			throw re;
		}
	}

	abstract public void handleRequest(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException ;
	
	/**
	 * Plain prefix test: with prefix "/rt/", "/rt/5" matches and "/x/5" does not. A null prefix
	 * marks the default handler and matches every target, even a null one.
	 */
	public boolean matches(String target) {
		if ( _queryString == null )
			return true; // no query string means this is default path
		if (target == null)
			return false;
		if (target.startsWith(_queryString))
			return true;
		else
			return false;
	}

	/**
	 * Removes the prefix by its length alone and does not check that the target really starts with
	 * it. A target no longer than the prefix is returned unchanged, so "/rt/" stays "/rt/" instead
	 * of becoming empty.
	 */
	public String stripTarget(String target) {
		if (target == null || _queryString == null)
			return null;
		if ( target.length() > _queryString.length() ) {
			target = target.substring(_queryString.length());
		}
		
		return target;
	}
}
