package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.messages.ClusteringMessage;

/**
 * Receives failed node responses from the aggregator for the type it is registered under.
 */
public interface ClusteringResponseListener {
	// Called once for each node that sent a failed response.
	public void handleFailedResponseForCluster(int nodeId, ClusteringMessage message);
}
