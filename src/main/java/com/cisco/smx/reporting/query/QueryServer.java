/*
 * Starts an embedded Jetty HTTP server from its constructor. The server has one connector on the
 * given host and port, plus a handler list with an optional static-file handler placed ahead of
 * the optional request handler. Startup errors end the process.
 */
package com.cisco.smx.reporting.query;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryServer {
		
	private static Logger logger = LoggerFactory.getLogger(QueryServer.class);
	
	/**
	 * The defaults are loopback only, 20 worker threads, an accept queue of 200, an
	 * EventServerRequestHandler, and no static files.
	 */
	public QueryServer(int httpPort) {
		this("127.0.0.1", httpPort, 20, 200, new EventServerRequestHandler(), null);
	}
	
	public QueryServer(String host, int httpPort, int threadPoolSize, int acceptQueueSize, 
			AbstractHandler requestHandler, String resourceBaseDir) {
		Server server = new Server();
		
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost(host);
		connector.setPort(httpPort);
		connector.setThreadPool(new QueuedThreadPool(threadPoolSize));
		connector.setName("events");
		connector.setAcceptQueueSize(acceptQueueSize);
		
		List<Handler> handlerL = new ArrayList<Handler>(2);
		// Jetty's HandlerList gives a request to each handler in turn until one marks it handled.
		// As a result, files found under the base directory are served before the request handler
		// sees the request.
		if ((resourceBaseDir != null) && (resourceBaseDir.length() > 0)) {
			ResourceHandler resourceHandler = new ResourceHandler();
			resourceHandler.setDirectoriesListed(true);
			resourceHandler.setWelcomeFiles(new String[]{"index.html"});
			resourceHandler.setResourceBase(resourceBaseDir);
			handlerL.add(resourceHandler);
		}
		
		if (requestHandler != null) {
			handlerL.add(requestHandler);
		}
		
		// With neither a resource directory nor a request handler there is nothing to serve, so
		// construction fails before any server is started.
		if (handlerL.size() <= 0) {
			throw new IllegalArgumentException("No request handler is specified!");
		}
		
		try {
			server.setConnectors(new Connector[]{connector});

			HandlerList handlers = new HandlerList();
			handlers.setHandlers(handlerL.toArray(new Handler[handlerL.size()]));
			server.setHandler(handlers);
			
			server.start();
		} catch (Exception e) {
			logger.error(e.getMessage());
			// A failure to configure or start the server is logged and then terminates the JVM, so
			// callers never get an exception back.
			System.exit(1);
		}
	}
}
