package com.cisco.sensor.reporting.query;

import com.cisco.smx.eventing.event.fields.cache.FieldCacheAPIHelper;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.QueryRequestDispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * request dispatcher handling administrative requests such as field caches
 * updating.
 */
public class EventAdminRequestDispatcher extends QueryRequestDispatcher {
	private static Logger logger = LoggerFactory.getLogger(EventAdminRequestDispatcher.class);

	// request target list
	public static final String TARGET_REMOVE_SESSION = "removeSession.json";
	public static final String TARGET_UPDATE_FIELD_CACHE = "updateFieldCache.json";

	// argument names
	public final static String PARAM_SESSION_ID = "sessionId";
	public final static String PARAM_CACHE_NAMES = "cacheNames";

	public final static String VALID = "valid";
	public final static String ERROR = "error";

	// error messages
	public final static String MSG_NO_SESSION_ID_ERROR = "Session ID is not provided";
	public final static String MSG_NO_AUTH_ERROR = "Authentication is not enforced";
	public final static String MSG_SESSION_REMOVED = "Session removed successfully";
	public final static String MSG_FIELD_MAP_UPDATED = "Field caches updating is started successfully";
	public final static String MSG_FIELD_MAP_UPDATE_ERROR = "Failed to update field caches";
	public final static String MSG_UNKNOWN_TARGET_ERROR = "Target is not supported";

	/**
	 * Creates an instance of EventAdminRequestDispatcher.
	 * 
	 * @param queryString
	 *            real-time query string.
	 * @param util
	 *            the response manager.
	 */
	public EventAdminRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	/**
	 * Handle the incoming request.
	 * 
	 * @param target
	 *            target of the request.
	 * @param request
	 *            the request.
	 * @param response
	 *            the response object to send the response.
	 */
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// Only the field cache target is handled; the remove session constant has no branch here,
		// so it gets the unknown target reply.
		if (TARGET_UPDATE_FIELD_CACHE.equals(target)) {
			handleUpdateFieldMap(target, request, response);
		} else {
			logger.info(this.getClass().getName(), "Un-supported target: " + target, null);
			// Unknown targets still get an ok response, carrying an error flag and message in the
			// body.
			_responseManager.okResponse(target, false, ERROR, MSG_UNKNOWN_TARGET_ERROR, response);
		}
	}

	/**
	 * handle update field caches request.
	 * 
	 * @param target
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void handleUpdateFieldMap(String target, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// get the cacheNames parameter
		String cacheNames = request.getParameter(PARAM_CACHE_NAMES);
		logger.info(this.getClass().getName(), "updateFieldCache called - target=" + target + ", cacheNames="
				+ cacheNames);
		// A missing parameter passes null through to the cache helper rather than an empty array.
		String[] cacheNameArray = (cacheNames == null) ? null : cacheNames.split(",");

		// load/update caches
		boolean result = true;
		String message = VALID;
		String errorMessage = MSG_FIELD_MAP_UPDATED;
		// This only catches failures in starting the thread; errors in the cache update itself are
		// logged there and the reply still reports success.
		try {
			updateAllFieldCaches(cacheNameArray);
		} catch (Exception e) {
			logger.error(this.getClass().getName(), "Field cache update failed", e);
			result = false;
			message = ERROR;
			errorMessage = MSG_FIELD_MAP_UPDATE_ERROR;
		}

		_responseManager.okResponse(target, result, message, errorMessage, response);
	}

	/**
	 * Call FieldCacheAPIHelper.updateAllCaches to load or update all field
	 * caches in a separate thread.
	 */
	public static void updateAllFieldCaches(final String[] cacheNameArray) {
		// run update in a separate thread
		final String[] names = cacheNameArray;
		// The update runs in the background, so the request returns before the caches finish
		// loading.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FieldCacheAPIHelper.getInstance().updateAllCaches(names);
				} catch (FieldCacheAPIHelper.LoadDataException e) {
					logger.error(EventAdminRequestDispatcher.class.getName(), "Field cache update failed", e);
				}
			}
		});

		t.start();
	}
}
