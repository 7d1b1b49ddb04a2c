/*
 * Keeps stored job-execution schedules in step with live tasks on a Spring
 * ThreadPoolTaskScheduler. Reads are passed unchanged to the injected ManagementEntityRepository.
 * Create, persist, update and delete also start or cancel scheduled futures, which subclasses hold
 * and look up through getScheduledJob, saveScheduledJob and deleteScheduledJob. Each write does
 * its store work in a transaction taken from txManager and commits it before handing a
 * ScheduleHandler to the scheduler. Handlers come from the subclass's getJob and are wired by
 * initializeScheduleHandler, and restartTask replays stored schedules through update.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.ScheduledInterface;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobExecutionCron;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ScheduledFuture;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * S is the JobExecution subtype that incoming ManagementEntity objects are cast to; those
 * unchecked casts only check the JobExecution bound at runtime, so a mismatch with a concrete
 * subtype shows up later as a ClassCastException.
 */
@Component("JobExecutionRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public abstract class JobExecutionRepository<S extends JobExecution> implements ManagementEntityRepository, ScheduledInterface {
    private final static Logger logger = LoggerFactory.getLogger(JobExecutionRepository.class);

    public static final String INTERNAL_USER_ID = "system-user";

    /**
     * The scheduler that will be used to schedule the tasks
     * Need to add any new scheduler here before using it
     */
    public enum SchedulerId {
        /**
         * The only constant; getTaskScheduler maps it to the bean qualified
         * NGFWTaskScheduledExecutorSingleThread.
         */
        SCHEDULE_SEQUENTIAL,
    }

    /**
     * Default scheduler id, equal to the only enum constant.
     */
    public static final SchedulerId DEF_SCHED_ID = SchedulerId.SCHEDULE_SEQUENTIAL;

    /**
     * Returns a task Scheduler based on id
     * @return
     */
    private ThreadPoolTaskScheduler getTaskScheduler(final SchedulerId schedulerId) {
        // An id without a case returns null, and callers call schedule on the result directly, so
        // a new SchedulerId needs a case here or scheduling ends in a NullPointerException.
        switch (schedulerId) {
            case SCHEDULE_SEQUENTIAL:
                return this.taskSchedulerSequential;
            default:
                return null;
        }
    }

    /**
     * Optional injection: if no bean with this qualifier exists, the field stays null and
     * getTaskScheduler returns null even for SCHEDULE_SEQUENTIAL.
     */
    @Autowired(required = false)
    @Qualifier("NGFWTaskScheduledExecutorSingleThread")
    private ThreadPoolTaskScheduler taskSchedulerSequential;

    /**
     * Used by update to save the rescheduled entity directly; the static query helpers take their
     * own template argument instead of this field.
     */
    @Autowired
    protected NgfwTemplate template;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Delegate for all plain reads, creates, persists and deletes of job entities; this class adds
     * scheduling around those calls.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Called with a reason text and a schedule uuid whenever a schedule is replaced, deleted,
     * expires or cannot be queued, so its queued job histories are marked failed.
     */
    @Autowired
    @Qualifier("JobHistoryEntityRepository")
    JobHistoryEntityRepository jobHistoryRepository;

    /**
     * Write paths open, commit and roll back their own transactions through this manager, which
     * lets the scheduler call come strictly after the commit.
     */
    @Autowired
    protected PlatformTransactionManager txManager;

    /**
     * Selects every JobExecution node whose executeOnAppStartup flag is true; run with an empty
     * parameter map.
     */
    static final String getAllFutureJobSchedules = "MATCH (j:JobExecution) WHERE j.executeOnAppStartup=true RETURN j";
    /**
     * Same match as above, but deletes the nodes instead of returning them.
     */
    static final String deleteAllFutureJobSchedules = "MATCH (j:JobExecution) WHERE j.executeOnAppStartup=true DELETE j";

    /**
     * Read methods join the caller's transaction or start one, and delegate unchanged to
     * managementEntityRepository.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull final Class<T> entityClass, @NotNull final String uuid,
                                                          @NotNull final RepositoryParam<?> repositoryParam) {
        return managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public <T extends ManagementEntity> T getObjectByName(@NotNull final Class<T> entityClass, @NotNull final String name,
                                                          @NotNull final RepositoryParam<?> repositoryParam) {
        return managementEntityRepository.getObjectByName(entityClass, name, repositoryParam);
    }


    /**
     * Returns the delegate's list as is; no scheduling state is consulted.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull final Class<T> entityClass,
                                                             final Collection<String> sortBy, final Long skip, final Long limit,
                                                             @NotNull final RepositoryParam<?> repositoryParam) {
        final EntityList<T> results = managementEntityRepository.getAll(entityClass, sortBy, skip, limit, repositoryParam);

        return results;
    }

    //--------------------------------------SCHEDULING------------------------------------------------------------------

    /**
     * CREATE Operation
     * Do the actual scheduling work by scheduling the newly created cron job
     *
     * @param entityClass
     * @param newObject
     * @param repositoryParam
     * @return
     */
    @Override
    public synchronized <T extends ManagementEntity> T create(@NotNull final Class<T> entityClass, @NotNull final T newObject,
                                                              @NotNull RepositoryParam<?> repositoryParam) {

        // preserveUuid false: SINGLE and recurring schedules get a fresh uuid and the caller's
        // user, and are saved through the delegate's create.
        return createJobExecution(entityClass, newObject, repositoryParam, false);
    }

    /**
     * Branches on the entity: startup-flagged schedules are only stored; IMMEDIATE jobs are queued
     * at once without a delegate save; SINGLE jobs are stored and queued for one date; any other
     * type is stored and queued with a CronTrigger. synchronized on this instance, so two
     * concurrent creates cannot both pass the duplicate check before either has saved its future.
     */
    private synchronized <T extends ManagementEntity> T createJobExecution(final Class<T> entityClass, final T newObject,
                                                                           RepositoryParam<?> repositoryParam, boolean preserveUuid) {
        logger.info("Create method is called for new object -" + newObject + " for class " + entityClass);

        // Stays null when an IMMEDIATE task is rejected by the scheduler, so the caller then gets
        // null instead of an exception.
        S savedSchedule = null;
        // Later casts to JobExecutionImmediate or JobExecutionCron rely on the schedule type
        // matching the concrete class of this object.
        S newSchedule = (S) newObject;
        // Startup-flagged schedules are only written to the store; no handler is built and nothing
        // is handed to a scheduler here.
        if (newSchedule.isExecuteOnAppStartup()) {
            DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
            TransactionStatus txStatus = txManager.getTransaction(txDefinition);
            try {
                // Replaces uuid and user even when preserveUuid is true; only the choice between
                // create and persist below depends on that flag.
                newSchedule = populateFutureJobSchedule(newSchedule, repositoryParam);
                logger.info("calling create for new object - " + newObject.toString() + " for class " + entityClass);
                if (!preserveUuid) {
                    savedSchedule = (S) managementEntityRepository.create(entityClass, newSchedule, repositoryParam);
                } else {
                    savedSchedule = (S) managementEntityRepository.persist(entityClass, newSchedule, repositoryParam);
                }
                txManager.commit(txStatus);
                return (T) savedSchedule;
            } catch (Exception e) {
                // Rollback, then rethrow; no future exists yet on this path, so nothing needs to
                // be unscheduled.
                txManager.rollback(txStatus);
                logger.error("Unable to save the new future job schedule:" + e.getMessage());
                throw e;
            }
        } else {
            logger.info("starting create operation for " + entityClass.getSimpleName());
            // IMMEDIATE jobs are not saved through the delegate; the transaction here only wraps
            // the duplicate check and handler initialisation.
            if (JobExecutionType.IMMEDIATE == newSchedule.getScheduleType()) {
                ScheduledFuture<?> scheduleFuture = null;
                ScheduleHandler scheduleHandler = null;
                final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                final TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                // Only logged: the work then joins the caller's transaction, and the commit below
                // does not end that outer transaction.
                if (!txStatus.isNewTransaction()) {
                    logger.error("create method called within a running transaction");
                }
                try {
                    // Duplicate guard: a new run is allowed only when the subclass holds no future
                    // for this job, or the held one is done or cancelled; otherwise VAL.jobRunning
                    // is thrown and the catch rolls back.
                    scheduleFuture = getScheduledJob(newSchedule);
                    if ((null == scheduleFuture) || (scheduleFuture.isDone()) || (scheduleFuture.isCancelled())) {

                        // Uuid comes from the subclass for this schedule type; preserveUuid is not
                        // consulted on the IMMEDIATE path.
                        newSchedule.setUuid(this.getNewUuidForScheduleType(newSchedule.getScheduleType()));

                        newSchedule.setUser(repositoryParam.getUserName());

                        ((JobExecutionImmediate) (Object) newSchedule).setIpAddress(repositoryParam.getIpAddress());

                        // No null check on this path; a null handler fails inside
                        // initializeScheduleHandler and ends in the catch below.
                        scheduleHandler = this.getJob(newSchedule);
                        /**
                         * Initialize the ScheduleHandler
                         */
                        initializeScheduleHandler(scheduleHandler);
                        // Links the schedule to the handler's current job history as it stands
                        // after initializeJob has run.
                        newSchedule.setJobHistoryUuid(scheduleHandler.getCurrentJobHistory().getUuid());
                    } else {
                        logger.error("Attempting to schedule an immediate task (" + newSchedule +
                                ") while the same task is queued/in-progress.");
                        throw new ApplicationException(new MessageData("VAL.jobRunning"));
                    }
                    txManager.commit(txStatus);
                } catch (final Exception e) {
                    // Any failure, including the duplicate case, rolls back, asks the subclass to
                    // drop its stored future for this schedule, and rethrows, so no task is
                    // queued.
                    txManager.rollback(txStatus);
                    logger.error("Unable to instantiate the new schedule:" + e.getMessage());
                    removeScheduledJobIfFailed(newSchedule);
                    throw e; // no need to schedule job
                }
                logger.debug("Scheduling " + newSchedule.getJobName() +  " for immediate execution");
                try {
                    // Runs only after the commit; the date is now, and the returned future goes to
                    // saveScheduledJob so later duplicate checks and cancels can find it.
                    scheduleFuture = getTaskScheduler(getSchedulerId(newSchedule)).schedule(scheduleHandler, new Date());

                    saveScheduledJob(newSchedule, scheduleFuture);
                    savedSchedule = newSchedule;
                } catch (final TaskRejectedException ia) {
                    logger.error("Unable to schedule a job:" + ia.getMessage());
                }
            } else if (JobExecutionType.SINGLE == newSchedule.getScheduleType()) {
                // persist keeps the incoming uuid and user; create assigns fresh ones.
                if (!preserveUuid) {
                    newSchedule.setUuid(this.getNewUuidForScheduleType(newSchedule.getScheduleType()));
                    newSchedule.setUser(repositoryParam.getUserName());
                }

                // runTimes is turned into a single concrete date by DateUtils.cronToDate; a null
                // value means run right away.
                final String cronString = ((JobExecutionCron) newSchedule).getRunTimes();
                Date scheduledDate;
                if (null != cronString) {
                    // Honour the scheduled time only if it is after the current time
                    scheduledDate = DateUtils.cronToDate(cronString,
                            newSchedule.getScheduleType());
                    // A past date is clamped to now, so a late create still runs once: a runTimes
                    // resolving to 10:00 at 10:05 is queued for 10:05.
                    if (null != scheduledDate) {
                        final Date now = new Date();
                        if (scheduledDate.before(now)) {
                            scheduledDate = now;
                        }
                    }
                } else {
                    logger.debug("Setting single schedule time to current time");
                    // No time given: run 100 ms from now and write that instant back into
                    // runTimes, so the stored entity carries the actual run time.
                    scheduledDate = new Date(System.currentTimeMillis() + 100);
                    ((JobExecutionCron) newSchedule).setRunTimes(DateUtils.dateToCron(scheduledDate));
                }

                final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                final TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                ScheduleHandler scheduleHandler;
                try {
                    if (!txStatus.isNewTransaction()) {
                        logger.error("create method called within a running transaction");
                    }
                    scheduleHandler = this.getJob(newSchedule);

                    // A null handler from getJob is read as the same job already being queued or
                    // running, and is rejected with VAL.jobRunning.
                    if (null != scheduleHandler) {

                        logger.debug("Initializing the ScheduleHandler:" + scheduleHandler.getClass().getSimpleName());
                        /**
                         * Initialize the ScheduleHandler
                         */
                        initializeScheduleHandler(scheduleHandler);
                        newSchedule.setJobHistoryUuid(scheduleHandler.getCurrentJobHistory().getUuid());
                    } else {
                        logger.error("Attempting to schedule a single task (" + newSchedule +
                                ") while the same task is queued/in-progress.");
                        throw new ApplicationException(new MessageData("VAL.jobRunning"));
                    }
                    if (!preserveUuid) {
                        savedSchedule = (S) managementEntityRepository.create(entityClass, newSchedule, repositoryParam);
                    } else {
                        savedSchedule = (S) managementEntityRepository.persist(entityClass, newSchedule, repositoryParam);
                    }
                    // Committed before scheduling, so a task is never queued for a record that was
                    // rolled back.
                    txManager.commit(txStatus);
                } catch (final Exception e) {
                    txManager.rollback(txStatus);
                    logger.error("Unable to instantiate the new schedule:" + e.getMessage());
                    removeScheduledJobIfFailed(newSchedule);
                    throw e; // no need to schedule job
                }
                try {
                    // Nothing is queued if the delegate returned null from its save.
                    if (null != savedSchedule) {
                        logger.debug("Created schedule future");
                        final ScheduledFuture<?> scheduleFuture = (ScheduledFuture<?>)
                                        getTaskScheduler(getSchedulerId(newSchedule)).schedule(scheduleHandler, scheduledDate);

                        saveScheduledJob(newSchedule, scheduleFuture);
                    }
                } catch (final TaskRejectedException ia) {
                    logger.error("Unable to schedule a job:" + ia.getMessage());
                    // On rejection the stored schedule stays in place, but the queued job
                    // histories under its uuid are marked failed with this reason.
                    jobHistoryRepository.failQueuedJobHistories("Task execution failed with an exception",
                            savedSchedule.getUuid(), repositoryParam);
                }

            } else {
                if (!preserveUuid) {
                    // A persisted schedule keeps the uuid and user it already has
                    newSchedule.setUuid(this.getNewUuidForScheduleType(newSchedule.getScheduleType()));
                    newSchedule.setUser(repositoryParam.getUserName());
                }
                //Start the schedules only if the cron is valid

                final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                final TransactionStatus txStatus = txManager.getTransaction(txDefinition);
                CronTrigger cronTrigger;
                ScheduleHandler scheduleHandler;
                try {
                    if (!txStatus.isNewTransaction()) {
                        logger.error("create method called within a running transaction");
                    }
                    // Parsed in UTC inside the transaction, so a malformed or null expression
                    // throws before anything is stored and the catch rolls back.
                    cronTrigger = new CronTrigger(((JobExecutionCron) newSchedule).getRunTimes(),
                            TimeZone.getTimeZone("UTC"));

                    scheduleHandler = this.getJob(newSchedule);
                    if (null != scheduleHandler) {
                        /**
                         * Initialize the ScheduleHandler
                         */
                        initializeScheduleHandler(scheduleHandler);
                        newSchedule.setJobHistoryUuid(scheduleHandler.getCurrentJobHistory().getUuid());
                    } else {
                        logger.error("Attempting to schedule a recursive task (" + newSchedule +
                                ") while the same task is queued/in-progress.");
                        throw new ApplicationException(new MessageData("VAL.jobRunning"));
                    }
                    if (!preserveUuid) {
                        savedSchedule = (S) managementEntityRepository.create(entityClass, newSchedule, repositoryParam);
                    } else {
                        savedSchedule = (S) managementEntityRepository.persist(entityClass, newSchedule, repositoryParam);
                    }

                    txManager.commit(txStatus);
                } catch (final Exception e) {
                    txManager.rollback(txStatus);
                    logger.error("Unable to instantiate the new schedule:" + e.getMessage());
                    removeScheduledJobIfFailed(newSchedule);
                    throw e; // no need to schedule job
                }
                try {
                    if (null != savedSchedule) {
                        final ScheduledFuture<?> scheduleFuture = (ScheduledFuture<?>)
                                getTaskScheduler(getSchedulerId(newSchedule)).schedule(scheduleHandler, cronTrigger);

                        saveScheduledJob(newSchedule, scheduleFuture);
                    }
                } catch (final IllegalStateException | NullPointerException | IllegalArgumentException ia) {
                    logger.error("Unable to schedule a job. Invalid or null cron expression:" + ia.getMessage());
                    jobHistoryRepository.failQueuedJobHistories("Task execution failed with an exception",
                            savedSchedule.getUuid(), repositoryParam);
                }
            }

            // For IMMEDIATE this is the in-memory schedule, or null if it was rejected; on the
            // other paths it is the entity returned by the delegate's create or persist.
            return (T) savedSchedule;
        }
    }

    /**
     * Unschedules and removes the scheduled job if the job is unable to run properly (e.g. initialization fails, exception happens before the job started).
     * Be aware that the job will not be removed if it already started (regardless of being running or finished) no matter the result was a success or failure.
     * @param newSchedule
     */
    private void removeScheduledJobIfFailed(S newSchedule) {
        // A null schedule is ignored; errors from the subclass's deleteScheduledJob are logged and
        // swallowed, so the caller rethrows its own original exception.
        if ( null != newSchedule) {
            try {
                logger.warn("purging scheduled future for failed job from " +this.getClass().getSimpleName() );
                this.deleteScheduledJob(newSchedule);
            } catch (Exception ex) {
                logger.error("failed to delete scheduled job for " + newSchedule.toString() +
                        " from the repository, you may have trouble starting another job of this type");
                logger.error(ex.getMessage());
                logger.error(ExceptionUtils.getStackTrace(ex));
            }
        }
    }

    /**
     * PERSIST Operation
     * Do the actual scheduling work by scheduling the newly created cron job
     *
     * @param entityClass
     * @param newObject
     * @param repositoryParam
     * @return
     */
    @Override
    public <T extends ManagementEntity> T persist(final Class<T> entityClass, final T newObject,
                                                  final RepositoryParam<?> repositoryParam) {
        logger.debug("Persist method is called for new object -" + newObject.toString() + " for class " + entityClass);
        // preserveUuid true: startup-flagged, SINGLE and recurring schedules are stored with
        // persist, and SINGLE and recurring ones keep their uuid and user.
        return createJobExecution(entityClass, newObject, repositoryParam, true);
    }

    /**
     * Gives a startup-flagged schedule a new uuid for its type and the caller's user name; the
     * same object is changed and returned.
     */
    private S populateFutureJobSchedule(S newSchedule, RepositoryParam param) {
        String uuid = this.getNewUuidForScheduleType(newSchedule.getScheduleType());
        newSchedule.setUuid(uuid);
        newSchedule.setUser(param.getUserName());
        return newSchedule;
    }

    /**
     * UPDATE Operation
     * Do the actual scheduling work by scheduling the newly updated cron job
     *
     * @param entityClass
     * @param existingObject
     * @param repositoryParam
     * @return
     */
    @Override
    public synchronized <T extends ManagementEntity> T update(@NotNull final Class<T> entityClass, @NotNull final T existingObject,
                                                              @NotNull final RepositoryParam<?> repositoryParam) {
        // The original is read in its own read-only transaction, committed before any future is
        // cancelled or any new transaction is opened.
        DefaultTransactionDefinition readOnlyTransactionDefinition = new DefaultTransactionDefinition();
        readOnlyTransactionDefinition.setReadOnly(true);
        TransactionStatus txStatus = txManager.getTransaction(readOnlyTransactionDefinition);
        final S updatedSchedule = (S) existingObject;
        S savedSchedule = null;
        S originalSchedule = null;
        try {
            if (!txStatus.isNewTransaction()) {
                // simple read-only queries should never need to make a nested transaction
                logger.error("create method called within a running transaction");
            }
            originalSchedule = (S) this.managementEntityRepository.getObjectByUuid(entityClass, existingObject.getUuid(), repositoryParam);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
        // Kept because the uuid on updatedSchedule is replaced below; the recurring branch fails
        // the queued histories under this old uuid.
        String originalUuid = null != originalSchedule ? originalSchedule.getUuid() : null;
        logger.debug("update"+originalSchedule);
        // Unknown uuid: only logged, and null is returned with nothing cancelled or scheduled.
        if (null != originalSchedule) {
            // Stop the previous scheduled job
            updatedSchedule.setNodeId(originalSchedule.getNodeId());
            // Cancels only a future that is still pending or running; whether a running task is
            // interrupted is decided by the subclass.
            ScheduledFuture<?> scheduleFuture = getScheduledJob(originalSchedule);
            if ((null != scheduleFuture) && !(scheduleFuture.isDone()) && !(scheduleFuture.isCancelled())) {
                scheduleFuture.cancel(isInterruptible(originalSchedule));
            }
            // Update the entry
            updatedSchedule.setUuid(this.getNewUuidForScheduleType(updatedSchedule.getScheduleType()));
            // Uuid (just above) and version are both replaced before the save, so the saved entity
            // no longer carries the original uuid.
            updatedSchedule.setVersion(UUIDUtils.generateVersion());
            // Precondition: the entity must be a JobExecutionCron, or this cast throws
            // ClassCastException after the old future was already cancelled.
            final JobExecutionCron cronSchedule = (JobExecutionCron) updatedSchedule;
            if (JobExecutionType.SINGLE == cronSchedule.getScheduleType()) {
                final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
                txStatus = txManager.getTransaction(txDefinition);
                Date scheduledDate;
                ScheduleHandler scheduleHandler;
                try {
                    cronSchedule.setUser(repositoryParam.getUserName());
                    final String cronString = cronSchedule.getRunTimes();
                    if (null != cronString) {
                        // Honour the scheduled time only if it is after the current time
                        scheduledDate = DateUtils.cronToDate(cronString, cronSchedule.getScheduleType());
                        // Same clamping as in create: a past run time becomes now.
                        if (null != scheduledDate) {
                            final Date now = new Date();
                            if (scheduledDate.before(now)) {
                                scheduledDate = now;
                            }
                        }
                    } else {
                        logger.debug("Setting single schedule time to current time");
                        // Unlike create, this 100 ms date is not written back into runTimes.
                        scheduledDate = new Date(System.currentTimeMillis() + 100);
                    }
                    // No null check here; a null handler fails inside initializeScheduleHandler
                    // and the catch rolls back.
                    scheduleHandler = this.getJob(updatedSchedule);
                    /**
                     * Initialize the ScheduleHandler
                     */
                    initializeScheduleHandler(scheduleHandler);
                    // Saved through the template rather than the delegate, and only after the
                    // handler was initialised, so a failed initialisation rolls back before the
                    // save.
                    savedSchedule = (S) template.save(updatedSchedule);
                    logger.debug("updated:"+savedSchedule);
                    if (null != savedSchedule) {
                        logger.debug("Updating a scheduled job entry");
                        // The reason text depends on whether the request came from a client; the
                        // histories failed are those of the original uuid.
                        if (!repositoryParam.isFromClientRequest()) {
                            this.jobHistoryRepository.failQueuedJobHistories("Activity auto-cancelled by System",
                                    originalSchedule.getUuid(), repositoryParam);
                        } else {
                            this.jobHistoryRepository.failQueuedJobHistories("Cancelled or rescheduled by User",
                                    originalSchedule.getUuid(), repositoryParam);
                        }
                    }
                    txManager.commit(txStatus);
                } catch (final Exception e) {
                    // Rollback and rethrow; the old future stays cancelled and no new one is
                    // queued.
                    txManager.rollback(txStatus);
                    logger.error("Unable to instantiate the updated schedule:" + e.getMessage());
                    throw e; // no need to schedule job
                }

                // Queued only after commit; a rejected task is logged and the saved entity is
                // still returned.
                if (null != savedSchedule) {
                    try {
                        scheduleFuture = (ScheduledFuture<?>)
                                getTaskScheduler(getSchedulerId(updatedSchedule)).schedule(scheduleHandler, scheduledDate);

                        saveScheduledJob(updatedSchedule, scheduleFuture);
                    } catch (final TaskRejectedException ia) {
                        logger.error("Unable to schedule a job:" + ia.getMessage());
                    }
                }
            } else {
                final DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
                txStatus = txManager.getTransaction(defaultTransactionDefinition);
                CronTrigger cronTrigger;
                ScheduleHandler scheduleHandler;
                try {
                    // Parsed in UTC inside the transaction, so a bad expression rolls back before
                    // the save.
                    cronTrigger = new CronTrigger(cronSchedule.getRunTimes(), TimeZone.getTimeZone("UTC"));
                    scheduleHandler = this.getJob(updatedSchedule);
                    /**
                     * Initialize the ScheduleHandler
                     */
                    initializeScheduleHandler(scheduleHandler);
                    savedSchedule = (S) template.save(updatedSchedule);
                    if (null != savedSchedule) {
                        logger.debug("Updating a scheduled job entry will also fail the respective job history in QUEUED state for scheduled jobs");
                        if (!repositoryParam.isFromClientRequest()) {
                            this.jobHistoryRepository.failQueuedJobHistories("Activity auto-cancelled by System",
                                    originalUuid, repositoryParam);
                        } else {
                            this.jobHistoryRepository.failQueuedJobHistories("Cancelled or rescheduled by User",
                                    originalUuid, repositoryParam);
                        }
                    }
                    txManager.commit(txStatus);
                } catch (Exception e) {
                    txManager.rollback(txStatus);
                    logger.error("Unable to instantiate the updated schedule:" + e.getMessage());
                    throw e; // no need to schedule job
                }
                try {
                    if (null != savedSchedule) {
                        scheduleFuture = (ScheduledFuture<?>)
                                getTaskScheduler(getSchedulerId(updatedSchedule)).schedule(scheduleHandler, cronTrigger);

                        saveScheduledJob(updatedSchedule, scheduleFuture);
                    }
                } catch (final IllegalStateException | NullPointerException | IllegalArgumentException ia) {
                    logger.error("Unable to schedule a job. Invalid cron expression:" + ia.getMessage());
                }
            }
        } else {
            logger.error("Attempting to modify a non-existent schedule.");
        }
        return (T) savedSchedule;
    }

    /**
     * DELETE Operation
     * Stops the scheduled cron job and deletes the schedule entry
     *
     * @param entityClass
     * @param uuid
     * @param repositoryParam
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public synchronized <T extends ManagementEntity> void delete(@NotNull final Class<T> entityClass,
            @NotNull final String uuid,
            @NotNull final RepositoryParam<?> repositoryParam) {
        final S originalSchedule = (S) this.managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
        if (null != originalSchedule) {
            // Startup-flagged schedules are never given a future by this class, so only the record
            // is removed.
            if (originalSchedule.isExecuteOnAppStartup()) {
                managementEntityRepository.delete(entityClass, uuid, repositoryParam);
            } else {
                // Precondition: any schedule not flagged for startup must be a JobExecutionCron,
                // or this cast throws.
                final JobExecutionCron cronSchedule = (JobExecutionCron) originalSchedule;
                // Stop the previous scheduled job
                final ScheduledFuture<?> scheduleFuture = getScheduledJob(originalSchedule);
                // Cancelled even if it has already finished; cancel on a done future just returns
                // false.
                if (null != scheduleFuture) {
                    scheduleFuture.cancel(isInterruptible(originalSchedule));
                }
                logger.debug("Deleting a scheduled job entry will also fail the respective job history in QUEUED state for scheduled jobs");
                // The reason text depends on whether the request came from a client.
                if (!repositoryParam.isFromClientRequest()) {
                    this.jobHistoryRepository.failQueuedJobHistories("Activity auto-cancelled by System",
                            cronSchedule.getUuid(), repositoryParam);
                } else {
                    this.jobHistoryRepository.failQueuedJobHistories("Cancelled or rescheduled by User",
                            cronSchedule.getUuid(), repositoryParam);
                }
                // Delete the entry
                managementEntityRepository.delete(entityClass, uuid, repositoryParam);

            }
        } else {
            logger.error("Attempting to delete a non-existent schedule.");
        }
    }

    /**
     * Deletes an expired single cron and also deletes it from the repository
     *
     * @param entityClass
     * @param schedule
     * @param param
     * @return true, if a job is expired
     */
    private boolean deleteSingleShotJobIfExpired(Class<S> entityClass, S schedule, RepositoryParam param) {
        // Expired means cronToDate yields null or a date before now: a runTimes resolving to
        // yesterday returns true after the delete, while a future date returns false and the
        // caller restarts it.
        boolean jobExpired = false;
        // Delete the old single job if it has expired
        final Date cronFirstExecutionDate = DateUtils.cronToDate(((JobExecutionCron)schedule).getRunTimes(),
                schedule.getScheduleType());
        if (null == cronFirstExecutionDate || cronFirstExecutionDate.before(new Date())) {
            logger.info("Deleting the expired scheduled job entry: " + schedule.getJobName() + " " + entityClass.getSimpleName() + " "
                    + ((JobExecutionCron) schedule).getRunTimes());
            final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
            final TransactionStatus txStatus = txManager.getTransaction(txDefinition);
            try {
                // Reread by uuid in a fresh transaction; if the schedule is gone, nothing is
                // deleted, but the job still counts as expired so the caller skips it.
                final S originalSchedule = (S) managementEntityRepository.getObjectByUuid(JobExecution.class, schedule.getUuid(), param);
                if (null != originalSchedule) {
                    final JobExecutionCron cronSchedule = (JobExecutionCron) originalSchedule;
                    this.jobHistoryRepository.failQueuedJobHistories("Queued task expired", cronSchedule.getUuid(), param);
                    // Delete the entry
                    managementEntityRepository.delete(entityClass, schedule.getUuid(), param);
                } else {
                    logger.error("Attempting to delete a non-existent schedule.");
                }
                txManager.commit(txStatus);
                jobExpired = true;
            } catch (final Exception e) {
                txManager.rollback(txStatus);
                logger.error("Error occurred while deleting expired schedule:" + e.getMessage());
                // Rethrowing stops restartTask's loop, so the remaining schedules are not
                // restarted.
                throw e; // no need to schedule job
            }
        }
        return jobExpired;
    }

    /**
     * Restarts all of the stored schedules of the given job class. Expired single-shot schedules are deleted
     * instead of being restarted.
     */
    protected void restartTask(Class<S> entityClass, RepositoryParam param) {
        // The list is loaded and committed in its own transaction; each schedule then gets its own
        // transactions through deleteSingleShotJobIfExpired or update.
        final DefaultTransactionDefinition defaultTransactionDefinition = new DefaultTransactionDefinition();
        final TransactionStatus txStatus = txManager.getTransaction(defaultTransactionDefinition);
        Collection<S> originalSchedules;
        try {
            originalSchedules = getObjectByType(entityClass, param);
            txManager.commit(txStatus);
        } catch (final Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }
        // getObjectByType returns null for an empty result, in which case nothing is restarted.
        if (null != originalSchedules) {
            for (final S schedule : originalSchedules) {
                // Delete the old single job if it has expired
                if ((JobExecutionType.SINGLE == schedule.getScheduleType())
                        && deleteSingleShotJobIfExpired(entityClass, schedule, param)) {
                    continue;
                } else {
                    logger.info("Restarting old schedule: " + entityClass.getSimpleName() + " " + ((JobExecutionCron) schedule).getRunTimes());
                    // Goes through update, which cancels any live future, assigns a new uuid and
                    // version, fails the old uuid's queued histories and queues a fresh task.
                    update(entityClass, schedule, param);
                }
            }
        }
    }

    /**
     * Cancels only the in-memory future; the stored schedule and its job histories are left
     * untouched.
     */
    public void cancelScheduledFutureTask(JobExecutionCron cron, RepositoryParam param) {
        final ScheduledFuture<?> scheduleFuture = getScheduledJob((S)cron);

        if (null != scheduleFuture) {
            // A missing future is skipped silently; cancel returning false, because the task is
            // already done or cancelled, is logged as an error.
            if (scheduleFuture.cancel(isInterruptible((S)cron))) {
                logger.info("Cancelled the schedule " + cron.getJobName() + " with uuid " + cron.getUuid());
            } else {
                logger.error("Could not cancel the schedule " + cron.getJobName() + " with uuid " + cron.getUuid());
            }
        }
    }

    /**
     * The method's own type parameter S hides the class's S.
     */
    @Transactional
    protected <S extends ManagementEntity> Collection<S> getObjectByType(@NotNull final Class<S> jobClass, RepositoryParam param) {
        // Loads every entity of the class, unsorted, with -1 passed for skip and limit.
        final EntityList<S> schedules = managementEntityRepository.getAll(jobClass, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
        // Returns null rather than an empty collection when the count is zero.
        if (schedules.getCount() > 0) {
            return schedules.getEntities();
        }
        return null;
    }

    /**
     * Gets the Scheduled Future
     *
     * @param schedule
     * @return
     */
    abstract protected ScheduledFuture<?> getScheduledJob(final S schedule);

    /**
     * Save the newly scheduled future. Override this method and add the implementation for
     * saving the scheduled job.
     *
     * @param schedule
     * @param scheduledFuture
     */
    abstract protected void saveScheduledJob(final S schedule, final ScheduledFuture<?> scheduledFuture);

    /**
     * Delete the scheduled job.
     * In some cases, the job entry may not be present in the repository.
     * Deletion should be handled accordingly.
     */
    public void deleteScheduledJob(final S schedule) {
//This method need to be overrided by specific scheduler implementation.
    }
    /**
     * The SINGLE and recurring create paths read a null handler as the same job already being
     * queued or running.
     */
    abstract protected ScheduleHandler getJob(final S schedule);

    /**
     * Passed to Future.cancel as mayInterruptIfRunning wherever this class cancels a future.
     */
    abstract protected boolean isInterruptible(final S schedule);

    /**
     * Any new scheduler should be added to the enum SchedulerId and its mapping
     * should be provided in the method getTaskScheduler()
     * @param schedule
     * @return
     */
    abstract protected SchedulerId getSchedulerId(S schedule);

    /**
     * Defines how the default UUID for the job is determined based on the JobExecutionType.
     * Typically, each Job Execution type will determine the JobExecution instance and hence
     * will dictate the UUID used.
     * @return All JobExecution Types must return a valid UUID, otherwise JobExecution instance
     * will be broken.
     */
    public abstract String getNewUuidForScheduleType(JobExecutionType type);

    /**
     * Ensure that the delete method is not called for multiple objects. Each bean must override this method only if they
     * really want to support delete of multiple objects
     */
    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete, RepositoryParam<?> repositoryParam) {
        // Always rejects; single deletes go through delete(Class, String, RepositoryParam).
        logger.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    /**
     * Method to initialize the schedule handler, its current JobHistory and other attributes.
     * Any schedule handler 'schedule' or 'create' methods should all provide a schedulehandler,
     * which should be passed to this method to have it initially set up.
     * @param scheduleHandler
     */
    protected void initializeScheduleHandler(ScheduleHandler scheduleHandler) {
        // Fills the handler's injection points from the application context, then points it back
        // at this repository before initializeJob runs, so the job history read afterwards comes
        // from that call.
        AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();
        factory.autowireBean(scheduleHandler);
        scheduleHandler.setRepository(this);
        scheduleHandler.initializeJob();
    }

    /**
     * No post-construct work for this class.
     */
    @Override
    public void orderedPostConstruct() {
    
    }

    /**
     * Returns all JobExecution nodes marked as future schedules in the graph.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public static List<? extends JobExecution> getAllFutureJobSchedules(NgfwTemplate template) {

        StringBuilder query = new StringBuilder(getAllFutureJobSchedules);
        // Copies the query result into a new list and returns it as List<? extends JobExecution>
        // without per-element checks.
        List resultSet = Lists.newArrayList(template.query(JobExecution.class, query.toString(), Collections.EMPTY_MAP));
        return resultSet;
    }

    /**
     * Purges all JobExecution nodes marked as future schedules in the graph.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public static void deleteAllFutureJobSchedules(NgfwTemplate template) {

        StringBuilder query = new StringBuilder(deleteAllFutureJobSchedules);
        // The deleted-node count comes from the query statistics; the log line is written only
        // when that count is null or below one.
        Integer nodesDeleted = template.query(query.toString(), Collections.EMPTY_MAP).queryStatistics().getNodesDeleted();
        if (nodesDeleted == null || nodesDeleted < 1) {
            logger.info("Deleted " + nodesDeleted + " JobExecution entities");
        }
    }

    @Override
    public int order() {
        // Fixed order value returned for the ScheduledInterface contract.
        return 100000;
    }
    
    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(final Class<T> entityClass,
            final String propertyName, final Object[] propertyValues, final RepositoryParam<?> repositoryParam) {
        // Not supported: always logs and throws GENERAL.unknownError.
        logger.error("getAllByPropertyValues() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    @Override
    @Transactional(readOnly=true)
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> objIds,
            @NotNull RepositoryParam<?> param) {
        // Not supported: always logs and throws GENERAL.unknownError, even though it is marked
        // read-only transactional.
        logger.error("getObjsAndRefsByIds() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }
}
