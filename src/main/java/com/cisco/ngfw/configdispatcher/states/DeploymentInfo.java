/*
 * Holds process-wide deployment, HA and cluster state in one lazily created instance reached
 * through getDeploymentInfo. It tracks the deployment mode, node count, this node's id, HA flags
 * and several maps keyed by cluster node id or name, plus heartbeat records keyed by integer node
 * id. The node count is overwritten from broadcast delivery counts and decremented when
 * removeNodeInfoById drops a node and fewer id-to-name entries remain than the count.
 * shouldMsgBeUnicast picks the delivery mode from the setup flag and mode, and clear resets most
 * fields to single-device defaults. Some accessors lock the instance while others rely on volatile
 * or atomic fields, and map and list getters return the live collections.
 */
package com.cisco.ngfw.configdispatcher.states;

import com.cisco.ngfw.configdispatcher.data.CDHeartBeatInfo;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The private constructor leaves getDeploymentInfo as the only place an instance is created.
 */
public class DeploymentInfo {

    private static final Logger logger = Logger.getLogger(DeploymentInfo.class);

    /*
     * Singleton class holding information about deployment mode and number of
     * nodes or members in a cluster
     */

    private volatile EnumeratedDeploymentModes  deploymentMode = EnumeratedDeploymentModes.SINGLE_DEVICE_MODE;
    /**
     * Starts at 1 so a standalone device counts itself; getNumberOfSlaveNodes subtracts one from
     * this value.
     */
    private final AtomicInteger numberOfNodes = new AtomicInteger(1);
    /**
     * Not volatile; its getter and setter are synchronized on the instance, but clear writes it
     * without the lock.
     */
    private HaNodeState                         haNodeState = HaNodeState.UNINITIALIZED;
    private volatile boolean                    updated = false;
    private volatile boolean                    haSetupInProgress = false;
    private volatile String                     deploymentType = null;
    /**
     * Appended through markFileAddToLinaFlash and emptied by clear; the getter hands out this same
     * list.
     */
    private volatile List<String>               filesInLinaFlashForDeployment = new ArrayList<String>();
    private volatile List<String>               rootDirList = new ArrayList<String>();
    private HaNodeState                         nodeStateForFmc = HaNodeState.UNINITIALIZED;
    private boolean                             releaseClusterHold = false;

    /**
     * A non-static inner class, so each instance keeps a reference to the enclosing
     * DeploymentInfo; fields are set once in the constructor and may hold null.
     */
    public class ClusterNodeAttribs {
        private String nodeSerialNumber = null;
        private String nodeHostName = null;
        private String cclIP = null;

        public ClusterNodeAttribs(String nodeSerialNumber, String nodeHostName, String cclIP) {
            this.nodeSerialNumber = nodeSerialNumber;
            this.nodeHostName = nodeHostName;
            this.cclIP = cclIP;
        }
        public String getNodeSerialNumber() {
            return this.nodeSerialNumber;
        }
        public String getNodeHostName() {
            return this.nodeHostName;
        }
        public String getCCLIP() {
            return this.cclIP;
        }

        @Override
        public String toString() {
            // Example output: "Serial Number:S1 : Node Host Name:h1 : CCL IP:null" when the CCL IP
            // was never supplied.
            StringBuffer retValue = new StringBuffer();
            retValue.append("Serial Number:" + this.nodeSerialNumber);
            retValue.append(" : Node Host Name:" + this.nodeHostName);
            retValue.append(" : CCL IP:" + this.cclIP);
            return retValue.toString();
        }
    }



    /**
     * Plain boolean, not volatile, defaulting to false; clear does not reset it.
     */
    private boolean isModeChangeApplied;

    /**
     * Starts at 255, the same value clear restores; read and written under the instance lock.
     */
    private AtomicInteger syncInProgressNodeId = new AtomicInteger(255);

    /**
     * Holds named values; getClusterName reads the "Cluster Name" key from here.
     */
    private volatile HashMap<String, String> clusterShowClusterInfoVariables = new HashMap<String, String>();

    /**
     * This map and the next are meant as inverses, but their setters are separate, so callers must
     * fill both; the remove methods delete from both together.
     */
    private volatile HashMap<String, String> clusteringMapNodeIdToNodeName = new HashMap<String, String>();
    private volatile HashMap<String, String> clusteringMapNodeNameToNodeId = new HashMap<String, String>();
    /**
     * Keyed by node id string; filled by both setClusteringMapNodeIdToAttribs overloads and
     * untouched by clear.
     */
    private volatile HashMap<String, ClusterNodeAttribs>
            cluteringNodeAttribs = new HashMap<String, ClusterNodeAttribs>();

