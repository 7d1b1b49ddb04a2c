/*
 * Builds an empty-payload guaranteed message of type SESSION for the given session id, with index
 * 0.
 */
package com.cisco.sftunnel.message;

public class SessionMessage extends TunnelMessage {
	public SessionMessage(short serviceId, int sessionId) {
		super(serviceId, new TunnelData(""), sessionId, (short)0);
		this.gHeader.setType(GuaranteedHeader.SESSION);
	}
}
