/*
 * Operational record of a deployment: how many objects are queued to deploy, the checksum of the
 * deployed configuration, and two flags for forced deployment and configuration error.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class DeploymentData extends OperationalEntity {

    /**
     * Starts at zero rather than null, so the count can be read before anything sets it.
     */
    private Long numberOfObjectsToDeploy = 0L;

    /**
     * When this object is written to or read from JSON, the checksum's version and type properties
     * are skipped.
     */
    @JsonIgnoreProperties({"version", "type"})
    private DeployedConfigChecksum deployedConfigChecksum;

    private Boolean forceDeployment = Boolean.FALSE;
    private Boolean configError = Boolean.FALSE;

    public Long getNumberOfObjectsToDeploy() {
        return numberOfObjectsToDeploy;
    }

    public void setNumberOfObjectsToDeploy(Long numberOfObjectsToDeploy) {
        this.numberOfObjectsToDeploy = numberOfObjectsToDeploy;
    }

    public DeployedConfigChecksum getDeployedConfigChecksum() {
        return deployedConfigChecksum;
    }

    public void setDeployedConfigChecksum(DeployedConfigChecksum deployedConfigChecksum) {
        this.deployedConfigChecksum = deployedConfigChecksum;
    }

    public Boolean getForceDeployment() {
        return forceDeployment;
    }

    public void setForceDeployment(Boolean forceDeployment) {
        this.forceDeployment = forceDeployment;
    }

    public Boolean getConfigError() {
        return configError;
    }

    public void setConfigError(Boolean configError) {
        this.configError = configError;
    }

}
