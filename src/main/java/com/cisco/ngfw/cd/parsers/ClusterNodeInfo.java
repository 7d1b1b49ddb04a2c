/*
 * Describes one cluster member by name, state, id, serial number and CCL IP, all held as strings;
 * ShowClusterInfoOutput keeps these in a map keyed by unit id. The no-argument constructor starts
 * every field as an empty string, while the five-argument one stores its arguments as given, so a
 * null field can come only from that constructor or a setter. toString prints all five fields.
 */
package com.cisco.ngfw.cd.parsers;

public class ClusterNodeInfo {
    private String unitName;
    private String unitState;
    private String unitId;
    private String nodeSerialNumber;
    private String nodeCclIP;

    public ClusterNodeInfo() {
        unitName = "";
        unitState = "";
        unitId = "";
        nodeSerialNumber = "";
        nodeCclIP = "";
    }

    /**
     * Argument order is name, state, id, serial, CCL IP; all are strings, so swapped arguments
     * still compile.
     */
    public ClusterNodeInfo(String unitName, String unitState, String unitId, String nodeSerialNumber, String nodeCclIP) {
        this.unitName = unitName;
        this.unitState = unitState;
        this.unitId = unitId;
        this.nodeSerialNumber = nodeSerialNumber;
        this.nodeCclIP = nodeCclIP;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUnitState() {
        return unitState;
    }

    public void setUnitState(String unitState) {
        this.unitState = unitState;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getNodeSerialNumber() {
        return nodeSerialNumber;
    }

    public void setNodeSerialNumber(String nodeSerialNumber) {
        this.nodeSerialNumber = nodeSerialNumber;
    }

    public String getNodeCclIP() {
        return nodeCclIP;
    }

    public void setNodeCclIP(String nodeCclIP) {
        this.nodeCclIP = nodeCclIP;
    }

    @Override
    public String toString() {
        return "ClusterNodeInfo{" +
                "unitName='" + unitName + '\'' +
                ", unitState='" + unitState + '\'' +
                ", unitId='" + unitId + '\'' +
                ", nodeSerialNumber='" + nodeSerialNumber + '\'' +
                ", nodeCclIP='" + nodeCclIP + '\'' +
                '}';
    }
}
