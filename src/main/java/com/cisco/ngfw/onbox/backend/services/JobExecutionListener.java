/*
 * Declares callbacks for job lifecycle events: started, completed and failed. Each receives the
 * job execution and its matching history record, linked by the generic bound.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

public interface JobExecutionListener {
    <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobStarted(T jobExecution, S jobHistoryEntity);
    <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobCompleted(T jobExecution, S jobHistoryEntity);
    <T extends JobExecution<S>, S extends JobHistoryEntity> void onJobFailed(T jobExecution, S jobHistoryEntity);
}
