/*
 * Collects parsed cluster state: whether clustering is on, its status and name, this node's and
 * the master's ids, the master CCL IP, and a ClusterNodeInfo per node keyed by unit id. A new
 * object starts marked valid with zero nodes and empty status and name, while the id and CCL IP
 * fields stay null until set. The node count is a separate field, not derived from the map, so
 * setNumOfNodes and addNodeInfo are updated independently.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that holds output of "show cluster info" command
 */
public class ShowClusterInfoOutput extends ParseOutput {

    public static final String ON = "On";

    public static final String MASTER = "MASTER";
    public static final String SLAVE_APP_SYNC = "SLAVE_APP_SYNC";
    public static final String SLAVE = "SLAVE";

    /**
     * Defaults to false, so an object never updated reports clustering off.
     */
    private boolean isClusteringOn;
    private String clusteringStatus;
    private String clusterName;
    private String thisNodeId;
    private String masterNodeId;
    private String masterCclIp;
    private Map<String, ClusterNodeInfo> nodeIdToInfoMap;
    /**
     * Starts true and changes only through setValidInfo.
     */
    private boolean isValidInfo;
    private int numOfNodes = 0;

    public ShowClusterInfoOutput() {
        clusteringStatus = "";
        clusterName = "";
        nodeIdToInfoMap = new HashMap<String, ClusterNodeInfo>();
        isValidInfo = true;
    }

    public boolean isClusteringOn() {
        return isClusteringOn;
    }

    public void setClusteringOn(boolean clusteringOn) {
        isClusteringOn = clusteringOn;
    }

    public String getClusteringStatus() {
        return clusteringStatus;
    }

    public void setClusteringStatus(String clusteringStatus) {
        this.clusteringStatus = clusteringStatus;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Keyed by unit id; a second call with the same id replaces the earlier node.
     */
    public void addNodeInfo(String unitId, ClusterNodeInfo nodeInfo) {
        nodeIdToInfoMap.put(unitId, nodeInfo);
    }

    public boolean isValidInfo() {
        return isValidInfo;
    }

    public void setValidInfo(boolean validInfo) {
        isValidInfo = validInfo;
    }

    public String getThisNodeId() {
        return thisNodeId;
    }

    public void setThisNodeId(String thisNodeId) {
        this.thisNodeId = thisNodeId;
    }

    public String getMasterNodeId() {
        return masterNodeId;
    }

    public void setMasterNodeId(String masterNodeId) {
        this.masterNodeId = masterNodeId;
    }

    public int getNumOfNodes() {
        return numOfNodes;
    }

    public void setNumOfNodes(int numOfNodes) {
        this.numOfNodes = numOfNodes;
    }

    /**
     * Returns the live map, so changes made by a caller show up in this object.
     */
    public Map<String, ClusterNodeInfo> getNodeIdToInfoMap() {
        return nodeIdToInfoMap;
    }

    public String getMasterCclIp() {
        return masterCclIp;
    }

    public void setMasterCclIp(String masterCclIp) {
        this.masterCclIp = masterCclIp;
    }

    /**
     * Prints thisNodeId, masterNodeId and the map under the keys thisNodeInfo, masterNodeInfo and
     * otherNodeInfoMap, which differ from the field names.
     */
    @Override
    public String toString() {
        return "ShowClusterInfoOutput{" +
                "isClusteringOn=" + isClusteringOn +
                ", clusteringStatus='" + clusteringStatus + '\'' +
                ", clusterName='" + clusterName + '\'' +
                ", thisNodeInfo=" + thisNodeId +
                ", masterNodeInfo=" + masterNodeId +
                ", masterCclIp=" + masterCclIp +
                ", otherNodeInfoMap=" + nodeIdToInfoMap +
                ", isValidInfo=" + isValidInfo +
                ", numOfNodes=" + numOfNodes +
                '}';
    }

}
