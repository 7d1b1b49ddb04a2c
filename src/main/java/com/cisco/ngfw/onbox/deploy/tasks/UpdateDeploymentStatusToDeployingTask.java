/*
 * Moves a QUEUED deployment status to DEPLOYING and persists it. A status in any other state is
 * neither changed nor written.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.models.DeploymentStatus;

import org.springframework.stereotype.Component;

@Component
public class UpdateDeploymentStatusToDeployingTask extends FTDDeploymentTask {

    @Override
    protected void execute() {
        DeploymentStatus status = context.getDeploymentStatus();
        if (DeploymentStatus.DeploymentState.QUEUED == status.getState()) {
            status.setStateTransition(DeploymentStatus.DeploymentState.DEPLOYING);
            deploymentRepository.updateDeploymentStatus(status);
        }
    }
}
