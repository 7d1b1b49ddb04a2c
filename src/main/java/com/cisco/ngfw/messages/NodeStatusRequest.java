/*
 * Holds a node id and a cluster state for a status request. Its State enum repeats the constants
 * of NodeStatus.State but is a separate type, so values pass between the two only by name, for
 * example State.valueOf(other.name()).
 */
package com.cisco.ngfw.messages;

import org.apache.log4j.Logger;

/**
 * Requests that this node return its status again
 */
public class NodeStatusRequest extends MessageType {
	private static final Logger logger = Logger.getLogger(NodeStatusRequest.class);
	private int nodeId;
	private State state;

    public static final String NODE_STATUS_REQUEST = "Node-Status-Request";

	public static final String NODE_ID = "nodeId";
	public static final String NAME = "name";
	public static final String STATE = "state";
	public static final String NODE_SERIAL_NUMBER = "nodeSerialNumber";

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * Name-based conversion from NodeStatus.State works only while both enums list the same
	 * constant names.
	 */
	public enum State {
		CLUSTER_STATE_MASTER,
		CLUSTER_STATE_DISABLED,
		CLUSTER_STATE_SLAVE,
		CLUSTER_STATE_SLAVE_APPSYNC,
		CLUSTER_STATE_SLAVE_CONFIG,
		CLUSTER_STATE_SLAVE_FAILED,
		CLUSTER_STATE_GENERAL_FAILURE;
	}
}
