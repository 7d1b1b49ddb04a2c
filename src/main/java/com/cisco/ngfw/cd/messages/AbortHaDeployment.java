/*
 * Carries an instruction to abort an HA deployment, built from the LINA event that triggered it
 * and named with the fixed ABORT_HA_DEPLOYMENT string. The node id, node state, message name and
 * abort reason are optional extras filled through setters after construction.
 */
package com.cisco.ngfw.cd.messages;

import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;

public class AbortHaDeployment extends LinaEventAction {
    public static final String ABORT_HA_DEPLOYMENT = "ABORT_HA_DEPLOYMENT";
    /**
     * Stays -1 until setNodeId is called.
     */
    private int nodeId = -1;
    private NodeStatus.State nodeState;
    private String msgName;
    private String abortReason;

    public AbortHaDeployment(MessageType originalLinaEvent) {
        setOriginalLinaEvent(originalLinaEvent);
        setName(ABORT_HA_DEPLOYMENT);
    }

    /**
     * Same as the one-argument constructor but also records the reason; with the one-argument form
     * abortReason stays null until setAbortReason is called.
     */
    public AbortHaDeployment(MessageType originalLinaEvent, String abortReason) {
        setOriginalLinaEvent(originalLinaEvent);
        setName(ABORT_HA_DEPLOYMENT);
        setAbortReason(abortReason);
    }
    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public NodeStatus.State getNodeState() {
        return nodeState;
    }

    public void setNodeState(NodeStatus.State nodeState) {
        this.nodeState = nodeState;
    }

    public String getMsgName() {
        return msgName;
    }

    public void setMsgName(String msgName) {
        this.msgName = msgName;
    }

    public String getAbortReason() {
        return abortReason;
    }

    public void setAbortReason(String abortReason) {
        this.abortReason = abortReason;
    }
}
