/*
 * Spring component for BackupImmediate executions: run passes the execution, its JobHistoryBackup
 * record and the Quartz context unchanged to the inherited backupProcess and returns that result
 * as the job's outcome.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.BackupImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryBackup;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class BackupImmediateJob extends BackupJob<BackupImmediate, JobHistoryBackup> {
  @Override
  public boolean run(BackupImmediate jobExecution, JobHistoryBackup jobHistory,
      JobExecutionContext context) throws JobExecutionException {
    return backupProcess(jobExecution, jobHistory, context);
  }
}
