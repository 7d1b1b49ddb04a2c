/*
 * Runs a manually requested VDB update. It stores the job and its deploy-after-update flag in the
 * inherited fields, then delegates to VDBUpdateJob.update and returns that result unchanged.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobHistoryVDBUpdate;
import com.cisco.ngfw.onbox.models.VDBUpdateManual;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class VDBUpdateManualJob extends VDBUpdateJob<VDBUpdateManual, JobHistoryVDBUpdate> {
    @Override
    public boolean run(VDBUpdateManual jobExecution,
                       JobHistoryVDBUpdate jobHistory,
                       JobExecutionContext context) throws JobExecutionException {
        this.jobExecutionVdbUpdate = jobExecution;
        this.deployAfterUpdate = jobExecution.isDeployAfterUpdate();
        return super.update(jobExecution, jobHistory, context);
    }
}
