package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NgfwJobListener implements JobListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwJobListener.class);

    private final JobExecutionRepository jobExecutionRepository;
    private final JobHistoryEntityRepository jobHistoryEntityRepository;
    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public NgfwJobListener(JobExecutionRepository jobExecutionRepository,
                           JobHistoryEntityRepository jobHistoryEntityRepository,
                           ManagementEntityRepository managementEntityRepository) {
        this.jobExecutionRepository = jobExecutionRepository;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        LOGGER.info(context.getJobInstance().getClass().getSimpleName() + " is going to be executed.");
        handleJobHistoryEntity(context);
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        LOGGER.warn("Job " + context.getJobInstance().getClass().getSimpleName() + " has been vetoed to run by the scheduler.");
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
        handleJobExecutionDeletion(context);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Runs just before each fire: it trims old histories, reloads the job and its history from
     * storage, and makes a fresh history when there is none or the last run ended.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void handleJobHistoryEntity(JobExecutionContext context) {

        // Grab the job execution from the context and check if it exists in the database.
        T jobExecution = (T) context.getMergedJobDataMap().get("jobExecution");

        // Grab the job history from the context and check if it exists in the database.
        S jobHistory = (S) context.getMergedJobDataMap().get("jobHistory");

        // Before we create a new job history, clean out the oldest ones based on how many
        // each job declares to store in history
        if (jobExecution != null) {
            handleTotalJobsToStoreInHistory(context, jobExecution);
        }

        // The job in the data map may be stale; it is replaced with the stored copy so the
        // end-of-run handler reads current flags.
        if (jobExecution != null) {
            // Retrieve the newest version of the job entity from the database.
            jobExecution = (T) managementEntityRepository.getObjectByUuid(jobExecution.getClass(),
                    jobExecution.getUuid(), RepositoryParam.internal());

            // Now place the job entity into the quartz context so we can reference it at the end of the job's run.
            context.getJobDetail().getJobDataMap().put("jobExecution", jobExecution);
        }

        if (jobHistory != null) {
            // Retrieve the newest version of the job history from the database.
            jobHistory = (S) managementEntityRepository.getObjectByUuid(jobHistory.getClass(),
                    jobHistory.getUuid(), RepositoryParam.internal());
        }

        // Is there no job history, or has it already completed?
        if (jobHistory == null
                || jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.FAILED
                || jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.SUCCESS) {
            LOGGER.info("Creating new job history entity for job " + context.getJobInstance().getClass().getSimpleName());

            // Create a job history to encapsulate the events as the job runs.
            context.getJobDetail().getJobDataMap().put("jobHistory", jobExecutionRepository.newJobHistoryEntityFor(jobExecution));
        }
    }

    // Check if count of JobHistories for this JobExecution is greater than totalJobsToStoreInHistory
    // If so, delete the older histories depending on what that difference is
    // Only SUCCESS or FAILED JobHistories will be removed
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void handleTotalJobsToStoreInHistory(JobExecutionContext context, T jobExecution) {
        int totalJobsToStoreInHistory = ((NgfwJob) context.getJobInstance()).getTotalJobsToStoreInHistory();

        // Trimming assumes a non-null job; callers pass only a non-null job.
        if (jobHistoryEntityRepository.getCount(jobExecution.getJobHistoryEntityClass(),
                RepositoryParam.internal()) > totalJobsToStoreInHistory) {
            EntityList<S> jobHistoryEntities = jobHistoryEntityRepository.getAll(jobExecution.getJobHistoryEntityClass(),
                    RepositoryParam.internal());

            //sort the history by creation time, newest first, to do the actual deletion
            jobHistoryEntities.getEntities().stream()
                    .sorted((h1, h2) -> Long.compare(h2.getCreatedEpoch(), h1.getCreatedEpoch()))
                    .skip(totalJobsToStoreInHistory)
                    .filter(jh -> jh.getStatus() == JobHistoryEntity.JobHistoryStatus.SUCCESS ||
                            jh.getStatus() == JobHistoryEntity.JobHistoryStatus.FAILED)
                    .forEach(jh -> jobHistoryEntityRepository.delete(jobExecution.getJobHistoryEntityClass(), jh.getUuid(), RepositoryParam.internal()));
        }
    }

    /**
     * Runs after each fire, whether or not the job threw an exception.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void handleJobExecutionDeletion(JobExecutionContext context) {
        // Grab the job execution from the context and check if it exists in the database.
        T jobExecution = (T) context.getMergedJobDataMap().get("jobExecution");

        if (jobExecution != null) {
            // Retrieve the newest version of the job entity from the database.
            jobExecution = (T) managementEntityRepository.getObjectByUuid(jobExecution.getClass(),
                    jobExecution.getUuid(), RepositoryParam.internal());

            // Now place the job entity into the quartz context so we can reference it at the end of the job's run.
            context.getJobDetail().getJobDataMap().put("jobExecution", jobExecution);
        }

        if (jobExecution == null) {
            return;
        }

        // Check if the execution of the job has finished and should not ever again.
        if (context.getNextFireTime() == null && jobExecution.isDeleteJobExecutionAfterScheduleComplete()) {
            LOGGER.info(String.format("%s job execution has completed and will not run again. Deleting entity.",
                    jobExecution.getClass().getSimpleName()));
            try {
                jobExecutionRepository.delete(JobExecution.class, jobExecution.getUuid(), RepositoryParam.internal());
            } catch (JobExceptions.JobInProgressException | JobExceptions.JobNotFoundException e) {
                LOGGER.error("Failed to automatically delete completed job execution object.", e);
            }
        } else if (context.getNextFireTime() != null) {
            // Otherwise, we still have more work to do to the job and we should create a job history for later.
            context.getJobDetail().getJobDataMap().put("jobHistory", jobExecutionRepository.newJobHistoryEntityFor(jobExecution));

            // Since we are about to create a job history,
            handleTotalJobsToStoreInHistory(context, jobExecution); // see if we need to delete the oldest ones based on the total stored.
        }
    }
}
