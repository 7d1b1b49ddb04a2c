/*
 * Runs one incoming request on a worker thread. It asks the factory for a handler matching the
 * request's type, injects the stored model, writer and endpoint, and lets that handler do the
 * work. The three setters must be called before run, since the handler receives whatever these
 * fields hold at that moment.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.LogUtil;
import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.model.RequestModel;

/**
 * <p>
 * This class implements the runnable interface.This class has logic to process
 * any request message we receive from CDX
 * </p>
 *
 */
public class RequestHandler implements Runnable {

	RequestModel requestModel;
	ResponseWriter responseWriter;
	WebsocketClientEndpoint clientEndPoint;
	RequestHandlerFactory reqFactory = new RequestHandlerFactory();

	public void setRequestModel(RequestModel reqModel) {
		this.requestModel = reqModel;
	}

	public void setResponseWriter(ResponseWriter responseWriter) {
		this.responseWriter = responseWriter;
	}
	
	public void setClientEndPoint(WebsocketClientEndpoint clientEndPoint) {
		this.clientEndPoint = clientEndPoint;
	}

	@Override
	public void run() {
		RequerstHandlerType reqHandler = reqFactory.getRunnableRequestHandlerBasedOnType(requestModel);
		if (reqHandler != null) {
			reqHandler.setReqModel(requestModel);
			reqHandler.setResponseWriter(responseWriter);
			reqHandler.setClientEndPoint(clientEndPoint);
			reqHandler.processRequest();
		} else {
			// A request whose type the factory does not map produces only this log entry, and no
			// response is written.
			LogUtil.error(RequestHandler.class, "Could not identify the type of request to process. Skipping.");
		}
	}
}
