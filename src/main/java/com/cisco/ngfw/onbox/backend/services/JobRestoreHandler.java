package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.utils.CronUtils;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobRestoreHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JobRestoreHandler.class);

    /**
     * Keyed by the exact runtime class a JobRestore reports; a later bean reporting the same class
     * replaces the earlier one. Lookups by a subclass do not fall back to a parent entry.
     */
    private Map<Class<? extends JobExecution>, JobRestore> jobExecutionToJobRestoreTypeMap = new HashMap<>();
    private JobHistoryEntityRepository jobHistoryEntityRepository;
    private JobExecutionRepository jobExecutionRepository;

    private List<JobHistoryEntityListener> jobHistoryEntityListeners = Collections.emptyList();

    @Autowired
    public JobRestoreHandler(JobHistoryEntityRepository jobHistoryEntityRepository, JobExecutionRepository jobExecutionRepository) {
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        this.jobExecutionRepository = jobExecutionRepository;
    }

    @Autowired(required = false)
    public void setJobHistoryEntityListeners(List<JobHistoryEntityListener> jobHistoryEntityListeners) {
        this.jobHistoryEntityListeners = jobHistoryEntityListeners;
    }

    /**
     * Optional injection: with no JobRestore beans the map stays empty, so restore only logs
     * warnings and every stuck history is failed by default.
     */
    @Autowired(required = false)
    public void generateJobClassRestoreMap(List<JobRestore> jobRestoreList) {
        jobRestoreList.forEach(jobRestore -> jobExecutionToJobRestoreTypeMap.put(jobRestore.getJobExecutionClass(), jobRestore));
    }

    /**
     * Order matters: stuck histories are failed first so restorers see settled state, and the post
     * step runs last so it sees whatever the restorers rescheduled or changed.
     */
    public void restoreJobs(List<Class<? extends JobExecution>> jobRestoreClassesOrder) {
        preRestore();
        restore(jobRestoreClassesOrder);
        postRestore();
    }

    /**
     * Runs before any scheduler restore, so a history still marked in progress here can only be
     * left over from before the restart, unless hasRunningJob reports otherwise.
     */
    private void preRestore() {
        LOGGER.info("Starting jobs pre-cleanup logic on startup...");

        RepositoryParam<?> param = RepositoryParam.internal();
        Collection<JobExecution> jobExecutionEntities = jobExecutionRepository.getAll(JobExecution.class, RepositoryParam.internal()).getEntities();

        jobExecutionEntities.forEach(jee -> {
            // Only set history jobs to 'FAILED' for jobs which:
            // 0) have an associated history and are not currently running.
            // 1) We haven't told the backend to skip this.
            if (StringUtils.isNotBlank(jee.getJobHistoryUuid())
                    && !jobExecutionRepository.hasRunningJob(jee.getClass(), jee.getUuid(), param)
                    && shouldFailStuckJobHistory(jee.getClass())) {
                failStuckJobHistory(param, jee);
            }
        });
    }

    /**
     * Only histories not yet completed are touched; a missing or completed history is left as is,
     * so running this twice does no harm.
     */
    private void failStuckJobHistory(RepositoryParam<?> param, JobExecution jobExecution) {
        LOGGER.info("Removing immediate job: " + jobExecution.getJobName());

        // Find the current history job linked to this job execution entity.
        JobHistoryEntity jobHistoryEntity = jobHistoryEntityRepository.getObjectByUuid(JobHistoryEntity.class, jobExecution.getJobHistoryUuid(), param);

        // If the job history entity exists and is not in a completed state...
        if (jobHistoryEntity != null && !jobHistoryEntity.getStatus().isCompleted()) {
            LOGGER.info("Updating job history entity of job: " + jobExecution.getJobName());

            // Tell the history its cancelled.
            jobHistoryEntity.setStatusMessage("Activity auto-cancelled by System");
            jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
            jobHistoryEntity.setEndDateTime(DateUtils.getCurrentDateTimeString());

            //Sometimes the job may have been queued but not actually started
            //Ensure the job has a start time as well as an end time
            if(StringUtils.isBlank(jobHistoryEntity.getStartDateTime())){
                jobHistoryEntity.setStartDateTime(DateUtils.getCurrentDateTimeString());
            }

            jobHistoryEntityRepository.update(JobHistoryEntity.class, jobHistoryEntity, param);

            // Listeners are told only after the update is persisted, so they see the stored FAILED
            // state.
            jobHistoryEntityListeners.forEach(jhel -> jhel.onStateChange(jobHistoryEntity));
        }
    }

    private void restore(List<Class<? extends JobExecution>> jobExecutionClassesOrder) {
        LOGGER.info("Starting job restore logic...");
        // Classes are restored strictly in the given order; classes without a registered restorer
        // are skipped with a warning and do not stop later ones.
        jobExecutionClassesOrder.forEach(jobExecutionClass -> {
            if (jobExecutionToJobRestoreTypeMap.containsKey(jobExecutionClass)) {
                LOGGER.info("Executing " + jobExecutionClass.getSimpleName() + " restore");
                jobExecutionToJobRestoreTypeMap.get(jobExecutionClass).restore();
            } else {
                LOGGER.warn(String.format("Job restore bean not found for %s", jobExecutionClass.getSimpleName()));
            }
        });
    }

    /**
     * Runs after restore, so jobs that restorers just scheduled are what get re-read here.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void postRestore() {
        RepositoryParam repositoryParam = RepositoryParam.internal();

        LOGGER.info("Starting jobs post-cleanup logic on startup... ");

        // Retrieve all the jobs in the database.
        EntityList<JobExecution> jobExecutionCollection = jobExecutionRepository.getAll(JobExecution.class, repositoryParam);

        // Separate them into two lists: those with 'executeOnAppStartup' set to true on the job,
        //  and those with that property set to false.
        Map<Boolean, List<JobExecution>> mapOfExecuteOnAppStartup = jobExecutionCollection.getEntities()
                .stream().collect(Collectors.partitioningBy(JobExecution::isExecuteOnAppStartup));

        // Perform the following logic only for the list containing,
        //  jobs with 'executeOnAppStartup'property set to true.
        mapOfExecuteOnAppStartup.get(true).forEach(jobExecution -> {
            // We want to set 'executeOnAppStartup' to false so it doesn't execute when we startup if rebooted again.
            // So lets set the property to false when a job is scheduled and the appliance has been rebooted.
            jobExecution.setExecuteOnAppStartup(false);
            updateJob(jobExecution, repositoryParam);
        });

        /* The following logic is to handle only the jobs with 'executeOnAppStartup' set to false. */
        // For these jobs, we want them to be deleted after the schedule is complete.
        mapOfExecuteOnAppStartup.get(false).forEach(jobExecution -> {
            // Grab the jobHistoryEntity to see if there is history related to the job the scheduler just finished.
            JobHistoryEntity jobHistoryEntity = Optional.ofNullable(jobExecution.getJobHistoryUuid())
                    .map(id -> jobHistoryEntityRepository.getObjectByUuid(JobHistoryEntity.class, id, repositoryParam))
                    .orElse(null);

            // Is the job history entity missing or completed?
            if (jobHistoryEntity == null || jobHistoryEntity.getStatus().isCompleted()) {

                // If the job execution is immediate type and we've set it to be deleted,
                //  just delete it from the database.
                if (jobExecution instanceof JobExecutionImmediate) {
                    // Immediate jobs are one-shot, so a missing or completed history means they
                    // are done.
                    deleteJobIfAllowed(jobExecution, repositoryParam);
                } else if (jobExecution instanceof JobExecutionCron) {// If the job is type cron...
                    try {
                        String adjustedCron = CronUtils.adjustToQuartzCron(((JobExecutionCron) jobExecution).getRunTimes());
                        CronExpression cronExpression = new CronExpression(adjustedCron);

                        // If the cron job does not exist in the future, we should delete it.
                        if (cronExpression.getNextValidTimeAfter(new Date()) == null) {
                            deleteJobIfAllowed(jobExecution, repositoryParam);
                        } else {// otherwise, we should update it.
                            updateJob(jobExecution, repositoryParam);
                        }
                    } catch (ParseException e) {// Invalid cron?
                        LOGGER.warn("\n====================== ATTN ======================\n" +
                                    jobExecution.getClass().getSimpleName() + " cron job has an invalid cron string, continuing.\n" +
                                    "=================================================");
                    }
                }
            }
        });
    }

    /**
     * Deletion is opt-in per job; not-found or in-progress errors are logged and swallowed so one
     * job cannot abort the startup pass.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void deleteJobIfAllowed(T jobExecution, RepositoryParam repositoryParam) {
        try {
            if (!jobExecution.isDeleteJobExecutionAfterScheduleComplete()) {
                LOGGER.info("Delete job execution after schedule complete is set to false, not deleting job: " + jobExecution.getClass().getSimpleName());
                return;
            }
            LOGGER.info("Deleting job execution entity " + jobExecution.getJobName() + "/" + jobExecution.getUuid());
            jobExecutionRepository.delete(jobExecution.getClass(), jobExecution.getUuid(), repositoryParam);
        } catch (JobExceptions.JobNotFoundException | JobExceptions.JobInProgressException e) {
            LOGGER.error("Caught an exception while deleting a job execution. Continuing...", e);
        }
    }

    /**
     * Update failures are logged and swallowed for the same reason as deletes.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void updateJob(T jobExecution, RepositoryParam repositoryParam) {
        try {
            jobExecutionRepository.update((Class<T>) jobExecution.getClass(), jobExecution, repositoryParam);
        } catch (JobExceptions.JobNotFoundException | JobExceptions.JobUpdateException e) {
            LOGGER.error("Caught an exception while updating a job execution. Continuing...", e);
        }
    }

    /**
     * With no restorer registered for the class, interrupted histories are failed by default.
     */
    private boolean shouldFailStuckJobHistory(Class<? extends JobExecution> jobClass) {
        JobRestore jobRestore = jobExecutionToJobRestoreTypeMap.get(jobClass);
        if (jobRestore == null) {
            return true;
        }

        return jobRestore.shouldCancelInterruptedJob();
    }

}
