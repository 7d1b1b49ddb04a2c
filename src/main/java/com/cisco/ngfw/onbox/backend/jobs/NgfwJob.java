/*
 * Runs one Quartz job around a subclass's run. execute loads the job execution and history record
 * from the job data, refreshes them from the repository and notifies listeners. It then skips the
 * work during a device upgrade, or waits out any tracked transaction on the same job type. The
 * history record is persisted as IN_PROGRESS, then SUCCESS or FAILED. execute sets the instance
 * fields that updateJobHistoryMessage relies on, so that method works only after execute.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import static com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository.JOB_DATA_JOB_EXECUTION_KEY;
import static com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository.JOB_DATA_JOB_HISTORY_KEY;
import static com.cisco.ngfw.onbox.backend.repositories.RepositoryParam.internal;
import static com.cisco.ngfw.onbox.backend.repositories.util.DateUtils.getCurrentDateTimeString;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.JobExecutionListener;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collections;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Quartz stores changes to the JobDetail's data map after each run of this job.
 */
@PersistJobDataAfterExecution
public abstract class NgfwJob<T extends JobExecution<S>, S extends JobHistoryEntity> implements Job {
  private static Logger logger = LoggerFactory.getLogger(NgfwJob.class);

  /**
   * Prefers the ext. property and falls back to the plain one; the initializer only holds when
   * nothing is injected.
   */
  @Value("${ext.ngfw.job.transactionWaitTimeoutInMinutes:${ngfw.job.transactionWaitTimeoutInMinutes}}")
  Integer transactionWaitTimeoutInMinutes = 5;

  private S jobHistoryEntity;
  private T jobExecution;

  @Autowired
  private ManagementEntityRepository managementEntityRepository;

  @Autowired
  private NGFWCache ngfwCache;

  @Autowired
  private JobAssociatedTransactionTracker jobAssociatedTransactionTracker;

  /**
   * Optional: with no listener beans the empty list stays, and every notification does nothing.
   */
  @Autowired(required = false)
  private List<JobExecutionListener> jobExecutionListeners = Collections.emptyList();


  /**
   * Returns the number of jobs of this type to be stored in the history.
   */
  public int getTotalJobsToStoreInHistory() {
    return 10;
  }

  /**
   * @return {@code true} if the job completed successfully, {@code false} if
   * there was an error during execution.
   */
  public abstract boolean run(
      T jobExecution,
      S jobHistoryEntity,
      JobExecutionContext context
  ) throws JobExecutionException;

