/*
 * Storage contract for job executions: lookup, listing, create, update, delete and persist, keyed
 * by entity class and UUID, plus queries for running, non-startup and pending jobs. Its generics
 * tie each execution type T to its history type S, and newJobHistoryEntityFor produces an S for a
 * given execution. The two key constants name the job data entries that NgfwJob.execute reads back
 * when Quartz fires a job.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.List;

import javax.validation.constraints.NotNull;

public interface JobExecutionRepository {

  /**
   * Key under which the job execution sits in a Quartz job data map; NgfwJob casts whatever is
   * stored here to its T, so the value must match the job's execution type.
   */
  String JOB_DATA_JOB_EXECUTION_KEY = "jobExecution";
  String JOB_DATA_JOB_HISTORY_KEY = "jobHistory";

  <T extends JobExecution<S>, S extends JobHistoryEntity> T getObjectByUuid(
      @NotNull Class<T> entityClass,
      @NotNull String uuid,
      @NotNull RepositoryParam<?> repositoryParam
  );

  <T extends JobExecution> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                @NotNull RepositoryParam<?> repositoryParam);

  <T extends JobExecution<S>, S extends JobHistoryEntity> T create(
      @NotNull Class<T> entityClass,
      @NotNull T jobExecution,
      @NotNull RepositoryParam<?> repositoryParam
  ) throws JobExceptions.JobCreateException, JobExceptions.JobAlreadyExistsException;

  <T extends JobExecution<S>, S extends JobHistoryEntity> T update(
      @NotNull Class<T> entityClass,
      @NotNull T jobExecution,
      @NotNull RepositoryParam<?> repositoryParam
  ) throws JobExceptions.JobNotFoundException, JobExceptions.JobUpdateException;

  <T extends JobExecution<S>, S extends JobHistoryEntity> T delete(
      @NotNull Class<T> entityClass,
      @NotNull String uuid,
      @NotNull RepositoryParam<?> repositoryParam
  ) throws JobExceptions.JobInProgressException, JobExceptions.JobNotFoundException;

  <T extends JobExecution<S>, S extends JobHistoryEntity> T persist(
      @NotNull Class<T> entityClass,
      @NotNull T jobExecution,
      @NotNull RepositoryParam<?> repositoryParam) throws JobExceptions.JobUpdateException;

  <T extends JobExecution> boolean hasRunningJob(
      Class<T> jobExecutionClass,
      String jobName,
      RepositoryParam repositoryParam
  );

  <T extends JobExecution<S>, S extends JobHistoryEntity> S newJobHistoryEntityFor(
      T jobExecution
  );

  <T extends JobExecution> EntityList<T> getAllNonStartupJobs(
      @NotNull Class<T> entityClass,
      @NotNull RepositoryParam repositoryParam
  );

  List<? extends JobExecution> getAllPendingJobs(RepositoryParam repositoryParam);

  void deleteAllPendingJobs(RepositoryParam<?> repositoryParam);
}
