/*
 * Builds an empty-payload guaranteed message of type RESET with session 0 and index 0.
 */
package com.cisco.sftunnel.message;

public class ResetMessage extends TunnelMessage {
	public ResetMessage(short serviceId) {
		super(serviceId, new TunnelData(""), 0, (short)0);
		this.getGuaranteedHeader().setType(GuaranteedHeader.RESET);
	}
}