  @Override
  public final void execute(JobExecutionContext context) {
    // Keys come from JobExecutionRepository; the merged map combines JobDetail and trigger data,
    // so either may supply them.
    jobExecution = (T) context.getMergedJobDataMap().get(JOB_DATA_JOB_EXECUTION_KEY);
    jobHistoryEntity = (S) context.getMergedJobDataMap().get(JOB_DATA_JOB_HISTORY_KEY);

    if (jobExecution != null && jobExecution.reloadJobExecutionFromDbBeforeRun()) {
      // Refresh the task from the database. This task object that was passed in may have
      // changed while we were sitting in the queue
      jobExecution = (T) managementEntityRepository.getObjectByUuid(
          jobExecution.getClass(), jobExecution.getUuid(), internal());
    }
    if (jobHistoryEntity != null) {
      // Refresh the jobhistory object from the database, as the passed-in copy may be stale.
      jobHistoryEntity = (S) managementEntityRepository.getObjectByUuid(
          jobHistoryEntity.getClass(), jobHistoryEntity.getUuid(), internal());
    }
    // Listeners hear onJobStarted before the null check, so they may receive a null history
    // entity.
    jobExecutionListeners.forEach(jel -> jel.onJobStarted(jobExecution, jobHistoryEntity));
    // Without a history record there is nowhere to write status, so the job returns without
    // running or persisting anything.
    if (jobHistoryEntity == null) {
      logger.error("Job History entity is null, aborting job execution");
      return;
    }

    try {
      // While the upgrade cache key is set, the job is recorded as SUCCESS with a skip message and
      // persisted, and run is never called.
      if (ngfwCache.getKey("isUpgradeRunning") != null) {
        logger.error("Device Upgrade is in progress. Cannot execute this job/updates, so skipping. Job Class: {}",
            jobHistoryEntity.getClass());
        jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.SUCCESS);
        jobHistoryEntity.setStatusMessage("Device Upgrade is in progress. Cannot execute this job/updates, " +
            "so skipping.");
        jobHistoryEntity.setEndDateTime(getCurrentDateTimeString());
        jobExecutionListeners.forEach(jel -> jel.onJobCompleted(jobExecution, jobHistoryEntity));
        jobHistoryEntity = managementEntityRepository.update(
            jobExecution.getJobHistoryEntityClass(), jobHistoryEntity, internal());
        return;
      }

      // If a transaction which modified the entity associated with this job is still active,
      // wait for the transaction to complete before starting the job.
      int threadSleepInMilliSeconds = 0;
      // Polls every 5 seconds until the tracker drops this job type or the timeout passes; with
      // the 5-minute default the limit is 300000 ms, so at most 60 sleeps.
      while (jobAssociatedTransactionTracker.contains(jobExecution)
          && threadSleepInMilliSeconds < transactionWaitTimeoutInMinutes * 60 * 1000) {
        logger.info("An active transaction which modified " + jobExecution.getJobName()
            + " was found. Pausing 5 seconds to give transaction a chance to commit.");
        Thread.sleep(5 * 1000);
        threadSleepInMilliSeconds += 5 * 1000;
      }
      // Still tracked after the wait, so the job fails through the catch block below instead of
      // running.
      if (jobAssociatedTransactionTracker.contains(jobExecution)) {
        String errMsgFormat = "An active transaction that modified %s did not commit within %s mins, "
            + "failing the job.";
        String errMsg = String.format(errMsgFormat, jobExecution.getJobName(), transactionWaitTimeoutInMinutes);
        throw new Exception(errMsg);
      }

      // IN_PROGRESS and the start time are persisted before run, so the record shows the job
      // running while it works.
      jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
      jobHistoryEntity.setStatusMessage("Task execution started");
      jobHistoryEntity.setStartDateTime(getCurrentDateTimeString());
      jobHistoryEntity = managementEntityRepository.update(jobExecution.getJobHistoryEntityClass(),
          jobHistoryEntity, internal());

      // run may call updateJobHistoryMessage, which persists and replaces jobHistoryEntity before
      // the status below is set on it.
      final boolean jobSuccessful = this.run(jobExecution, jobHistoryEntity, context);

      // The final status is only set here; it is persisted together with the end time after the
      // try block.
      jobHistoryEntity.setStatus(jobSuccessful ? JobHistoryEntity.JobHistoryStatus.SUCCESS
          : JobHistoryEntity.JobHistoryStatus.FAILED);
      if (jobSuccessful) {
        jobExecutionListeners.forEach(jel -> jel.onJobCompleted(jobExecution, jobHistoryEntity));
      } else {
        jobExecutionListeners.forEach(jel -> jel.onJobFailed(jobExecution, jobHistoryEntity));
      }
    } catch (Exception ex) {
      // Covers exceptions from run, the upgrade-path update, an interrupted sleep and the
      // transaction timeout alike; a null message falls back to toString.
      logger.error("Job execution failed with an exception", ex);

      jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
      String msg = ex.getMessage();
      if (msg == null) {
        msg = ex.toString();
      }
      jobHistoryEntity.setStatusMessage(msg);
      jobExecutionListeners.forEach(jel -> jel.onJobFailed(jobExecution, jobHistoryEntity));
    }

    // Reached after success, a false result or an exception; the two early returns skip it.
    jobHistoryEntity.setEndDateTime(getCurrentDateTimeString());
    jobHistoryEntity = managementEntityRepository.update(jobExecution.getJobHistoryEntityClass(),
        jobHistoryEntity, internal());
  }

  /**
   * Records a progress message on the history entity and persists it; a failed write is logged and
   * swallowed, so progress reporting cannot fail the job.
   */
  protected void updateJobHistoryMessage(String message) {
    logger.info("{} status update: {} - {}", this.getClass().getSimpleName(), message,
        jobHistoryEntity.getStatus());
    jobHistoryEntity.setStatusMessage(message);
    try {
      jobHistoryEntity = managementEntityRepository.update(jobExecution.getJobHistoryEntityClass(),
          jobHistoryEntity, internal());
    } catch (Exception e) {
      logger.error(String.format("Could not update Job history status for type %s",
          jobHistoryEntity.getClass().getSimpleName()), e);
    }
  }

}