    /**
     * Keyed by integer node id, unlike the string-keyed maps above; clear leaves it untouched.
     */
    private volatile HashMap<Integer, CDHeartBeatInfo> clusteringMapCdHeartbeat = new HashMap<Integer, CDHeartBeatInfo>();


    /**
     * Starts at 255; isNodeHaPrimary treats 0 as primary and every other value as not primary.
     */
    private AtomicInteger nodeId = new AtomicInteger(255);

    /* Singleton Access */
    private DeploymentInfo() {
    }

    private static DeploymentInfo deploymentInfo = null;



    /**
     * The lock makes concurrent first calls see one created instance.
     */
    public static synchronized DeploymentInfo getDeploymentInfo() {
        if(deploymentInfo == null) {
            deploymentInfo = new DeploymentInfo();
        }
        return deploymentInfo;
    }

    public synchronized int getNumberOfNodes() {
        return numberOfNodes.get();
    }

    /* Setters And Getters */
    public synchronized void setNumberOfNodes(int value) {
        numberOfNodes.set(value);
    }

    public synchronized void decrementNumberOfNodes() {
        logger.trace(" ====> Current Count before decrementing:" + numberOfNodes.get());
        // With 2 nodes this yields 1; the assertion below is only checked when the JVM runs with
        // assertions enabled, so from 1 the count can reach 0 unchecked.
        int updatedVal = numberOfNodes.decrementAndGet();
        logger.trace("==> Updated NodeCount Val = " + updatedVal);
        assert (updatedVal != 0);
        logger.trace("=====> Count after decrementing:" + numberOfNodes.get());
    }

    /**
     * Returns 0 on a single device and -1 if the count was decremented to 0.
     */
    public int getNumberOfSlaveNodes() {
        return getNumberOfNodes() - 1;
    }

    public EnumeratedDeploymentModes getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(EnumeratedDeploymentModes mode) {
        this.deploymentMode = mode;
    }

    /* NodeId == 0 implies Active/Primary HA */
    public int getNodeId() {
        return nodeId.get();
    }

    public void setNodeId(int nodeId) {
        this.nodeId.set(nodeId);
    }

    public synchronized HaNodeState getHaNodeState() {
        return haNodeState;
    }

    public synchronized void setHaNodeState(HaNodeState haNodeState) {
        this.haNodeState = haNodeState;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isHaSetupInProgress() {
        return this.haSetupInProgress;
    }

    public void setHaSetupInProgress(boolean haSetupInProgress) {
        this.haSetupInProgress = haSetupInProgress;
    }

    public HaNodeState getNodeStateForFmc() {
        return this.nodeStateForFmc;
    }

    public void setNodeStateForFmc(HaNodeState nodeStateForFmc) {
        this.nodeStateForFmc = nodeStateForFmc;
    }

    public boolean isNodeHaPrimary() {
        return ((this.getNodeId() == 0) ? true : false);
    }

    public int getPeerNodeIdInHaDeployment() {
        // Id 0 maps to peer 1 and any other id, including the initial 255, maps to 0.
        return ((this.getNodeId() == 0) ? 1 : 0);
    }

    public void setClusterShowClusterInfoVariables(String clusterVariable, String clusterValue) {
        this.clusterShowClusterInfoVariables.put(clusterVariable, clusterValue);
    }

    /**
     * The live map is returned, so callers' changes show up here.
     */
    public HashMap<String, String> getClusterShowClusterInfoVariables() {
        return this.clusterShowClusterInfoVariables;
    }

    public String getClusterShowClusterInfoVariable(String key) {
        return this.clusterShowClusterInfoVariables.get(key);
    }

    public String getClusterName() {
        String retVal = getClusterShowClusterInfoVariable("Cluster Name");
        // Substitutes an empty string when the key is absent.
        return ( (retVal == null) ? "" : retVal );
    }

    public void setClusteringMapNodeIdToNodeName(String clusterNodeId, String clusterNodeName) {
        this.clusteringMapNodeIdToNodeName.put(clusterNodeId, clusterNodeName);
    }

    public HashMap<String, String> getClusteringMapNodeIdToNodeName() {
        return this.clusteringMapNodeIdToNodeName;
    }

    public void setClusteringMapNodeNameToNodeId(String clusterNodeName, String clusterNodeId) {
        this.clusteringMapNodeNameToNodeId.put(clusterNodeName, clusterNodeId);
    }

    public HashMap<String, String> getClusteringMapNodeNameToNodeId() {
        return this.clusteringMapNodeNameToNodeId;
    }

    /**
     * An existing entry for the same id is replaced with a new attribute object.
     */
    public void setClusteringMapNodeIdToAttribs(String clusterNodeId, String serialNumber, String hostName, String cclIP) {
        this.cluteringNodeAttribs.put(clusterNodeId, new ClusterNodeAttribs(serialNumber, hostName, cclIP));
    }
    
    public HashMap<String, ClusterNodeAttribs> getClusteringMap() {
        return this.cluteringNodeAttribs;
    }

    public String getClusterNodeHostName(String nodeId) {
        try {
            // For an unknown id get returns null and the dereference throws; the catch logs it and
            // the method falls through to return null. The next two methods follow the same
            // pattern.
            return this.getClusteringMap().get(nodeId).getNodeHostName();
        } catch (Exception e) {
            logger.error("ClusterHostNodeName is null:", e);
        }
        return null;
    }

    public String getClusterNodeSerialNumber(String nodeId) {
        try {
            return this.getClusteringMap().get(nodeId).getNodeSerialNumber();
        } catch (Exception e) {
            logger.error("ClusterNodeSerialNumber is null:", e);
        }
        return null;
    }

    public String getClusterNodeCCLIP(String nodeId) {
        try {
            return this.getClusteringMap().get(nodeId).getCCLIP();
        } catch (Exception e) {
            logger.error("Cluster Node CCL IP is null:", e);
        }
        return null;
    }

    /**
     * Builds a fresh reverse map on each call; if two nodes share a serial number, the one
     * iterated last wins, and HashMap order is unspecified.
     */
    public HashMap<String, String>  getClusterMapNodeSerialNumberToNodeId() {
        HashMap<String, String>  mapOfNodeSerialNumberToNodeId = new HashMap<String, String>();
        for (Map.Entry<String, ClusterNodeAttribs> entry : this.cluteringNodeAttribs.entrySet()) {
            mapOfNodeSerialNumberToNodeId.put(entry.getValue().getNodeSerialNumber(), entry.getKey());
        }
        return mapOfNodeSerialNumberToNodeId;
    }

    /**
     * Produces "{", one "\n NodeId:... => NodeName:...  - NodeSerialNumber:...  - CCL IP:..." line
     * per node, then "\n}"; an empty map gives "{\n}".
     */
    public String printClusteringMapNodeIdToAttribs() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (Map.Entry<String, ClusterNodeAttribs> entry : this.cluteringNodeAttribs.entrySet()) {
            sb.append("\n NodeId:" + entry.getKey() + " => NodeName:" + entry.getValue().getNodeHostName()
                                 + "  - NodeSerialNumber:" + entry.getValue().getNodeSerialNumber()
                                 + "  - CCL IP:" + entry.getValue().getCCLIP()
                                 );
        }
        sb.append("\n}");
        return sb.toString();
    }

