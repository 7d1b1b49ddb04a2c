package com.cisco.smx.reporting.query;

import com.cisco.smx.reporting.dispatcher.EPSRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.HistoricalRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.MatchAllErrorEngineDispatcher;
import com.cisco.smx.reporting.dispatcher.QueryRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.RealTimeRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.ReportStoreOperationDispatcher;
import com.cisco.smx.reporting.dispatcher.StoreInfoRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.SystemInfoRequestDispatcher;
import com.cisco.smx.reporting.dispatcher.TopNRequestDispatcher;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServerRequestHandler extends AbstractHandler {
	private static Logger logger = LoggerFactory.getLogger(EventServerRequestHandler.class);
        
        protected EventServerResponseManager responseManager = new EventServerResponseManager();
	
	protected ArrayList<QueryRequestDispatcher> _dispatchers;
	
	/**
	 * The catch-all error dispatcher is added last so every specific pattern is tried first.
	 */
	public EventServerRequestHandler() {
		initNonDefaultDispatchers(responseManager);
                
		_dispatchers.add(new MatchAllErrorEngineDispatcher(responseManager));
	}
	
        /**
         * Initialize the non-default dispatchers. These are generic dispatcher and 
         * used for matching particular request patterns that come into this 
         * EventServerRequestHandler.
         */
	protected void initNonDefaultDispatchers(EventServerResponseManager responseManager) {

            //An array list of the generic dispatchers that match particular patterns 
            //of request targets
            _dispatchers = new ArrayList<QueryRequestDispatcher>();
            
            //First add  a TopNRequest Dispatcher that dispatches all requests  
            //that match the target by /topn/<queryId>
            _dispatchers.add(new TopNRequestDispatcher("/topn/", responseManager));
                
            //Add a real time request dispatcher which matches the targets by /rt/<queryId>
            _dispatchers.add(new RealTimeRequestDispatcher("/rt/", responseManager));

            //Add a query request dispatcher which matches the target by /query/<queryId>
            _dispatchers.add(new HistoricalRequestDispatcher("/query/", responseManager));

            // Dispatchers are tried in list order and the first match wins, so a pattern that is a
            // prefix of another must come after it.
            _dispatchers.add(new EPSRequestDispatcher("/eps/", responseManager));

            _dispatchers.add(new SystemInfoRequestDispatcher("/system/", responseManager));

            _dispatchers.add(new StoreInfoRequestDispatcher("/storeinfo/", responseManager));
            
            _dispatchers.add(new ReportStoreOperationDispatcher("/reportstoreop/", responseManager));
	}
	
	/**
	 * Passes the request to the first dispatcher whose pattern matches the target.
	 * This is the method that must be defined when defining anything that extends the
	 * AbstractHandler
	 */
	public void handle(String target,
                Request baseRequest,
                HttpServletRequest request,
                HttpServletResponse response) throws IOException, ServletException {
		
		//Iterate through all the dispatchers to see which dispatcher will handle this request.
		for (QueryRequestDispatcher dispatcher : _dispatchers) {
			//get the matching dispatcher
			if (dispatcher.matches(target)) {
				//strip away the pattern that matched to get only the variable bits
				//out of the target string.
                        
				String strippedTarget = dispatcher.stripTarget(target);
                        
				dispatcher.handle(strippedTarget, 
					baseRequest, request, response);
				// Marks the request handled so Jetty passes it to no later handler; a null
				// baseRequest is tolerated.
				if (baseRequest != null) {
					baseRequest.setHandled(true);
				}
				return;
			}
		}
		
		logger.error("Did not match target");
		
		// An unmatched target normally never gets here, since the last dispatcher is meant to
		// match everything.
		throw new ServletException("Unmatched target");
	}
}
