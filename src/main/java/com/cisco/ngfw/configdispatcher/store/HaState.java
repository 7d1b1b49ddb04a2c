/*
 * Holds one node's high-availability record as a mutable bean: pair name, node role, bootstrap
 * state, an HaNodeState value, the runtime deployment mode, a serial number and a node id.
 * StateStore writes and reads it as the HA_STATE JSON file, so Jackson fills it through the
 * no-argument constructor and the public fields or setters. validate enforces the single
 * consistency rule between role and deployment mode.
 */
package com.cisco.ngfw.configdispatcher.store;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;

public class HaState extends StoredObject implements ValidatorInterface {

    public enum HA_BOOTSTRAP_STATE { STANDALONE, PAIRING, PAIRED, UNPAIRING, CLUSTER_PAIRED};
    public enum HA_NODE_ROLE { STANDALONE, PRIMARY, SECONDARY};

    public String pairName;
    public HA_NODE_ROLE nodeRole;
    public HA_BOOTSTRAP_STATE haBootstrapState;
    public HaNodeState linaFsmState;
    public EnumeratedDeploymentModes runtimeCdMode;
    /**
     * Defaults to 255, so a record built by either constructor, or loaded from JSON without this
     * property, reports 255 until setNodeId is called.
     */
    private int nodeId = 255;


    private String serialNumber;

    public HaState() {
    }

    /**
     * Leaves nodeId at 255 and serialNumber null; callers needing them must use the setters.
     */
    public HaState(String pairName, HA_NODE_ROLE nodeRole,
                   HA_BOOTSTRAP_STATE haBootstrapState, HaNodeState linaFsmState, EnumeratedDeploymentModes runtimeCdMode)
    {
        this.pairName = pairName;
        this.nodeRole = nodeRole;
        this.haBootstrapState  = haBootstrapState;
        this.linaFsmState = linaFsmState;
        this.runtimeCdMode = runtimeCdMode;
    }

    public String getSerialNumber(){
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber){
        this.serialNumber = serialNumber;
    }

    public HA_NODE_ROLE getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(HA_NODE_ROLE nodeRole) {
        this.nodeRole = nodeRole;
    }

    public String getPairName() {
        return pairName;
    }

    public void setPairName(String pairName) {
        this.pairName = pairName;
    }

    public HA_BOOTSTRAP_STATE getHaBootstrapState() {
        return haBootstrapState;
    }

    public void setHaBootstrapState(HA_BOOTSTRAP_STATE haBootstrapState) {
        this.haBootstrapState = haBootstrapState;
    }

    public HaNodeState getLinaFsmState() {
        return linaFsmState;
    }

    public void setLinaFsmState(HaNodeState linaFsmState) {
        this.linaFsmState = linaFsmState;
    }

    public EnumeratedDeploymentModes getRuntimeCdMode() {
        return runtimeCdMode;
    }

    public void setRuntimeCdMode(EnumeratedDeploymentModes runtimeCdMode) {
        this.runtimeCdMode = runtimeCdMode;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Never returns false: a valid record returns true and an invalid one is reported only through
     * the exception.
     */
    public boolean validate() throws ValidatorException
    {
        // The condition reduces to role STANDALONE with any mode other than SINGLE_DEVICE_MODE. So
        // STANDALONE with SINGLE_DEVICE_MODE passes, STANDALONE with another or null mode throws,
        // and PRIMARY, SECONDARY or a null role pass whatever the mode.
        if( (getNodeRole() == HA_NODE_ROLE.STANDALONE) &&
            !(( getNodeRole() == HA_NODE_ROLE.STANDALONE) && (getRuntimeCdMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) ))
        {
            throw new ValidatorException("Invalid HA_STATE data");
        }
        return true;
    }


}
