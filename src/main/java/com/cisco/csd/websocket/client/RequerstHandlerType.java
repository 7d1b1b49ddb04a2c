/*
 * Contract for request handlers: callers inject the endpoint, response writer and request model
 * through the setters, then call processRequest.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.ResponseWriter;
import com.cisco.csd.websocket.model.RequestModel;

public interface RequerstHandlerType {
	public void setClientEndPoint(WebsocketClientEndpoint clientEndPoint);

	public void setResponseWriter(ResponseWriter responseWriter);

	public void setReqModel(RequestModel reqModel);

	public void processRequest();
}
