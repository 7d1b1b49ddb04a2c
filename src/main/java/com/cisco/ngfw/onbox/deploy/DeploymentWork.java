/*
 * Carries the data for one queued deployment from queueDeploymentWork to the runner thread. The
 * deployment type selects the controller, and the resume flag chooses resume over init and
 * execute. The status UUID is logged and used by forcefulCleanUp to find the status to mark
 * failed, and the id is logged when the work is queued. Unset fields default to null, 0 or false,
 * so work runs as a new deployment unless the resume flag is set.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.models.DeploymentType;

/**
 * Class to capture the deployment data details for each deployment.
 *
 */
public class DeploymentWork {
    private String deploymentStatusUuid;
    private long deploymentId;
    private boolean forceDeployment;
    private DeploymentType deploymentType;
    private String deploymentScheduleUuid;
    private boolean resumeDeployment;


    public boolean isResumeDeployment() {
        return resumeDeployment;
    }

    public void setResumeDeployment(boolean resumeDeployment) {
        this.resumeDeployment = resumeDeployment;
    }

    public long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public DeploymentType getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(DeploymentType deploymentType) {
        this.deploymentType = deploymentType;
    }

    public boolean getForceDeployment() {
        return forceDeployment;
    }

    public void setForceDeployment(boolean forceDeployment) {
        this.forceDeployment = forceDeployment;
    }

    public String getDeploymentStatusUuid() {
        return deploymentStatusUuid;
    }

    public void setDeploymentStatusUuid(String deploymentStatusUuid) {
        this.deploymentStatusUuid = deploymentStatusUuid;
    }

    public String getDeploymentScheduleUuid() {
        return deploymentScheduleUuid;
    }

    public void setDeploymentScheduleUuid(String deploymentScheduleUuid) {
        this.deploymentScheduleUuid = deploymentScheduleUuid;
    }

}
