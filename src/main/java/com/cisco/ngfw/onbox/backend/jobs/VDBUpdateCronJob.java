/*
 * Quartz entry point for scheduled VDB updates: run copies the schedule and its
 * deploy-after-update flag into the inherited fields, then hands the whole update to
 * VDBUpdateJob.update and returns its result.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobHistoryVDBUpdate;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class VDBUpdateCronJob extends VDBUpdateJob<VDBUpdateSchedule, JobHistoryVDBUpdate> {
    @Override
    public boolean run(VDBUpdateSchedule jobExecution,
                       JobHistoryVDBUpdate jobHistory,
                       JobExecutionContext context) throws JobExecutionException {
        this.jobExecutionVdbUpdate = jobExecution;
        this.deployAfterUpdate = jobExecution.isDeployAfterUpdate();
        return super.update(jobExecution, jobHistory, context);
    }
}
