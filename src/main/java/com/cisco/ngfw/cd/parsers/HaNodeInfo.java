/*
 * Holder filled field by field through its setters, with no check that nodeRole and nodeId agree;
 * toString prints all four fields for logging.
 */
package com.cisco.ngfw.cd.parsers;

/**
 * One unit of an HA pair as read from "show failover": its state, Primary or Secondary role,
 * node id (Primary is 0, Secondary 1) and serial number.
 */
public class HaNodeInfo {
    private String nodeStatus;
    private String nodeRole;
    /**
     * A primitive int, so a node whose id was never set reads as 0, the same value as a Primary
     * unit.
     */
    private int nodeId;
    private String nodeSerialNum;

    public String getNodeStatus() {
        return nodeStatus;
    }

    public void setNodeStatus(String nodeStatus) {
        this.nodeStatus = nodeStatus;
    }

    public String getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(String nodeRole) {
        this.nodeRole = nodeRole;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeSerialNum() {
        return nodeSerialNum;
    }

    public void setNodeSerialNum(String nodeSerialNum) {
        this.nodeSerialNum = nodeSerialNum;
    }

    @Override
    public String toString() {
        // Null strings print as 'null' inside their quotes, e.g. nodeSerialNum='null'.
        return "HaNodeInfo{" +
                "nodeStatus='" + nodeStatus + '\'' +
                ", nodeRole='" + nodeRole + '\'' +
                ", nodeId=" + nodeId +
                ", nodeSerialNum='" + nodeSerialNum + '\'' +
                '}';
    }
}
