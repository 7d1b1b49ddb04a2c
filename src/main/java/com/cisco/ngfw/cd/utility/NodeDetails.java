/*
 * Plain mutable holder for one cluster node's id, master flag, name, serial number, cluster name,
 * state text, CCL address, heartbeat timestamp and device version, with a toString for logging.
 * Nothing is validated: numeric fields start at 0 and string fields at null until their setters
 * are called.
 */
package com.cisco.ngfw.cd.utility;

/**
 * Class to maintain node details
 */
public class NodeDetails {
    private int nodeId;
    private boolean isMaster;
    private String nodeName;
    private String nodeSerialNum;
    private String clusterName;
    private String nodeState;
    private String cclIp;
    private long heartbeatTimestamp;
    private String deviceVersion;

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public long getHeartbeatTimestamp() {
        return heartbeatTimestamp;
    }

    public void setHeartbeatTimestamp(long heartbeatTimestamp) {
        this.heartbeatTimestamp = heartbeatTimestamp;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * The getter and setter pair is isMaster and setMaster, so bean tools see the property as
     * "master", not "isMaster".
     */
    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean master) {
        isMaster = master;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeSerialNum() {
        return nodeSerialNum;
    }

    public void setNodeSerialNum(String nodeSerialNum) {
        this.nodeSerialNum = nodeSerialNum;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getNodeState() {
        return nodeState;
    }

    public void setNodeState(String nodeState) {
        this.nodeState = nodeState;
    }

    public String getCclIp() {
        return cclIp;
    }

    public void setCclIp(String cclIp) {
        this.cclIp = cclIp;
    }

    @Override
    public String toString() {
        // Every field except nodeId and isMaster is wrapped in single quotes, heartbeatTimestamp
        // included; unset strings print as 'null'.
        return "NodeDetails{" + "nodeId=" + nodeId + ", isMaster=" + isMaster + ", nodeName='" + nodeName + '\''
                + ", nodeSerialNum='" + nodeSerialNum + '\'' + ", clusterName='" + clusterName + '\'' + ", nodeState='"
                + nodeState + '\'' + ", cclIp='" + cclIp + '\'' + ", heartbeatTimestamp='" + heartbeatTimestamp + '\''
                + ", deviceVersion='" + deviceVersion + '\'' + '}';
    }
}
