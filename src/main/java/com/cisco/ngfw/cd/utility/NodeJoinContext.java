/*
 * Extends DeploymentContext to journal a cluster node join: master and slave node ids and serial
 * numbers, cluster name, reason, timestamp and a database id. saveContext is overridden so that
 * saving this object writes a node-join record through the NodeJoinContextDBHandler singleton.
 * toString mixes these fields with the deployment mode and the inherited deployment status,
 * transaction id, file paths and context map.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.database.NodeJoinContextDBHandler;

/**
 * Class to maintain the NodeJoinContext object for journaling the node join information
 */
public class NodeJoinContext extends DeploymentContext {

    /**
     * Stays 0 until setId is called.
     */
    private long id;
    private int masterNodeId;
    private int slaveNodeId;
    private String masterSerialNum;
    private String slaveSerialNum;
    private String clusterName;
    private String reason;
    private long timestamp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMasterNodeId() {
        return masterNodeId;
    }

    public void setMasterNodeId(int masterNodeId) {
        this.masterNodeId = masterNodeId;
    }

    public int getSlaveNodeId() {
        return slaveNodeId;
    }

    public void setSlaveNodeId(int slaveNodeId) {
        this.slaveNodeId = slaveNodeId;
    }

    public String getMasterSerialNum() {
        return masterSerialNum;
    }

    public void setMasterSerialNum(String masterSerialNum) {
        this.masterSerialNum = masterSerialNum;
    }

    public String getSlaveSerialNum() {
        return slaveSerialNum;
    }

    public void setSlaveSerialNum(String slaveSerialNum) {
        this.slaveSerialNum = slaveSerialNum;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // The inherited contextMap is printed in full, so the length of this string grows with
        // whatever has been put into the context.
        return "NodeJoinContext{" + "id=" + id + ", deloymentMode=" + getDeploymentMode() + ", timestamp=" + timestamp
                + ", masterNodeId=" + masterNodeId + ", slaveNodeId=" + slaveNodeId + ", masterSerialNum='"
                + masterSerialNum + '\'' + ", slaveSerialNum='" + slaveSerialNum + '\'' + ", clusterName='"
                + clusterName + '\'' + ", deploymentStatus='" + deploymentStatus + '\'' + ", reason='" + reason + '\''
                + ", transactionId='" + transactionId + '\'' + ", dbFilePathName='" + dbFilePathName + '\''
                + ", policyDbPath='" + policyDbPath + '\'' + ", contextMap=" + contextMap + '}';
    }

    @Override
    public void saveContext() {
        logger.debug("Saving NodeJoinContext to DB = " + this.toString());
        NodeJoinContextDBHandler.getInstance().saveNodeJoinContext(this);
    }
}
