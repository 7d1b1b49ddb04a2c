package com.cisco.sensor.reporting.query;

import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.MatchAllErrorEngineDispatcher;
import com.cisco.smx.reporting.query.EventServerRequestHandler;
import com.cisco.smx.ui.report.ReportDataProvider;
import com.cisco.smx.ui.report.ReportingRequestHandler;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * All requests coming from browser come to this class and are dispatched to the
 * corresponding Dispatchers
 * 
 */
@Component
public class SensorQueryServerRequestHandler extends EventServerRequestHandler
{
	@Autowired
	ApplicationContext applicationContext;

	/** the target starting string used by auth filter to check auth */
	public static final String AUTH_ENABLED_TARGET_PREFIX = "/eventing/";

	// request target url string used by the auth filter to allow bypass
	// authentication
	public static final String AUTH_BYPASS_TARGET_PREFIX = "/eventadmin/";

	/** Error message string key */
	public final static String ERROR = "error";

	// initialization
	@PostConstruct
	protected void init()
	{
		// Specific dispatchers are added first so the catch-all added next only receives targets
		// none of them matched.
		initNonDefaultDispatchers(responseManager);

		// catch-all dispatcher for unmatched targets
		_dispatchers.add(new MatchAllErrorEngineDispatcher(responseManager));
	}

	// override the initNonDefaultDispatchers() to add the reports UI and
	// event admin dispatchers
	@Override
	protected void initNonDefaultDispatchers(EventServerResponseManager responseManager)
	{
		super.initNonDefaultDispatchers(responseManager);

    // The reports dispatcher gets one request handler shared by all its requests.
    _dispatchers.add(new ReportsUIDispatcher("/api/", responseManager, new ReportingRequestHandler(
          new ReportDataProvider(), applicationContext)));

		// add Event Admin Dispatcher
		_dispatchers.add(new EventAdminRequestDispatcher("/eventadmin/",
																											 responseManager));
	}

	// override the handle() to strip the target prefix before dispatching
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request,
										 HttpServletResponse response) throws IOException, ServletException
	{
		// Strips the prefix length minus one, keeping the slash: with "/eventing/" (10 chars),
		// "/eventing/api/x" becomes "/api/x". Targets shorter than 9 characters throw
		// StringIndexOutOfBoundsException.
		super.handle(target.substring(AUTH_ENABLED_TARGET_PREFIX.length() - 1),
								 baseRequest, request, response);
	}

}
