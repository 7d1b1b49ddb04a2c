/*
 * Shared enums and limits that a channel is built from: pattern, role and settable properties.
 * MsgLayerChannel rejects subjects or property values of 256 characters or more by returning -1.
 */
package com.cisco.ngfw.messagelayer;

public class MsgLayer {

	public enum PATTERN {
		REQUEST_REPLY_PATTERN, 
		PUBLISH_SUBSCRIBE_PATTERN,
		ASYNC_ROUTER_DEALER_PATTERN
	}

	public static final int SUBJECT_BUFFER_SIZE = 256;
	public static final int PROPERTY_BUFFER_SIZE = 256;

	/* Message Layer uses the following roles for communication */
	public enum ROLE {
		REQ_CLIENT, REP_SERVER, PUBLISHER, SUBSCRIBER, ASYNC_DEALER_CLIENT,
		ASYNC_DEALER_WORKER
	}

	public enum CHANNEL_PROPERTY {
		REQ_REP_SERVER_ENDPOINT, PUB_SUB_PUBLISHER_ENDPOINT, 
		PUB_SUB_SUBSCRIBE_FILTER, PUB_SUB_UNSUBSCRIBE_FILTER,
		ASYNC_DEALER_CLIENT_ENDPOINT, ASYNC_DEALER_WORKER_ENDPOINT,
		READ_FIRST_PART_ONLY
	}
}
