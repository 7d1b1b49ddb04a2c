/*
 * Callback through which a TunnelMessage is handed to the code that processes it.
 */
package com.cisco.sftunnel.message;

public interface TunnelMessageHandler {
	public void handleMessage(TunnelMessage message);
}
