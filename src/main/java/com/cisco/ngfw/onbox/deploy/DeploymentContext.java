/*
 * Mutable holder for one deployment's status, id, forced flag and repository parameter; status and
 * id start null and the flag false until set.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

public class DeploymentContext {
    private RepositoryParam param;
    private DeploymentStatus deploymentStatus = null;
    private Long deploymentId = null;
    private boolean isForcedDeployment = false;

    public DeploymentStatus getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(DeploymentStatus deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }


    public boolean isForcedDeployment() {
        return isForcedDeployment;
    }

    public void setForcedDeployment(boolean forcedDeployment) {
        isForcedDeployment = forcedDeployment;
    }

    public Long getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    public RepositoryParam getParam() {
        // With no parameter set, each call builds a new default RepositoryParam and does not keep
        // it, so changes to that returned object are lost; only a value passed to setParam
        // persists.
        if (param == null) {
            return new RepositoryParam<>().userName("");
        }
        return param;
    }

    public void setParam(RepositoryParam param) {
        this.param = param;
    }
}
