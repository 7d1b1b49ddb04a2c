/*
 * Aborts the objects marked for deployment and, if the context's status is still DEPLOYING, moves
 * it to DEPLOYED and saves it.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RevertStateForEasySetupTask extends FTDDeploymentTask {

    @Override
    protected void execute() {
        deploymentRepository.markObjectsForDeploymentAborted();
        DeploymentStatus status = context.getDeploymentStatus();
        // Any other state is left as it is and not written back; the abort call above runs in
        // every case.
        if (DeploymentStatus.DeploymentState.DEPLOYING == status.getState()) {
            status.setStateTransition(DeploymentStatus.DeploymentState.DEPLOYED);
            deploymentRepository.updateDeploymentStatus(status);
        }
    }

}
