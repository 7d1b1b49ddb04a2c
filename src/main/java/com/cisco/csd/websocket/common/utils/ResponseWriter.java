/*
 * Sends outgoing text through a WebsocketClientEndpoint kept in a settable field. When no endpoint
 * is set, sendResponse prints the text to standard output and logs it, and uploadFile does
 * nothing.
 */
package com.cisco.csd.websocket.common.utils;

import com.cisco.csd.websocket.client.WebsocketClientEndpoint;

public class ResponseWriter {
	private WebsocketClientEndpoint clientEndPoint;

	public WebsocketClientEndpoint getClientEndPoint() {
		return clientEndPoint;
	}
	
	public void uploadFile(String responseJson) throws Exception {
		if(clientEndPoint != null) {
			// Locking this writer lets only one chunked upload run at a time, so chunks from
			// different files are not interleaved.
			synchronized(this) {
			clientEndPoint.sendFileInChunks(responseJson);	
			}
		}
	}

	public void setClientEndPoint(WebsocketClientEndpoint clientEndPoint) {
		this.clientEndPoint = clientEndPoint;
	}

	public void sendResponse(String string) {
		LogUtil.info(ResponseWriter.class,"Sending response :"+string);
		if(clientEndPoint == null) {
			System.out.println("The outcome of response is :"+string);
			LogUtil.info(ResponseWriter.class,"Sending response :"+string);
			return;
		}
		LogUtil.info(ResponseWriter.class,"Sending response :"+string);
		clientEndPoint.sendMessage(string);
	}
}
