package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.graphdb.TransactionFailureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Base task that will be created for a repeating job.
 */
public abstract class ScheduleHandler<S extends JobExecution, T extends JobHistoryEntity> implements Runnable {
    private S schedule;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    private  LockManager lockManager;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    private AuditService auditService;


    protected static final long MAX_TIMEOUT_IN_HOURS = 5;

    private static final Logger logger = LoggerFactory.getLogger(ScheduleHandler.class);
    private static final int DEFAULT_MAX_NUM_JOB_HISTORY = 10;
    private static final String UTC_TIMEZONE = "UTC";

    /**
     * The user name starts empty and run() replaces it with the schedule's user, so history
     * records created through initializeJob before run() are written with an empty user name.
     */
    private final RepositoryParam param = new RepositoryParam<>().userName("");
    /**
     * SimpleDateFormat is not thread-safe. Sharing this instance is only sound while one thread at
     * a time uses a given handler.
     */
    protected final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");

    private Class<T> entityClass; //Needs to be a concrete class

    private JobExecutionRepository<S> jobExecutionRepository;

    private T savedJobHistoryEntity;

    private T currentJobHistory;


    /**
     * The unchecked cast to S is not checked here, so a wrong JobExecution subtype only fails
     * later where S-specific members are used. If newInstance fails, currentJobHistory stays null
     * and initializeJob and logStatusMessage do nothing.
     */
    public ScheduleHandler(JobExecution schedule, Class<T> entityClass) {
        try {
            this.schedule = (S) schedule;
            this.entityClass = entityClass;
            // History timestamps are formatted in UTC with a zone suffix, for example "2020-01-02
            // 03:04:05Z".
            df.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));
            currentJobHistory = entityClass.newInstance();
        } catch (Exception e) {
            logger.error("Cannot instantiate Job History" + e.getMessage());
        }
    }

    public ScheduleHandler() {
        logger.debug("Default constructor called");
        schedule = null;
        currentJobHistory = null;
    }

    public void setRepository(JobExecutionRepository<S> jobExecutionRepository) {
        this.jobExecutionRepository = jobExecutionRepository;
    }

    /**
     * Persists a QUEUED history record before the job runs. A failure during creation is rethrown
     * so the caller knows no record exists.
     */
    public void initializeJob() {
        if (null != currentJobHistory) {
            try {
                savedJobHistoryEntity = addNewJobHistoryEntity(currentJobHistory);
                logger.debug("Initialized JobHistory:" + savedJobHistoryEntity);
            } catch (Exception e) {
                logger.error("Cannot instantiate Job History in QUEUED state: " + e.getMessage());
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw e;
            }
        } else {
            logger.error("Cannot create Job History in QUEUED state. The currentJobHistory instance is null");
            return;
        }
    }

    protected abstract void execute();

    /**
     * Returns the Number of Job History records to be stored
     *
     * @return number of job history records
     */
    protected int getTotalJobsToStoreInHistory() {
        return DEFAULT_MAX_NUM_JOB_HISTORY;
    }

    /**
     * Gets the Job History
     *
     * @return the Job History object
     */
    public T getCurrentJobHistory() {
        return this.currentJobHistory;
    }

    /**
     * Writes the given message and the status to the Job history table.
     *
     * @param message Message indicating the status (started/complete/etc)
     * @param status  status of the job
     */
    protected final void logStatusMessage(String message, JobHistoryEntity.JobHistoryStatus status) {
        if (null == currentJobHistory) {
            return;
        }

        // Each attempt opens its own transaction. Failures are only logged, so after three failed
        // attempts the status change is silently lost.
        int maxRetry = 3;
        for (int i = 0; i < maxRetry; ++i) {
            // Create a new transaction to store the job history
            DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
            TransactionStatus txStatus = txManager.getTransaction(txDefinition);

            try {
                currentJobHistory.setStatusMessage(message);
                currentJobHistory.setStatus(status);
                // Any terminal status (SUCCESS or FAILED) also stamps the end time. IN_PROGRESS
                // leaves it untouched.
                if (JobHistoryEntity.JobHistoryStatus.IN_PROGRESS != status) {
                    currentJobHistory.setEndDateTime(df.format(new Date()));
                }

                updateJobHistory();
                txManager.commit(txStatus);
                return;
            } catch (Exception e) {
                txManager.rollback(txStatus);
                logger.error(
                        "Unable to update status:"
                                + message
                                + " "
                                + e.getMessage()
                                + ". Attempt "
                                + i
                                + " of "
                                + maxRetry);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

    }

    /**
     * Updates the job history with the given job history entity
     */
    protected synchronized void updateJobHistory() {
        logger.info("Updating JobHistory:" + currentJobHistory + " saved: " + savedJobHistoryEntity);

        // Create a new transaction to store the job history
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(txDefinition);

        try {
            // Preserve the same id to update the record
            currentJobHistory.setNodeId(savedJobHistoryEntity.getNodeId());
            BeanUtils.copyProperties(currentJobHistory, savedJobHistoryEntity);
            logger.debug("Updating old jobHistory:" + savedJobHistoryEntity);

            savedJobHistoryEntity =
                    (T) managementEntityRepository.update(entityClass, savedJobHistoryEntity, param);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error(
                    "Error occurred while updating job history. JobHistory will not be updated:"
                            + savedJobHistoryEntity,
                    e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Creates the job history object for the task being initiated.
     *
     * @return a new job history object that can have additional attributes save
     */
    protected final synchronized T addNewJobHistoryEntity(T entity) {
        logger.debug("Adding new JobHistory:" + entity + " " + txManager);
        // get the job history
        if (null == entity) {
            return null;
        }

        // Get the current Jobs
        ArrayList<String> sortBy =
                new ArrayList<String>() {
                    {
                        add("startDateTime");
                    }
                };

        EntityList<T> jobList = null;
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
        try {
            // Passing -1, -1 requests the whole list sorted by startDateTime. If the read fails,
            // jobList stays null and pruning is skipped, so the new record is still created.
            jobList = managementEntityRepository.getAll(entityClass, sortBy, -1, -1, param);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Unable to get list of jobs:" + e.getMessage() + ". Ignoring");
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        // Make sure we don't have more then the configured number of job history records
        int totalJobsToStoreinHistory = getTotalJobsToStoreInHistory();
        // Pruning starts when count reaches the limit, because one more record is about to be
        // added. Example: limit 10 and count 12 gives 12 - 10 + 1 = 3 records to remove.
        if (null != jobList && totalJobsToStoreinHistory <= jobList.getCount()) {
            Collection<T> jobEntities = jobList.getEntities();

            // There are more records that what we can support, start deleting
            ArrayList<T> jobEntitiesLeft = new ArrayList<T>((int) jobList.getCount());
            long entitiesToRemove = jobList.getCount() - totalJobsToStoreinHistory + 1;
            logger.info(
                    "Exceeded total limit of "
                            + totalJobsToStoreinHistory
                            + " "
                            + entityClass.getSimpleName()
                            + " records. Inorder to add a new "
                            + entityClass.getSimpleName()
                            + ", deleting "
                            + entitiesToRemove
                            + " records");

            // Delete all of the failed records
            txDefinition = new DefaultTransactionDefinition();

            // FAILED records are deleted first, one transaction each. The first delete failure
            // stops this pass, and the records after that point are never added to
            // jobEntitiesLeft.
            for (T curEntity : jobEntities) {
                if (null == curEntity) {
                    continue;
                }

                if (JobHistoryEntity.JobHistoryStatus.FAILED == curEntity.getStatus()) {
                    logger.debug("Deleting old failed JobHistory:" + curEntity);

                    // Create a new transaction to remove failed entries in the job history
                    txStatus = txManager.getTransaction(txDefinition);
                    try {
                        managementEntityRepository.delete(entityClass, curEntity.getUuid(), param);
                        txManager.commit(txStatus);

                        // Since the failed task has been removed, we need to make sure we don't
                        // remove
                        // an extra completed record
                        entitiesToRemove--;
                    } catch (Exception e) {
                        txManager.rollback(txStatus);
                        logger.error(
                                "Exception occurred while removing a failed job: "
                                        + e.getMessage()
                                        + ". Ignoring");
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        break;
                    }
                } else {
                    jobEntitiesLeft.add(curEntity);
                }

                // Once enough failed records have been removed, the loop stops, and the entities
                // it has not visited are left out of jobEntitiesLeft.
                if (0 >= entitiesToRemove) {
                    break;
                }
            }

            // Check if we still have more records that needs to be removed to make room for a new
            // record.
            int remainingEntitiesLeft = jobEntitiesLeft.size();

            // This check only counts the non-failed records seen in the first pass, so the second
            // pass may remove fewer records than needed to reach the limit.
            if (totalJobsToStoreinHistory <= remainingEntitiesLeft) {
                // Still have records that need to be deleted. The additional record added is
                // +1 for the job that will be created
                entitiesToRemove = remainingEntitiesLeft - totalJobsToStoreinHistory + 1;
                logger.debug("Still " + entitiesToRemove + " left.");

                txDefinition = new DefaultTransactionDefinition();
                txStatus = txManager.getTransaction(txDefinition);
                try {
                    // remove the history entries that are completed
                    for (T curEntity : jobEntitiesLeft) {
                        if (null != curEntity && null != curEntity.getUuid()) {
                            // Skip the entries are in progress/queued in preparation for in
                            // progress
                            if ((JobHistoryEntity.JobHistoryStatus.IN_PROGRESS
                                            != curEntity.getStatus())
                                    && (JobHistoryEntity.JobHistoryStatus.QUEUED
                                            != curEntity.getStatus())) {
                                logger.debug("Deleting old completed job history:" + curEntity);
                                managementEntityRepository.delete(
                                        entityClass, curEntity.getUuid(), param);
                            }
                        } else {
                            logger.error(
                                    "Attempt to delete a job history w/o uuid:"
                                            + curEntity.toString());
                        }
                        entitiesToRemove--;

                        if (0 >= entitiesToRemove) {
                            break;
                        }
                    }
                    txManager.commit(txStatus);
                } catch (Exception e) {
                    txManager.rollback(txStatus);
                    logger.error(
                            "Exception occurred while removing job history:"
                                    + e.getMessage()
                                    + ". Ignoring.");
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        // The new QUEUED record is created whether or not pruning succeeded.
        T jobHistory = createQueuedJob(entity);

        return jobHistory;
    }

    /**
     * Creates a new QUEUED JobHistory Entity
     *
     * @return T instance of Job History in QUEUED state
     */
    private T createQueuedJob(T entity) {
        if (null != entity) {
            entity.setScheduleUuid(schedule.getUuid());
            entity.setStatus(JobHistoryEntity.JobHistoryStatus.QUEUED);
            entity.setJobName(schedule.getJobName());
            // For a cron schedule whose run times yield a next run time, the start time is that
            // computed run time. Otherwise it is the current time.
            if (schedule.getScheduleType() != JobExecutionType.IMMEDIATE) {
                String runTimes = ((JobExecutionCron) schedule).getRunTimes();
                Date scheduledDateTime = (null != runTimes)
                        ? DateUtils.cronToDate(runTimes, schedule.getScheduleType()) : null;
                if (null != scheduledDateTime) {
                    entity.setStatusMessage("Scheduled automatic execution of " + schedule.getJobName() + " at " + scheduledDateTime);
                    entity.setStartDateTime(df.format(scheduledDateTime));
                } else {
                    entity.setStatusMessage("Immediate execution of " + schedule.getJobName());
                    entity.setStartDateTime(df.format(new Date()));
                }
            } else {
                entity.setStatusMessage("Immediate execution of " + schedule.getJobName());
                entity.setStartDateTime(df.format(new Date()));
            }
            entity.setUser(schedule.getUser());

            // Add a new entry to persist the job history
            DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
            TransactionStatus txStatus = txManager.getTransaction(txDefinition);
            try {
                T jobHistory =
                        (T) managementEntityRepository.create(entityClass, entity, param);
                // Flushing before commit pushes the created record to the store inside this
                // transaction. A failure is rethrown so initializeJob and run() see no saved
                // entity.
                txStatus.flush();
                txManager.commit(txStatus);
                logger.info("Job History Successfully created in QUEUED state:" + jobHistory);
                return jobHistory;
            } catch (Exception e) {
                txManager.rollback(txStatus);
                logger.error(
                        "Exception occurred while saving a job history in QUEUED state: "
                                + e.getMessage());
                throw e;
            }
        }
        return entity;
    }

    @Override
    public final void run() {
        String scheduleUuid = schedule.getUuid();
        String scheduleUser = schedule.getUser();

        // Create a default job history if none has been initialized yet
        if ((null == currentJobHistory) || (null == savedJobHistoryEntity)) {
            try {
                currentJobHistory = entityClass.newInstance();
                savedJobHistoryEntity = addNewJobHistoryEntity(currentJobHistory);
            } catch (IllegalAccessException | InstantiationException e) {
                logger.error("Cannot instantiate Job History: " + e.getMessage());
            }
        }

        // Make sure the param is set to indicate the user that saved the schedule.
        param.userName(scheduleUser);
        if (null != currentJobHistory) {
            // Update the status in the JobHistory
            DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
            TransactionStatus txStatus = txManager.getTransaction(txDefinition);
            try {

                currentJobHistory.setScheduleUuid(scheduleUuid);
                currentJobHistory.setUser(scheduleUser);
                currentJobHistory.setStartDateTime(df.format(new Date()));
                currentJobHistory.setEndDateTime("");
                currentJobHistory.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
                currentJobHistory.setStatusMessage("Task execution started");
                currentJobHistory.setJobName(schedule.getJobName());
                updateJobHistory();
                txManager.commit(txStatus);
            } catch (Exception e) {
                txManager.rollback(txStatus);
                logger.error(
                        "Error occurred while updating job history: " + e.getMessage() + ". Ignoring");
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Now that the job history entry has been marked in progress, the job can be executed
        if (null != savedJobHistoryEntity) {
            auditService.log(
                    JobExecutionAuditUtils.composeJobExecutionEvent(schedule, AuditProcessStatus.STARTED));
            try {
                // Call the method that will actually execute the job
                execute();
                auditService.log(
                        JobExecutionAuditUtils.composeJobExecutionEvent(
                                schedule, AuditProcessStatus.COMPLETED));
                logger.info("The scheduled job completed:" + schedule.getJobName());

                // update the status in the JobHistory
                if (currentJobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) {
                    logStatusMessage(
                            "Task execution completed successfully", JobHistoryEntity.JobHistoryStatus.SUCCESS);
                }
            } catch (Exception e) {
                logger.error("The scheduled job failed:" + e.getMessage(), e);
                auditService.log(
                        JobExecutionAuditUtils.composeJobExecutionEvent(schedule, AuditProcessStatus.FAILED));

                // For a TransactionFailureException, the history is left as it is (normally
                // IN_PROGRESS), because another write would probably fail as well.
                if (!(e instanceof TransactionFailureException)) {
                    String logMessage = "Task execution failed with an exception" + ((StringUtils.isNotBlank(e.getMessage())) ? String.format(": %s", e.getMessage()) : "");
                    // update the status in the JobHistory
                    logStatusMessage(logMessage, JobHistoryEntity.JobHistoryStatus.FAILED);

                    logger.error("The scheduled job failed:" + e.getMessage(), e);
                }
            }

        } else {
            logger.error("A Job history entry was not created. Aborting scheduled job.");
        }

        // Clearing the history makes the next run() of this handler create a fresh record.
        currentJobHistory = null;

        // The job has been executed. Perform cleanup if the schedule is no longer needed.
        boolean scheduleExpired = true;
        // IMMEDIATE and SINGLE schedules always expire after one run. A cron schedule expires when
        // no next run time exists or when that time is already in the past.
        if ((JobExecutionType.IMMEDIATE != schedule.getScheduleType())
                && (JobExecutionType.SINGLE != schedule.getScheduleType())) {
            // Cron job, check if the execution schedule has expired

            scheduleExpired = false;
            logger.info(
                    "Checking if the schedule expired:"
                            + schedule.getJobName()
                            + "/"
                            + ((JobExecutionCron) schedule).getRunTimes());
            Date nextExecutionTime = DateUtils.cronToDate(((JobExecutionCron) schedule).getRunTimes(), schedule.getScheduleType());
            if ((null == nextExecutionTime) || nextExecutionTime.before(new Date())) {
                scheduleExpired = true;
            }
        }

        if (scheduleExpired) {
            // Acquire the write lock, waiting up to MAX_TIMEOUT_IN_HOURS hours for it.
            Object readLock = lockManager.acquireWriteLock(MAX_TIMEOUT_IN_HOURS * 60 * 60 * 1000);
            if (null == readLock) {
                logger.error("Unable to obtain a lock to remove expired schedule. Schedule will not be deleted.");
                return;
            }

            try {
                logger.info("Acquired schedule-removal write lock");

                // No job needs to be executed at this time, so all details should be removed
                DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                try {
                    logger.info("Removing expired schedule:" + schedule.getJobName());

                    if (null != jobExecutionRepository) {
                        jobExecutionRepository.deleteScheduledJob(schedule);
                    }

                    // Remove the schedule entity if it still exists
                    if (null
                            != managementEntityRepository.getObjectByUuid(
                            JobExecution.class, scheduleUuid, param)) {
                        // The delete is issued as a non-client request, and the caller's flag is
                        // restored afterwards, because param is shared with later calls.
                        boolean tempIsRequestFromClient = param.isFromClientRequest();
                        managementEntityRepository.delete(
                                JobExecution.class, scheduleUuid, param.fromClientRequest(false));
                        // reset client request
                        param.fromClientRequest(tempIsRequestFromClient);
                    }

                    txManager.commit(txStatus);
                } catch (Exception e) {
                    logger.error("Error occurred while deleting old schedule:" + e.getMessage());
                    txManager.rollback(txStatus);
                    // The exception is rethrown after rollback, and the finally block still
                    // releases the lock.
                    throw e;
                }
            } finally {
                lockManager.releaseWriteLock(readLock);
                logger.info("Released schedule-removal write lock");
            }
        }
    }

    /**
     * @return The Schedule/Job Execution associated with this Schedule Handler
     */
    public S getSchedule() {
        return schedule;
    }

    /**
     * Sets a new JobExecution for this Schedule Handler
     *
     * @param schedule JobExecution to set
     */
    public void setSchedule(S schedule) {
        this.schedule = schedule;

    }

}
