/*
 * Immediate (run-now) deployment job that reuses the shared deployment flow and differs from other
 * deployment jobs only in the start event it posts.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.models.DeploymentImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryDeployment;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class DeploymentImmediateJob extends DeploymentJob<DeploymentImmediate> {

    @Override
    public boolean run(DeploymentImmediate jobExecution, JobHistoryDeployment jobHistory, JobExecutionContext context) throws JobExecutionException {
       // The execution is passed both as the typed job and as the deployment-specific view, which
       // compiles because DeploymentImmediate is a DeploymentJobExecution.
       return run(jobExecution, jobExecution, jobHistory);
    }

    @Override
    protected String getDeploymentEventType() {
        // Prefix of the start event for deployments that are neither resumed nor easy-setup; the
        // base class appends a comma and the schedule UUID.
        return "ngfw.immediate.deploy.start";
    }
}