    public void setClusteringMapCdHeartbeat(int nodeId, CDHeartBeatInfo cdHeartbeatInfo) {
        this.clusteringMapCdHeartbeat.put(nodeId, cdHeartbeatInfo);
    }

    /**
     * The int is boxed to Integer, so this removes by key, not by position.
     */
    public void removeFromClusteringMapCdHeartbeat(int i) {
        this.clusteringMapCdHeartbeat.remove(i);
    }

    public HashMap<Integer, CDHeartBeatInfo> getClusteringMapCdHeartbeat() {
        return this.clusteringMapCdHeartbeat;
    }

    /**
     * A unicast delivery count does not reflect the node count, so only broadcast counts overwrite
     * it; a non-numeric string makes parseInt throw NumberFormatException to the caller.
     */
    public void setNodeCountFromClusterMsgDeliveryMessage(String numOfNodes, boolean isMsgUnicast) {
        if (isMsgUnicast) { /* Unicast delivery counts do not reflect the node count, so skip the update */
            logger.trace("isMessageUnicast returned true, not updating numOfNodes");
            return;
        }
        int numNodesMesDeliveredTo = Integer.parseInt(numOfNodes);
        logger.trace("Expected NodeCount for which the message/request should have been delivered successfully is: "
                     + getDeploymentInfo().getNumberOfNodes() + " ;Actual NodeCount for which message/request was delivered is: " +
                     numNodesMesDeliveredTo);

        // For "3" the count becomes 3, whatever value it held before.
        setNumberOfNodes(numNodesMesDeliveredTo);
    }

    /**
     * Records the id of the node that is currently being synced.
     * @param nodeId
     */
    public synchronized void setSyncInProgressNodeId(int nodeId) {
        syncInProgressNodeId.set(nodeId);
    }

    public synchronized int getSyncInProgressNodeId() {
        return syncInProgressNodeId.get();
    }

    /**
     * Returns true whenever both arguments are non-null, whether or not the maps held the entries.
     */
    public boolean removeNodeIdAndNodeNamePair(String nodeId, String nodeName) {
        boolean isNodeIdPresent = false;
        if (nodeName == null || nodeId == null) {
            logger.info("Either NodeName: " + nodeName + " or NodeId:" + nodeId + " is Null");
            return isNodeIdPresent; /* No need to decrement counters */
        }
        clusteringMapNodeNameToNodeId.remove(nodeName);
        clusteringMapNodeIdToNodeName.remove(nodeId);
        isNodeIdPresent = true;
        return isNodeIdPresent;
    }

