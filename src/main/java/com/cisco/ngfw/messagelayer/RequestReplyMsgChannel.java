/*
 * Request-reply channel fixed to REQUEST_REPLY_PATTERN; setServerEndPoint stores the server
 * address through setProperty and returns its status code.
 */
package com.cisco.ngfw.messagelayer;

public class RequestReplyMsgChannel extends MsgLayerChannel {

	public RequestReplyMsgChannel(String channelName, MsgLayer.ROLE role) {
		super (channelName, MsgLayer.PATTERN.REQUEST_REPLY_PATTERN, role);
	}

	int setServerEndPoint (String serverEndPoint) {
		return setProperty (MsgLayer.CHANNEL_PROPERTY.REQ_REP_SERVER_ENDPOINT,
				serverEndPoint);
	}
}
