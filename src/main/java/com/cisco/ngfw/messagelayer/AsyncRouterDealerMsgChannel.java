/*
 * Configures a channel for the asynchronous router-dealer pattern with a chosen role, storing the
 * client-facing and worker-facing endpoints as channel properties through the inherited
 * setProperty, which returns -1 for values of 256 characters or more.
 */
package com.cisco.ngfw.messagelayer;

import com.cisco.ngfw.messagelayer.MsgLayer.CHANNEL_PROPERTY;
import com.cisco.ngfw.messagelayer.MsgLayer.PATTERN;
import com.cisco.ngfw.messagelayer.MsgLayer.ROLE;

public class AsyncRouterDealerMsgChannel extends MsgLayerChannel{

	public AsyncRouterDealerMsgChannel(String channelName, ROLE channelRole) {
		super(channelName, PATTERN.ASYNC_ROUTER_DEALER_PATTERN, channelRole);	
	}

	public int setServerEndPoint(String serverEndPoint) {
		return setProperty(CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, 
				serverEndPoint);
	}
	
	public int setWorkerEndPoint(String workerEndPoint) {
		return setProperty(CHANNEL_PROPERTY.ASYNC_DEALER_WORKER_ENDPOINT, 
				workerEndPoint);
	}
}