    /**
     * The name is looked up first because the pair removal needs both keys; an unknown id gives a
     * null name, so nothing is removed and the count stays.
     */
    public synchronized void removeNodeInfoById(String nodeId) {
        String nodeName = clusteringMapNodeIdToNodeName.get(nodeId);
        logger.trace("Before Deleting");
        logger.trace(StringUtils.serializeStringMap(clusteringMapNodeIdToNodeName));
        logger.trace(StringUtils.serializeStringMap(clusteringMapNodeNameToNodeId));
        boolean isNodeIdPresent = removeNodeIdAndNodeNamePair(nodeId, nodeName);
        logger.trace("After deleting");
        logger.trace(StringUtils.serializeStringMap(clusteringMapNodeIdToNodeName));
        logger.trace(StringUtils.serializeStringMap(clusteringMapNodeNameToNodeId));
        logger.trace("NodeId = " + nodeId + " NodeName = " + nodeName);
        logger.trace("isNodeIdPresent=" + isNodeIdPresent);
        logger.trace("Number of nodes =" + this.getNumberOfNodes());
        // Example: with a count of 3 and 3 mapped nodes, removing one leaves 2 entries, 2 < 3, so
        // the count drops to 2; a second call for the same id also decrements, since the pair
        // removal reports true for the missing entries as long as the name lookup returned
        // non-null.
        if (isNodeIdPresent && clusteringMapNodeIdToNodeName.size() < this.getNumberOfNodes()) {
           decrementNumberOfNodes();
        }
    }

    /**
     * Unlike removeNodeInfoById, this never changes the node count.
     */
    public synchronized void removeNodeInfoByName(String nodeName) {
        String nodeId = clusteringMapNodeNameToNodeId.get(nodeName);
        removeNodeIdAndNodeNamePair(nodeId, nodeName);
    }

    /**
     * Not synchronized; nodeId, deploymentType, nodeStateForFmc, releaseClusterHold,
     * isModeChangeApplied, the attribute map and the heartbeat map keep their values.
     */
    public void clear() {
        this.deploymentMode = EnumeratedDeploymentModes.SINGLE_DEVICE_MODE;
        this.numberOfNodes.set(1);
        this.haNodeState = HaNodeState.UNINITIALIZED;
        this.updated = false;
        this.haSetupInProgress = false;
        this.syncInProgressNodeId.set(255);

        if (this.clusterShowClusterInfoVariables != null)
            this.clusterShowClusterInfoVariables.clear();
        if (this.clusteringMapNodeIdToNodeName != null)
            this.clusteringMapNodeIdToNodeName.clear();
        if (this.clusteringMapNodeNameToNodeId != null)
            this.clusteringMapNodeNameToNodeId.clear();
        if (this.filesInLinaFlashForDeployment != null)
            this.filesInLinaFlashForDeployment.clear();
        if (this.rootDirList != null)
            this.rootDirList.clear();
    }

    public boolean shouldMsgBeUnicast() {
        boolean result = false;
        // True during HA setup, or when this node runs as CLUSTER_SLAVE or HA_STANDBY; every other
        // mode gives false.
        if (this.isHaSetupInProgress() ||
            this.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE ||
            this.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
            result = true;
        }
        logger.trace("isMessageUnicast = " + result);
        return result;
    }

    public String getDeploymentType() {
        return this.deploymentType;
    }

    public void setDeploymentType( String deploymentType) {
        this.deploymentType = deploymentType;
    }

    public List<String> getFilesAddedToLinaFlash() {
        return this.filesInLinaFlashForDeployment;
    }

    public void markFileAddToLinaFlash(String file) {
        this.filesInLinaFlashForDeployment.add(file);
    }

    public void addRootDir( String rootDir) {
        this.rootDirList.add(rootDir);
    }

    public List<String> getRootDir() {
        return this.rootDirList;
    }

    public boolean isModeChangeApplied() {
        return isModeChangeApplied;
    }

    public void setModeChangeApplied(boolean isModeChangeApplied) {
        this.isModeChangeApplied = isModeChangeApplied;
    }

    /**
     * Stores a null CCL IP, so getClusterNodeCCLIP returns null for this node.
     */
    public void setClusteringMapNodeIdToAttribs(String clusterNodeId, String serialNumber, String hostName) {
        setClusteringMapNodeIdToAttribs(clusterNodeId, serialNumber, hostName, null);
    }

    public boolean isReleaseClusterHold() {
        return this.releaseClusterHold;
    }

    public void setReleaseClusterHold(boolean releaseClusterHold) {
        this.releaseClusterHold = releaseClusterHold;
    }
}
