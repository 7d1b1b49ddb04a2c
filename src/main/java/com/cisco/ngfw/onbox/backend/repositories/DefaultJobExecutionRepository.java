/*
 * Stores job execution records through the management entity repository and mirrors each one into
 * a Quartz scheduler, so a stored job and its scheduled job share one key built from the record's
 * uuid and runtime class name. On create, the record is saved first and then scheduled, as a cron
 * trigger or a single fire-now trigger. On update and persist, the scheduler entry is rebuilt or
 * re-added and the stored record is written into the job's data map. Building a job detail always
 * creates a fresh QUEUED history entity, links it to the record, and places both in the data map
 * for the running job. Create and update are refused while the cache holds an upgrade-in-progress
 * key. Changes made inside an active Spring transaction are held in a tracker until that
 * transaction commits.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.jobs.JobAssociatedTransactionTracker;
import com.cisco.ngfw.onbox.backend.jobs.JobMapperFactory;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.utils.CronUtils;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Spring builds one instance and injects its collaborators through the constructor; the scheduler
 * factory supplies the single Quartz scheduler that every method below reads and changes.
 */
@Component
public class DefaultJobExecutionRepository implements JobExecutionRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultJobExecutionRepository.class);

    private SchedulerFactoryBean schedulerFactory;
    private ManagementEntityRepository managementEntityRepository;
    private JobMapperFactory jobMapperFactory;
    private JobAssociatedTransactionTracker jobAssociatedTransactionTracker;
    private NGFWCache ngfwCache;

    /**
     * Recorded on immediate jobs as their source address when the request carries none; it falls
     * back to "localhost" if the property is unset.
     */
    @Value("${ngfw.job.immediate.default.internal.ip:localhost}")
    private String defaultInternalIpAddress;

    @Autowired
    public DefaultJobExecutionRepository(SchedulerFactoryBean schedulerFactory,
                                         ManagementEntityRepository managementEntityRepository,
                                         JobMapperFactory jobMapperFactory,
                                         JobAssociatedTransactionTracker jobAssociatedTransactionTracker,
                                         NGFWCache ngfwCache) {
        this.schedulerFactory = schedulerFactory;
        this.managementEntityRepository = managementEntityRepository;
        this.jobMapperFactory = jobMapperFactory;
        this.jobAssociatedTransactionTracker = jobAssociatedTransactionTracker;
        this.ngfwCache = ngfwCache;
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) {
        return managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
    }

    @Override
    public <T extends JobExecution> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull RepositoryParam<?> repositoryParam) {
        // The count is the size of the returned list, not a separate total, so it matches whatever
        // the repository param let through.
        EntityList<T> entityList = new EntityList<>();
        entityList.setEntities(managementEntityRepository.getAllObjects(entityClass, repositoryParam));
        entityList.setCount(entityList.getEntities().size());
        return entityList;
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam) throws JobExceptions.JobCreateException, JobExceptions.JobAlreadyExistsException {
        // Only the presence of the key matters, not its value; any non-null entry blocks every new
        // job of every type.
        if (ngfwCache.getKey("isUpgradeRunning") != null) {
            LOGGER.error("Device Upgrade is currently running, cannot trigger any other jobs");
            throw new JobExceptions.JobCreateException(String.format("Device upgrade is in progress. Cannot trigger %s job. Try triggering updates post upgrade.", entityClass.getSimpleName()));
        }

        //A job type that already exists may only be added again by non-REST requests, and only if it allows multiple jobs
        if ((newObject.allowMultipleJobs() && repositoryParam.getRequestSource() != RepositoryParam.RequestSourceType.REST_CLIENT) || !jobTypeExistsInDb(entityClass, newObject)) {
            // This runs when the job type allows several jobs and the request does not come from a
            // REST client, or when no stored record of this class has the same schedule type. For
            // example, a REST client posting a second job of a type already stored gets
            // JobAlreadyExistsException, whatever allowMultipleJobs returns.
            newObject.setUser(repositoryParam.userName);

            // Only immediate jobs carry a source address; cron and startup records are left
            // without one.
            if (newObject instanceof JobExecutionImmediate) {
                ((JobExecutionImmediate) newObject).setIpAddress(Optional.ofNullable(repositoryParam.getIpAddress()).orElse(defaultInternalIpAddress));
            }

            // The record is saved before scheduling because the job and trigger keys are built
            // from the saved record's uuid.
            T createdJobExecutionEntity = managementEntityRepository.create(entityClass, newObject, repositoryParam);

            // Startup jobs are only stored here; nothing is put in the scheduler for them.
            if (!createdJobExecutionEntity.isExecuteOnAppStartup()) {
                if (isCronSchedule(newObject)) {
                    submitCronSchedule(createdJobExecutionEntity);
                } else {
                    submitImmediateSchedule(createdJobExecutionEntity);
                }

                // Called only after the schedule is submitted, so the tracker sees jobs that are
                // already queued but whose creating transaction has not committed.
                handleIfInTransaction(createdJobExecutionEntity);
            }

            return createdJobExecutionEntity;
        } else {
            throw new JobExceptions.JobAlreadyExistsException(String.format("A job execution entity for %s already exists. Multiple jobs of the same type cannot be created.", entityClass.getSimpleName()), null);
        }
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject, @NotNull RepositoryParam<?> repositoryParam) throws JobExceptions.JobNotFoundException, JobExceptions.JobUpdateException {
        // Same upgrade guard as create; delete and persist have no such check.
        if (ngfwCache.getKey("isUpgradeRunning") != null) {
            LOGGER.error("Device Upgrade is currently running, cannot update any other jobs");
            throw new JobExceptions.JobUpdateException(String.format("Device upgrade is in progress. Cannot update existing %s job. Try updating the job post upgrade.", entityClass.getSimpleName()), null);
        }
        T jobExecutionInDb = managementEntityRepository.getObjectByUuid(entityClass, updatedObject.getUuid(), repositoryParam);

        if (jobExecutionInDb != null) {
            // Immediate jobs cannot be edited. A job being changed into a startup job has its
            // scheduler entry removed and is then saved to the database.
            if (!isCronSchedule(jobExecutionInDb) && !jobExecutionInDb.isExecuteOnAppStartup()) {
                // A stored immediate job that is not a startup job cannot be edited; delete it and
                // create a new one instead.
                throw new JobExceptions.JobUpdateException("Only a cron/execute on app startup job can be updated.", null);
            } else if (updatedObject.isExecuteOnAppStartup()) {
                try {
                    // Removing the job also drops its triggers, so a job turned into a startup job
                    // stops firing; the stored record is then saved without any new schedule.
                    schedulerFactory.getScheduler().deleteJob(getJobKeyFor(jobExecutionInDb));
                } catch (SchedulerException e) {
                    // Only the cause of the scheduler exception is passed on, so its own message
                    // is not kept.
                    throw new JobExceptions.JobUpdateException("Failed to update job.", e.getCause());
                }
                return managementEntityRepository.update(entityClass, updatedObject, repositoryParam);
            }

            try {
                // The incoming object may lack the history link, so the stored one is copied over;
                // the schedule update below reads it to refresh the queued message.
                updatedObject.setJobHistoryUuid(jobExecutionInDb.getJobHistoryUuid());

                // The scheduler is changed before the database, so a SchedulerException here
                // leaves the stored record unchanged. A stored startup job that becomes a cron job
                // is not in the scheduler yet, so this call submits a new cron schedule for it.
                handleQuartzScheduleUpdate(updatedObject, repositoryParam);

                updatedObject = managementEntityRepository.update(entityClass, updatedObject, repositoryParam);
                // Writes the saved record into the scheduler's data map so the next run sees the
                // edited values rather than the ones captured when the job was scheduled.
                handleJobExecutionDbUpdate(updatedObject);

                handleIfInTransaction(updatedObject);

                return updatedObject;
            } catch (SchedulerException e) {
                throw new JobExceptions.JobUpdateException("Failed to update job.", e.getCause());
            }

        } else {
            throw new JobExceptions.JobNotFoundException(String.format("A %s job with uuid: %s was not found", entityClass.getSimpleName(), updatedObject.getUuid()), null);
        }
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) throws JobExceptions.JobInProgressException, JobExceptions.JobNotFoundException {
        T jobExecution = managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
        if (jobExecution != null) {
            // Built from the record read from the database, so the key matches the one used when
            // it was scheduled.
            JobKey jobKey = getJobKeyFor(jobExecution);
            // Throws JobInProgressException before anything is deleted, so a running job keeps
            // both its record and its schedule.
            removeSchedule(jobKey);
            // The database delete uses an internal param rather than the caller's.
            managementEntityRepository.delete(entityClass, uuid, RepositoryParam.internal());
            
            // Only a history entry that has not finished yet (neither SUCCESS nor FAILED) is
            // closed, as FAILED with a cancellation message.
            if (StringUtils.isNotBlank(jobExecution.getJobHistoryUuid())) {
                JobHistoryEntity jobHistoryEntity = managementEntityRepository.getObjectByUuid(JobHistoryEntity.class, jobExecution.getJobHistoryUuid(), repositoryParam);

                if (jobHistoryEntity != null && Stream.of(JobHistoryEntity.JobHistoryStatus.SUCCESS, JobHistoryEntity.JobHistoryStatus.FAILED).noneMatch(jobHistoryEntity.getStatus()::equals)) {
                    jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
                    jobHistoryEntity.setStatusMessage("Cancelled or rescheduled by User");
                    jobHistoryEntity.setEndDateTime(DateUtils.getCurrentDateTimeString());

                    // A queued entry that never started gets a start time equal to its end time,
                    // so both fields are filled.
                    if (StringUtils.isBlank(jobHistoryEntity.getStartDateTime())) {
                        jobHistoryEntity.setStartDateTime(DateUtils.getCurrentDateTimeString());
                    }

                    managementEntityRepository.update(JobHistoryEntity.class, jobHistoryEntity, repositoryParam);
                }
            }

            // Returns the record as it was read before deletion.
            return jobExecution;
        } else {
            throw new JobExceptions.JobNotFoundException(String.format("A %s job with uuid: %s was not found", entityClass.getSimpleName(), uuid), null);
        }
    }

    /**
     * The database write, the history refresh and the scheduler changes run in one transaction.
     */
    @Override
    @Transactional
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam) throws JobExceptions.JobUpdateException {
        T objectInDb = managementEntityRepository.getObjectByUuid(entityClass, newObject.getUuid(), repositoryParam);

        if (objectInDb != null) {
            // Keeps the existing history link, since the incoming object may not carry it.
            newObject.setJobHistoryUuid(objectInDb.getJobHistoryUuid());
        }

        // Unlike update, the database is written first and the scheduler second.
        newObject = managementEntityRepository.persist(entityClass, newObject, repositoryParam);

        try {
            // If the job is not in the scheduler and is not a startup job, it is submitted here,
            // which also creates a new history entity through getJobDetailFor.
            handleQuartzScheduleUpdate(newObject, repositoryParam);

            // For a brand-new record there is no older data map to refresh.
            if (objectInDb != null) {
                handleJobExecutionDbUpdate(newObject);
            }

            return newObject;
        } catch (SchedulerException e) {
            throw new JobExceptions.JobUpdateException("Failed to update job.", e.getCause());
        }
    }

    @Override
    public <T extends JobExecution> boolean hasRunningJob(Class<T> jobExecution, String uuid, RepositoryParam repositoryParam) {
        try {
            return schedulerFactory.getScheduler().getCurrentlyExecutingJobs().stream()
                    .anyMatch(jobExecutionContext -> {
                        JobExecution dataMapJobExecution = (JobExecution) jobExecutionContext.getMergedJobDataMap().get("jobExecution");
                        return jobExecution.isInstance(dataMapJobExecution) && StringUtils.equals(dataMapJobExecution.getUuid(), uuid);
                    });
        } catch (SchedulerException e) {
            LOGGER.error("Failed to get executing jobs from scheduler.", e);
            return false;
        }
    }

    @Override
    public <T extends JobExecution> EntityList<T> getAllNonStartupJobs(@NotNull Class<T> entityClass, @NotNull RepositoryParam param) {
        EntityList<T> entityList = new EntityList<>();

        // Startup jobs are filtered out in memory after loading every record the param allows, and
        // the count is taken from the filtered list.
        List<T> entities = getAll(entityClass, param).getEntities().stream()
            .filter(job -> !job.isExecuteOnAppStartup())
            .collect(Collectors.toList());

        entityList.setEntities(entities);
        entityList.setCount(entities.size());
        return entityList;
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> S newJobHistoryEntityFor(T jobExecutionEntity) {
        // History entries are created and linked with internal access, whatever the caller's
        // param.
        RepositoryParam repositoryParam = RepositoryParam.internal();

        try {
            LOGGER.info("Creating new job history for entity: " + jobExecutionEntity.getClass().getSimpleName());

            // Created by reflection, so every history class needs an accessible no-argument
            // constructor.
            S jobHistoryEntity = jobExecutionEntity.getJobHistoryEntityClass().newInstance();

            jobHistoryEntity.setJobName(jobExecutionEntity.getJobName());
            jobHistoryEntity.setScheduleUuid(jobExecutionEntity.getUuid());
            // Jobs with no user recorded are attributed to "system-user".
            jobHistoryEntity.setUser(StringUtils.isNotBlank(jobExecutionEntity.getUser()) ? jobExecutionEntity.getUser() : "system-user");
            // Sets the queued text, which for a valid cron job names the next fire time.
            updateJobHistoryEntityQueuedMessage(jobExecutionEntity, jobHistoryEntity);
            jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.QUEUED);

            jobHistoryEntity = managementEntityRepository.create(jobExecutionEntity.getJobHistoryEntityClass(), jobHistoryEntity, repositoryParam);

            // The record is updated with the new history uuid so later update, delete and persist
            // calls can find and close this entry.
            jobExecutionEntity.setJobHistoryUuid(jobHistoryEntity.getUuid());
            jobExecutionEntity = managementEntityRepository.update((Class<T>) jobExecutionEntity.getClass(), jobExecutionEntity, repositoryParam);

            return jobHistoryEntity;
        } catch (Exception e) {
            LOGGER.error(String.format("Unable to create new job history entity for %s job", jobExecutionEntity.getClass().getSimpleName()), e);
            // Any failure is logged and null is returned, so generateJobData then stores null
            // under "jobHistory".
            return null;
        }
    }

    @Override
    public List<? extends JobExecution> getAllPendingJobs(RepositoryParam repositoryParam) {
        // Loads records of every job execution type, not one class.
        Collection<JobExecution> jobExecutionEntityList = managementEntityRepository.getAllObjects(JobExecution.class, repositoryParam);
        // Taken once before filtering, so every record is compared with the same snapshot of
        // running jobs.
        List<JobExecutionContext> currentlyExecutingJobExecutionContexts = getCurrentlyExecutingJobContexts();

        return jobExecutionEntityList.stream()
                .filter(jobExecution -> {
                    try {
                        JobKey jobExecutionKey = getJobKeyFor(jobExecution);
                        // A record counts as pending when its job key is in the scheduler and no
                        // running job has that key. For example, a startup job that was never
                        // scheduled fails the first test and is left out.
                        return schedulerFactory.getScheduler().checkExists(jobExecutionKey) && currentlyExecutingJobExecutionContexts.stream()
                                .noneMatch(context -> context.getJobDetail().getKey().equals(jobExecutionKey));
                    } catch (SchedulerException e) {
                        LOGGER.error("Failed to check if job key exists with scheduler.", e);
                        return false;
                    }
                }).collect(Collectors.toList());
    }

    @Override
    public void deleteAllPendingJobs(RepositoryParam<?> repositoryParam) {
        // Uses the caller's param both for finding the pending jobs and for the deletes.
        List<? extends JobExecution> pendingJobExecutionList = getAllPendingJobs(repositoryParam);

        pendingJobExecutionList.forEach(jobExecution -> {

            try {
                // Runs the full delete for each job, including the in-progress check and closing
                // its history entry.
                delete(jobExecution.getClass(), jobExecution.getUuid(), repositoryParam);

                if (StringUtils.isNotBlank(jobExecution.getJobHistoryUuid())) {
                    JobHistoryEntity jobHistoryEntity = managementEntityRepository.getObjectByUuid(JobHistoryEntity.class, jobExecution.getJobHistoryUuid(), repositoryParam);

                    if (jobHistoryEntity.getStatus() != JobHistoryEntity.JobHistoryStatus.FAILED && jobHistoryEntity.getStatus() != JobHistoryEntity.JobHistoryStatus.SUCCESS) {
                        jobHistoryEntity.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
                        jobHistoryEntity.setStatusMessage("Activity auto-cancelled by System");
                        jobHistoryEntity.setEndDateTime(DateUtils.getCurrentDateTimeString());

                        managementEntityRepository.update(JobHistoryEntity.class, jobHistoryEntity, repositoryParam);
                    }
                }
            } catch (JobExceptions.JobInProgressException | JobExceptions.JobNotFoundException e) {
                // Failures are logged per job, so one job that cannot be deleted does not stop the
                // others.
                LOGGER.error("Exception while deleting pending jobs", e);
            }
        });
    }

    private <T extends JobExecution<S>, S extends JobHistoryEntity> void handleIfInTransaction(T jobExecution) {
        // Outside a transaction nothing is tracked and no callback is registered.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            LOGGER.info("An active transaction that modified " + jobExecution.getJobName() + " was found. Adding it to jobs transaction manager to be handled during job execution.");

            jobAssociatedTransactionTracker.add(jobExecution);    //Tracked until the surrounding transaction commits

            // The callback is bound to the current transaction and runs only once that transaction
            // has committed.
            TransactionSynchronizationManager.registerSynchronization(
                    new TransactionSynchronization() {
                        @Override
                        public void afterCommit() {
                            LOGGER.info("Active transaction that modified " + jobExecution.getJobName() + " committed. Removing it from jobs transaction manager.");

                            jobAssociatedTransactionTracker.remove(jobExecution);
                            //Remove from the pool once commit is complete
                        }
                    });
        }
    }

    /**
     * If the job is already in the scheduler, a new trigger built from the current record replaces
     * the old one, or is added with the job if no trigger exists. Otherwise the job is submitted
     * fresh, unless it is a startup job.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> void handleQuartzScheduleUpdate(T jobExecution, RepositoryParam repositoryParam) throws SchedulerException {
        if (schedulerFactory.getScheduler().checkExists(getJobKeyFor(jobExecution))) {

            ScheduleBuilder<? extends Trigger> scheduleBuilder = generateScheduleBuilder(jobExecution);

            // The trigger keeps the same key as before, so rescheduling swaps it in place.
            Trigger newJobTrigger = TriggerBuilder.newTrigger()
                    .withSchedule(scheduleBuilder)
                    .withIdentity(getTriggerKeyFor(jobExecution))
                    .startNow()
                    .build();

            if (schedulerFactory.getScheduler().checkExists(getTriggerKeyFor(jobExecution))) {
                schedulerFactory.getScheduler().rescheduleJob(getTriggerKeyFor(jobExecution), newJobTrigger);
            } else {
                // The replace flag overwrites the stored job detail; getJobDetailFor also creates
                // and links a new history entity here.
                schedulerFactory.getScheduler().scheduleJob(getJobDetailFor(jobExecution), Collections.singleton(newJobTrigger), true);
            }


            //Refresh the status message of a history entry that is still queued
            if (StringUtils.isNotBlank(jobExecution.getJobHistoryUuid())) {
                // A queued entry gets its message recomputed, for example the next cron fire time
                // after a schedule change.
                JobHistoryEntity jobHistoryEntity = managementEntityRepository.getObjectByUuid(JobHistoryEntity.class, jobExecution.getJobHistoryUuid(), repositoryParam);

                if (jobHistoryEntity != null && jobHistoryEntity.getStatus() == JobHistoryEntity.JobHistoryStatus.QUEUED) {
                    updateJobHistoryEntityQueuedMessage(jobExecution, jobHistoryEntity);
                    managementEntityRepository.update(JobHistoryEntity.class, jobHistoryEntity, repositoryParam);
                }
            }

        } else if (!jobExecution.isExecuteOnAppStartup()) {
            // Reached for records not yet in the scheduler, such as a startup job turned into a
            // cron job.
            if (jobExecution instanceof JobExecutionCron) {
                submitCronSchedule(jobExecution);
            } else if (jobExecution instanceof JobExecutionImmediate) {
                submitImmediateSchedule(jobExecution);
            }
        }
    }

    /**
     * Quartz returns the first fire time; a SchedulerException is turned into the unchecked
     * ApplicationException, so create does not declare it.
     */
    private Date submitSchedule(JobDetail jobDetail, Trigger trigger) {
        LOGGER.info("Adding new JobSchedule: {}", jobDetail.getKey().toString());

        try {
            return schedulerFactory.getScheduler().scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            LOGGER.info("Failed to submit job schedule {} ", trigger.toString());
            throw new ApplicationException("Failed to submit job schedule", e);
        }
    }

    /**
     * Returns whether the scheduler held the job; an unknown key gives false rather than an error.
     */
    private boolean removeSchedule(JobKey jobKey) throws JobExceptions.JobInProgressException {
        try {
            // Quartz reports a run time of -1 until a run has finished, so this matches only runs
            // still in progress for this key.
            if (schedulerFactory.getScheduler().getCurrentlyExecutingJobs().stream()
                    .anyMatch(context -> context.getJobDetail().getKey().equals(jobKey) && context.getJobRunTime() == -1L)) {
                throw new JobExceptions.JobInProgressException(String.format("Cannot remove a job that is in progress. Job key: %s", jobKey.toString()), null);
            }

            return schedulerFactory.getScheduler().deleteJob(jobKey);
        } catch (SchedulerException e) {
            LOGGER.error("Error deleting job: {}", jobKey.toString());
            throw new ApplicationException("Failed to remove job schedule", e);
        }
    }

    /**
     * A fire-now trigger with a simple schedule and no repeat, so the job runs once as soon as a
     * worker is free.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity, U extends NgfwJob> JobKey submitImmediateSchedule(T jobExecutionEntity) {
        JobKey jobKey = getJobKeyFor(jobExecutionEntity);

        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(getTriggerKeyFor(jobExecutionEntity))
                .startNow()
                .withSchedule(generateScheduleBuilder(jobExecutionEntity))
                .build();

        Date timeSubmitted = submitSchedule(getJobDetailFor(jobExecutionEntity), trigger);
        LOGGER.info("Successfully submitted new schedule {}", timeSubmitted.toString());

        return jobKey;
    }

    /**
     * The cron builder sets the repeat pattern; startNow only sets the earliest time the trigger
     * may fire.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> JobKey submitCronSchedule(T jobExecutionEntity) {
        JobKey jobKey = getJobKeyFor(jobExecutionEntity);

        Trigger trigger = TriggerBuilder.newTrigger()
                .withSchedule(generateScheduleBuilder(jobExecutionEntity))
                .withIdentity(getTriggerKeyFor(jobExecutionEntity))
                .startNow()
                .build();

        Date timeSubmitted = submitSchedule(getJobDetailFor(jobExecutionEntity), trigger);
        LOGGER.info("Successfully submitted new schedule {}", timeSubmitted.toString());
        return jobKey;
    }

    /**
     * Calling this creates and stores a new history entity each time and links it to the record,
     * so every job detail build adds a history entry.
     */
    private <T extends JobExecution<S>, S extends JobHistoryEntity> JobDataMap generateJobData(T jobExecution) {
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("jobExecution", jobExecution);
        jobDataMap.put("jobHistory", newJobHistoryEntityFor(jobExecution));

        return jobDataMap;
    }

    private <T extends JobExecution> boolean isCronSchedule(T newObject) {
        // Checked on the runtime class, so subclasses of JobExecutionCron count as cron jobs.
        return JobExecutionCron.class.isAssignableFrom(newObject.getClass());
    }

    private <T extends JobExecution<S>, S extends JobHistoryEntity> boolean jobTypeExistsInDb(Class<T> jobExecutionClass, T newObject) {
        // Compares schedule types among all stored records of the given class, loaded with
        // internal access regardless of the caller.
        return getAll(jobExecutionClass, RepositoryParam.internal()).getEntities().stream()
                .anyMatch(j -> j.getScheduleType().equals(newObject.getScheduleType()));
    }

    private JobKey getJobKeyFor(JobExecution jobExecution) {
        // For a record with uuid u1 whose class is named Foo, the key is name u1 in group Foo, so
        // the same uuid in two classes gives two keys.
        return new JobKey(jobExecution.getUuid(), jobExecution.getClass().getSimpleName());
    }

    private <T extends JobExecution<S>, S extends JobHistoryEntity> TriggerKey getTriggerKeyFor(T jobExecution) {
        // Same group as the job key with a "trigger-" prefix, so the uuid u1 gives trigger-u1 in
        // group Foo.
        return new TriggerKey("trigger-" + jobExecution.getUuid(), jobExecution.getClass().getSimpleName());
    }

    private List<JobExecutionContext> getCurrentlyExecutingJobContexts() {
        try {
            // Errors give an empty list, so getAllPendingJobs then treats no job as running.
            return schedulerFactory.getScheduler().getCurrentlyExecutingJobs();
        } catch (SchedulerException e) {
            LOGGER.error("Failed to get currently executing jobs", e);
            return Collections.emptyList();
        }
    }

    private <T extends JobExecution> ScheduleBuilder<? extends Trigger> generateScheduleBuilder(T jobExecution) {
        ScheduleBuilder<? extends Trigger> scheduleBuilder = null;

        // Cron runtimes are converted to Quartz syntax and evaluated in UTC; missed fire times are
        // ignored instead of replayed.
        if (jobExecution instanceof JobExecutionCron) {
            JobExecutionCron jobExecutionCron = (JobExecutionCron) jobExecution;
            try {
                String adjustedCron = CronUtils.adjustToQuartzCron(jobExecutionCron.getRunTimes());
                scheduleBuilder = CronScheduleBuilder.cronSchedule(adjustedCron)
                        .inTimeZone(TimeZone.getTimeZone("UTC"))
                        .withMisfireHandlingInstructionIgnoreMisfires();
            } catch (ParseException e) {
                // An invalid cron string does not fail the request; the job is scheduled to run
                // once, like an immediate job.
                LOGGER.warn("Cron string for job is invalid, scheduling as an immediate job.");

                scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                        .withMisfireHandlingInstructionIgnoreMisfires();
            }
        } else if (jobExecution instanceof JobExecutionImmediate) {
            scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                    .withMisfireHandlingInstructionIgnoreMisfires();
        }

        // Stays null for a record that is neither cron nor immediate.
        return scheduleBuilder;
    }

    private JobDetail getJobDetailFor(JobExecution jobExecution) {
        // The mapper picks a job class from the record and history classes; if it returns null, no
        // job detail is built and null is returned.
        NgfwJob ngfwJob = jobMapperFactory.getJob(jobExecution.getClass(), jobExecution.getJobHistoryEntityClass());

        JobDetail jobDetail = null;
        if (ngfwJob != null) {
            // Quartz creates its own job instance from this class for each run, so only the class
            // of the mapped job is used here.
            jobDetail = JobBuilder.newJob(ngfwJob.getClass())
                    .withIdentity(getJobKeyFor(jobExecution))
                    .usingJobData(generateJobData(jobExecution))
                    .build();
        }

        return jobDetail;
    }

    /**
     * The runTimes string is adjusted to Quartz format and validated there. The message
     * shows the next fire time after now. If anything fails, the generic "Task execution queued"
     * text is used.
     */
    private void updateJobHistoryEntityQueuedMessage(JobExecution jobExecution, JobHistoryEntity jobHistoryEntity) {
        if (jobExecution instanceof JobExecutionCron && StringUtils.isNotBlank(((JobExecutionCron) jobExecution).getRunTimes())) {
            CronExpression cronExpression = null;
            try {
                String adjustedCron = CronUtils.adjustToQuartzCron(((JobExecutionCron) jobExecution).getRunTimes());
                cronExpression = new CronExpression(adjustedCron);
                jobHistoryEntity.setStatusMessage("Scheduled automatic execution of " + jobExecution.getJobName() + " at " + cronExpression.getNextValidTimeAfter(new Date()));
            } catch (ParseException e) {
                LOGGER.error("Error while parsing cron string, setting job status message to default string.");
                jobHistoryEntity.setStatusMessage("Task execution queued");
            }
        } else {
            jobHistoryEntity.setStatusMessage("Task execution queued");
        }
    }

    /**
     * Only jobs already in the scheduler are refreshed; one that is missing is left alone.
     */
    private void handleJobExecutionDbUpdate(JobExecution jobExecution) throws SchedulerException {
        //If the job exists in the scheduler, store the updated job execution object in its job data map
        if (schedulerFactory.getScheduler().checkExists(getJobKeyFor(jobExecution))) {
            JobDetail jobDetail = schedulerFactory.getScheduler().getJobDetail(getJobKeyFor(jobExecution));
            jobDetail.getJobDataMap().put("jobExecution", jobExecution);

            // Re-adding with replace keeps the existing triggers and stores the changed data map,
            // and the last flag lets a non-durable job be stored.
            schedulerFactory.getScheduler().addJob(jobDetail, true, true);
        }
    }

    @PreDestroy
    void preDestroy() throws SchedulerException {
        // Waits for running jobs to finish before the scheduler stops, so jobs are not cut off
        // when the application context closes.
        schedulerFactory.getScheduler().shutdown(true);
    }
}
