/*
 * Builds an acknowledgement: an empty-payload guaranteed message whose inner header type is
 * switched from MESSAGE to ACK.
 */
package com.cisco.sftunnel.message;

public class AckMessage extends TunnelMessage {
	public AckMessage(short serviceId, int sessionId, short sequence) {
		super(serviceId, new TunnelData(""), sessionId, sequence);
		this.getGuaranteedHeader().setType(GuaranteedHeader.ACK);
	}

	public AckMessage(TunnelMessage msg) {
		// Copies the service id, session id and index from the message being acknowledged, so the
		// ack names that exact message.
		this(msg.getHeader().getServiceId(), msg.getGuaranteedHeader().getSessionId(), msg.getGuaranteedHeader().getIndex());
	}
}
