/*
 * Records, for the container named by containerUuid, which node uuids are deployed and whether the
 * container as a whole is marked deployed.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains in/active state data of nodes deployed in NGFW.
 */
public class ManualNatRuleContainerDeployInfo extends ManagementEntity {

    /**
     * Starts as an empty list, though the setter can replace it with null.
     */
    private List<String> deployedNodeUuids =  new ArrayList<>();
    private String containerUuid;
    /**
     * Stays FALSE until set.
     */
    private Boolean deployed = Boolean.FALSE;

    public List<String> getDeployedNodeUuids() {
        return deployedNodeUuids;
    }

    public void setDeployedNodeUuids(List<String> deployedNodeUuids) {
        this.deployedNodeUuids = deployedNodeUuids;
    }

    public String getContainerUuid() {
        return containerUuid;
    }

    public void setContainerUuid(String containerUuid) {
        this.containerUuid = containerUuid;
    }

    public Boolean getDeployed() {
        return deployed;
    }

    public void setDeployed(Boolean deployed) {
        this.deployed = deployed;
    }
}
