/*
 * Spring component for BackupScheduled executions: run passes the execution, its JobHistoryBackup
 * record and the Quartz context unchanged to the inherited backupProcess and returns that result
 * as the job's outcome.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.JobHistoryBackup;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class BackupCronJob extends BackupJob<BackupScheduled, JobHistoryBackup> {
  @Override
  public boolean run(BackupScheduled jobExecution, JobHistoryBackup jobHistory,
      JobExecutionContext context) throws JobExecutionException {
    return backupProcess(jobExecution, jobHistory, context);
  }
}
