/*
 * Ends a deployment by marking the objects being deployed as aborted. It moves the status to
 * DEPLOYED and saves it only if the status is still DEPLOYING, and then stores the status in the
 * context.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ChangeStateToCommittedTask extends FTDDeploymentTask {

    @Override
    public void execute() throws DeploymentException {

        deploymentRepository.markObjectsForDeploymentAborted();

        DeploymentStatus status = context.getDeploymentStatus();
        // A status in any other state is neither changed nor saved, but it is still written back
        // to the context.
        if (DeploymentStatus.DeploymentState.DEPLOYING == status.getState()) {
            status.setStateTransition(DeploymentStatus.DeploymentState.DEPLOYED);
            deploymentRepository.updateDeploymentStatus(status);
        }
        context.setDeploymentStatus(status);
    }
}
