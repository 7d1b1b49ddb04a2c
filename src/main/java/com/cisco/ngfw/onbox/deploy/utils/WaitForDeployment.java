/*
 * Mutable holder for a deployment's current state, its status message and a CLI error message.
 * Each field is read and written only through a plain getter and setter, with no validation or
 * coupling between fields. All three stay null until set.
 */
package com.cisco.ngfw.onbox.deploy.utils;

import com.cisco.ngfw.onbox.models.DeploymentStatus;

/**
 * Class for updating current deployment status
 */
public class WaitForDeployment {

    private DeploymentStatus.DeploymentState deploymentState;
    private String deploymentStatusMsg;
    /**
     * Set separately from the state, so a caller may record an error message whatever the state
     * is.
     */
    private String cliErrorMessage;

    public String getCliErrorMessage() {
        return cliErrorMessage;
    }

    public void setCliErrorMessage(String cliErrorMessage) {
        this.cliErrorMessage = cliErrorMessage;
    }

    public String getDeploymentStatusMsg() {
        return deploymentStatusMsg;
    }

    public void setDeploymentStatusMsg(String deploymentStatusMsg) {
        this.deploymentStatusMsg = deploymentStatusMsg;
    }

    public DeploymentStatus.DeploymentState getDeploymentState() {
        return deploymentState;
    }

    public void setDeploymentState(DeploymentStatus.DeploymentState state) {
        this.deploymentState = state;
    }
}
