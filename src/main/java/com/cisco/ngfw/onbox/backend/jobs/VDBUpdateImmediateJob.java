/*
 * Runs an immediate VDB update. It stores the job and its deploy-after-update flag in the
 * inherited fields, then returns the result of the shared update routine.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobHistoryVDBUpdate;
import com.cisco.ngfw.onbox.models.VDBUpdateImmediate;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

/** Handles a VDBUpdateImmediate job. The actual work is handled by super.update(JobExecution ...) */
@Component
public class VDBUpdateImmediateJob extends VDBUpdateJob<VDBUpdateImmediate, JobHistoryVDBUpdate> {

    @Override
    public boolean run(VDBUpdateImmediate jobExecution,
                       JobHistoryVDBUpdate jobHistory,
                       JobExecutionContext context)
        throws JobExecutionException {
        this.jobExecutionVdbUpdate = jobExecution;
        // Both fields are set before delegating, so each run uses the job and flag it was given.
        this.deployAfterUpdate = jobExecution.isDeployAfterUpdate();
        return super.update(jobExecution, jobHistory, context);
    }
}
