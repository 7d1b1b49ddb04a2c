package com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment;

import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.JobHistoryDeployment;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class DeploymentScheduleJob extends DeploymentJob<DeploymentSchedule> {

    @Override
    public boolean run(DeploymentSchedule jobExecution, JobHistoryDeployment jobHistory,
                       JobExecutionContext context) throws JobExecutionException {
        // The inherited three-argument run overload; the same schedule is passed both as the job
        // execution and as the deployment schedule.
        return run(jobExecution, jobExecution, jobHistory);
    }

    @Override
    protected String getDeploymentEventType() {
        // Event type string reported for deployments started from a schedule.
        return "ngfw.deploy.start";
    }
}
