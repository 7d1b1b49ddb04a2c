/*
 * Schedules and recovers deployment jobs, keeping at most one pending job per deployment type in
 * each of two static slot maps. startDeployment and createFutureDeploymentJob first commit a
 * QUEUED DeploymentStatus in its own transaction, then persist a single-run DeploymentSchedule
 * that points at it, and delete the status again if the schedule cannot be created. The overridden
 * job hooks share the slot maps: getJob reserves a type's slot and returns a DeploymentManager,
 * saveScheduledJob records the future in that slot, and deleteScheduledJob frees it.
 * orderedPostConstruct repairs an interrupted deployment and, after a restore from backup, queues
 * a forced deployment plus an HA join when HA is configured.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.deployment.DeploymentManager;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatus.DeploymentState;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Spring builds a class-based subclass proxy for this bean rather than an interface proxy.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component(value = "DeploymentScheduleRepository")
@Order(value = 4)
public class DeploymentScheduleRepository extends JobExecutionRepository<DeploymentSchedule> {

    private static final long         DEFAULT_LOCK_TIMEOUT          = 5000;

    @Autowired
    DeploymentRepository deploymentRepository;

    @Autowired
    HAUtils                           haUtils;

    @Autowired
    ConfigurationEntityRepository     configurationEntityRepository;

    @Autowired
    private LicenseRepository licenseRepository;

    /**
     * Slot for one deployment type: a non-null schedule means a job is reserved, and a non-null
     * scheduledFuture means a future has also been recorded for it.
     */
    private static final class ScheduledFuturePair {
        ScheduledFuture<?>    scheduledFuture = null;
        DeploymentSchedule   schedule        = null;
    }

    /**
     * A map of deployment type to Schedule Future Pair.
     * 
     * <DeploymentType, ScheduledFuturePair>
     */
    private static final Map<DeploymentType, ScheduledFuturePair> scheduledFuturePairMap                = new HashMap<>();

    /**
     * A map of deployment type to Schedule Future Pair.
     * 
     * <DeploymentType, ScheduledFuturePair>
     */
    private static final Map<DeploymentType, ScheduledFuturePair> scheduledCleanupdeploymentsFuturePairMap  = new HashMap<>();

    private static final Logger logger = LoggerFactory.getLogger(DeploymentScheduleRepository.class);

    /**
     * Queues a deployment that runs on application startup and returns the persisted schedule,
     * whereas startDeployment returns the status. The status is committed first so the schedule
     * can carry its UUID. If create fails, a new transaction deletes that status, and any error
     * from that cleanup is swallowed, with the interrupt flag restored for an
     * InterruptedException. The original exception is then rethrown. Setting executeOnAppStartup
     * to true keeps this schedule out of the query orderedPostConstruct uses for recovery.
     */
    public DeploymentSchedule createFutureDeploymentJob(String name,  DeploymentSchedule.DeploymentType deploymentType, RepositoryParam<?> param) {
        TransactionStatus txStatus = txManager.getTransaction(new
                DefaultTransactionDefinition());
        DeploymentStatus deploymentStatus;
        try {
            deploymentStatus = new DeploymentStatus();
            deploymentStatus.setStateTransition(DeploymentState.QUEUED);
            deploymentStatus.setDeploymentType(deploymentType);

            deploymentStatus = deploymentRepository.addDeploymentStatus(deploymentStatus);

            logger.info("Created new Deployment Status:" + deploymentStatus);

            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to initialize deployment status:" + e.getMessage(), e);
            txManager.rollback(txStatus);
            throw e;
        }
        try {
            DeploymentSchedule schedule = new DeploymentSchedule();

            schedule.setName(name);
            schedule.setScheduleType(JobExecutionType.SINGLE);
            schedule.setRunTimes(null);
            schedule.setDeploymentId(0L);
            schedule.setDeploymentType(deploymentType);
            schedule.setDeploymentStatusUuid(deploymentStatus.getUuid());
            schedule.setForceOperation(param.isForceOperation());
            schedule.setExecuteOnAppStartup(true);

            DeploymentSchedule futureJobSchedule = create(DeploymentSchedule.class, schedule, param);

            logger.info("Created new Deployment Schedule:" + schedule);

            return futureJobSchedule;
        } catch (Exception e) {
            logger.error("New deployment was not scheduled:" + name + " " + e.getMessage());

            // The status was already committed, so it can only be removed by a delete in a new
            // transaction, not by rollback.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                logger.info("Removing the DeploymentStatus as the schedule was not created:" + deploymentStatus.getNodeId() + " " + deploymentStatus.getUuid());
                managementEntityRepository.delete(DeploymentStatus.class, deploymentStatus.getUuid(), param);
                txManager.commit(txStatus);
            } catch(Exception ne) {
                txManager.rollback(txStatus);

                if(ne instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            throw e;
        }
    }
    
    /**
     * Uses the same two-phase creation as createFutureDeploymentJob, but also names the status,
     * leaves executeOnAppStartup unset, may force the run after a restore, and returns the
     * committed DeploymentStatus; the schedule returned by create is discarded.
     */
    public DeploymentStatus startDeployment(String name, DeploymentSchedule.DeploymentType deploymentType, RepositoryParam<?> param) {
        TransactionStatus txStatus = txManager.getTransaction(new
                DefaultTransactionDefinition());
        DatabaseInfo databaseInfo;
        DeploymentStatus deploymentStatus;
        try {
            // DatabaseInfo is loaded by a fixed UUID inside the first transaction; only its
            // restoredFromBackup value is used, later, to decide whether to force the deployment.
            databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
            deploymentStatus = new DeploymentStatus();
            deploymentStatus.setStateTransition(DeploymentState.QUEUED);
            deploymentStatus.setDeploymentType(deploymentType);
            deploymentStatus.setName(name);

            deploymentStatus = deploymentRepository.addDeploymentStatus(deploymentStatus);

            logger.info("Created new Deployment Status:" + deploymentStatus);

            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to initialize deployment status:" + e.getMessage(), e);
            txManager.rollback(txStatus);
            throw e;
        }
        try {
            DeploymentSchedule schedule = new DeploymentSchedule();

            schedule.setName(name);
            schedule.setScheduleType(JobExecutionType.SINGLE);
            schedule.setRunTimes(null);
            schedule.setDeploymentId(0L);
            schedule.setDeploymentType(deploymentType);
            schedule.setDeploymentStatusUuid(deploymentStatus.getUuid());
            schedule.setForceOperation(param.isForceOperation());

            /*
             * In case of backup and restore performing a force deployment
             */
            if (databaseInfo.getRestoredFromBackup() != BackupStateType.NONE) {
               logger.info("Setting the schedule forced deployment to true as the data was restored from a backup.");
               schedule.setForceOperation(true);
            }

            create(DeploymentSchedule.class, schedule, param);
            logger.info("Created new Deployment Schedule:" + schedule);

            return deploymentStatus;
        } catch (Exception e) {
            logger.error("New deployment was not scheduled:" + name + " " + e.getMessage());

            // Compensating delete of the already-committed status, done the same way as in
            // createFutureDeploymentJob.
            txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
            try {
                logger.info("Removing the DeploymentStatus as the schedule was not created:" + deploymentStatus.getNodeId() + " " + deploymentStatus.getUuid());
                managementEntityRepository.delete(DeploymentStatus.class, deploymentStatus.getUuid(), param);
                txManager.commit(txStatus);
            } catch(Exception ne) {
                txManager.rollback(txStatus);

                if(ne instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            throw e;
        }
    }

    /**
     * Resume schedules and normal schedules are tracked in separate maps, so a recovery job and a
     * fresh deployment of the same type occupy different slots. Returns null when the type has no
     * slot, when its slot was freed, or when getJob reserved it but no future has been saved yet.
     */
    @Override
    protected synchronized ScheduledFuture<?> 
            getScheduledJob(DeploymentSchedule schedule) {
        
        Map<DeploymentType, ScheduledFuturePair> tempScheduleFutureMap = null;


        if (schedule.isResumeDeployment()) {
            tempScheduleFutureMap = scheduledCleanupdeploymentsFuturePairMap;

        } else {
            tempScheduleFutureMap = scheduledFuturePairMap;
        }
        ScheduledFuturePair scheduledFuturePair = tempScheduleFutureMap.get(schedule.getDeploymentType());
        
        if(null    != scheduledFuturePair) {
            return scheduledFuturePair.scheduledFuture;
        }
        return null;
    }

    /**
     * Accepts a future only while the type's slot has none: a second save for the same type and
     * resume flag is logged and ignored, and the first future stays in place. Normally getJob has
     * already created the slot and set its schedule; if not, a new pair is created here.
     */
    @Override
    protected synchronized void 
            saveScheduledJob(DeploymentSchedule schedule, ScheduledFuture<?> scheduleFuture) {
        
        Map<DeploymentType, ScheduledFuturePair> tempScheduleFutureMap = null;

        if (schedule.isResumeDeployment()) {
            tempScheduleFutureMap = scheduledCleanupdeploymentsFuturePairMap;

        } else {
            tempScheduleFutureMap = scheduledFuturePairMap;
        }
        
        ScheduledFuturePair scheduledFuturePair = tempScheduleFutureMap.get(schedule.getDeploymentType());

        if ((null != scheduledFuturePair) && (null != scheduledFuturePair.scheduledFuture)) {
            logger.error("Attempting to add too many Deployments to the queue:" + 
                    schedule + " " + scheduledFuturePair.schedule);
            return;
        }

        if (null == scheduledFuturePair) {
            scheduledFuturePair = new ScheduledFuturePair();
            tempScheduleFutureMap.put(schedule.getDeploymentType(), scheduledFuturePair);
        }

        logger.info("Saving scheduled deployment:" + schedule);
        scheduledFuturePair.scheduledFuture = scheduleFuture;
        scheduledFuturePair.schedule = schedule;
    }    

    /**
     * Frees the slot by clearing both fields and then mapping the type to null, so the next getJob
     * builds a fresh pair. It does not compare the stored schedule with the argument: any schedule
     * with the same type and resume flag frees the slot.
     */
    @Override
    public synchronized void deleteScheduledJob(DeploymentSchedule schedule) {

        Map<DeploymentType, ScheduledFuturePair> tempScheduleFutureMap = null;

        if (schedule.isResumeDeployment()) {
            tempScheduleFutureMap = scheduledCleanupdeploymentsFuturePairMap;

        } else {
            tempScheduleFutureMap = scheduledFuturePairMap;
        }

        ScheduledFuturePair scheduledFuturePair = tempScheduleFutureMap.get(schedule.getDeploymentType());

        if (null != scheduledFuturePair) {
            logger.info("Deleting saved schedule:" + schedule + " " + scheduledFuturePair.schedule);
            scheduledFuturePair.schedule = null;
            scheduledFuturePair.scheduledFuture = null;
            tempScheduleFutureMap.put(schedule.getDeploymentType(), null);            
        }
    }

    /**
     * Reserves the slot by storing the schedule with a null future and returns a new
     * DeploymentManager. If the slot already holds a schedule, whether or not a future was saved,
     * this throws ApplicationException with DEPLOY.alreadyQueued. For example, a second normal NEW
     * deployment requested before the first is deleted fails, while a resume NEW deployment uses
     * the other map and succeeds.
     */
    @Override
    protected synchronized ScheduleHandler getJob(DeploymentSchedule schedule) {

        Map<DeploymentType, ScheduledFuturePair> tempScheduleFutureMap = null;


        if (schedule.isResumeDeployment()) {
            tempScheduleFutureMap = scheduledCleanupdeploymentsFuturePairMap;

        } else {
            tempScheduleFutureMap = scheduledFuturePairMap;
        }

        ScheduledFuturePair scheduledFuturePair = tempScheduleFutureMap.get(schedule.getDeploymentType());
        if (null == scheduledFuturePair) {
            scheduledFuturePair = new ScheduledFuturePair();
            tempScheduleFutureMap.put(schedule.getDeploymentType(), scheduledFuturePair);
        }

        if (null == scheduledFuturePair.schedule) {
            scheduledFuturePair.schedule = schedule;
            scheduledFuturePair.scheduledFuture = null;
            return new DeploymentManager(schedule);
        }

        logger.error("A deployment job is still pending:" + scheduledFuturePair.schedule);
        throw new ApplicationException(new MessageData("DEPLOY.alreadyQueued"));
    }

    @Override
    protected boolean isInterruptible(DeploymentSchedule schedule) {
        // Returns false for every deployment schedule.
        return false;
    }

    @Override
    protected SchedulerId getSchedulerId(DeploymentSchedule schedule) {
        // All deployment schedules use the inherited DEF_SCHED_ID.
        return DEF_SCHED_ID;
    }

    @Override
    public String getNewUuidForScheduleType(JobExecutionType scheduleType) {
        // The schedule type is ignored; each call returns a newly generated UUID.
        return UUIDUtils.generateUuid();
    }

    /**
     * Selects only schedules with executeOnAppStartup=false, which excludes those created by
     * createFutureDeploymentJob.
     */
    static final String getAllNonFutureDeploymentJobSchedules =
    "MATCH (j:DeploymentSchedule) WHERE j.executeOnAppStartup=false RETURN j";

    /**
     * Runs the query on the given template with no parameters and copies the results into a list;
     * orderedPostConstruct calls it inside transactions it opened through txManager.
     */
    @Transactional(propagation=Propagation.MANDATORY)
    public static Collection<DeploymentSchedule> getAllNonFutureDeploymentJobSchedules(NgfwTemplate template) {
        StringBuilder query = new StringBuilder(getAllNonFutureDeploymentJobSchedules);

        List<DeploymentSchedule> results = Lists.newArrayList(template.query(DeploymentSchedule.class,
         query.toString(), Collections.EMPTY_MAP));

        return results;
    }

    /**
     * Recovers at most one interrupted deployment, then queues automatic deployments if the
     * database was restored from backup and a base license exists. Each database step runs in its
     * own transaction, which is rolled back and rethrown on failure. Recovery keeps the first
     * incomplete DeploymentStatus and the schedule that points at it, deletes every other
     * non-future schedule, and then creates or updates one single-run schedule for that status.
     */
    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public void orderedPostConstruct() {
        logger.info("Searching for incomplete deployment task");
        // This raw RepositoryParam marks the calls as non-client requests by system-user; it is
        // reused for every repository call below, and forceOperation is switched on later for the
        // restore deployments.
        RepositoryParam param = new RepositoryParam<>().userName("system-user");
        param.fromClientRequest(false);

        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        Collection<DeploymentStatus> inProgressDeploymentStatuses = null;
        Collection<DeploymentSchedule> nonFutureDeploymentSchedules = null;
        String statusUuid = "N/A";
        DeploymentStatus recoveredStatus = null;
        DeploymentSchedule recoveredSchedule = null;

        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
        try {
            nonFutureDeploymentSchedules = getAllNonFutureDeploymentJobSchedules(template);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            logger.error("Could not get non-future deployment schedules");
            throw e;
        }

        // With no non-future schedules, the recovery block is skipped even if incomplete statuses
        // exist, and control goes straight to the restore check.
        if(null != nonFutureDeploymentSchedules && 0 != nonFutureDeploymentSchedules.size()) {

            DeploymentInfo deploymentInfo = null;
            txStatus = txManager.getTransaction(txDefinition);
            try {
                deploymentInfo = deploymentRepository.getDeploymentInfo();
                // A null DeploymentInfo returns from the whole method, which also skips the
                // restore-triggered deployment at the end.
                if (null == deploymentInfo) {
                    logger.error("Unable to retrieve the deploymentInfo. Exiting.");
                    txManager.commit(txStatus);
                    return;
                }

                txManager.commit(txStatus);
            } catch (Exception e) {
                txManager.rollback(txStatus);
                logger.error("Unable to retrieve the deploymentInfo. Exiting." + e.getMessage());
                throw e;
            }

            int numInProgressDeploymentStatus = 0;
            txStatus = txManager.getTransaction(txDefinition);
            try {
                inProgressDeploymentStatuses = deploymentRepository.getIncompleteDeploymentStatuses();
                numInProgressDeploymentStatus = null != inProgressDeploymentStatuses ? inProgressDeploymentStatuses.size() : 0;

                logger.info("Found " + numInProgressDeploymentStatus + " Not completed Deployment Statuses.");

                // The schedules are queried again inside this transaction, and only this second
                // result drives the keep-or-delete loop.
                Collection<DeploymentSchedule> deploymentSchedules = getAllNonFutureDeploymentJobSchedules(template);
                int numDeploymentSchedules = null != deploymentSchedules ? deploymentSchedules.size() : 0;

                logger.info("Found " + numDeploymentSchedules + " Not completed Deployment Schedules.");

                // Only the first incomplete status returned is recovered, and any others are left
                // as they are; when none exists, statusUuid stays "N/A".
                if (0 < numInProgressDeploymentStatus) {
                    recoveredStatus = inProgressDeploymentStatuses.iterator().next();
                    statusUuid = recoveredStatus.getUuid();
                }

                if (0 < numDeploymentSchedules) {
                    for (DeploymentSchedule schedule : deploymentSchedules) {
                        // Example: for status S1 and schedules pointing at S1, S2 and S3, the S1
                        // schedule becomes recoveredSchedule and the other two are deleted. If
                        // several schedules point at S1, the last one iterated is kept as
                        // recoveredSchedule and the earlier ones are neither deleted nor
                        // recovered.
                        if (schedule.getDeploymentStatusUuid().equals(statusUuid)) {
                            recoveredSchedule = schedule;
                            continue;
                        }

                        logger.info("Deleting old schedule:" + schedule);
                        delete(DeploymentSchedule.class, schedule.getUuid(), param);
                    }
                }

                txManager.commit(txStatus);
            } catch (Exception e) {
                logger.error("Unable to recover Deployment jobs:" + e.getMessage());
                txManager.rollback(txStatus);
                throw e;
            }

            if (null != recoveredStatus) {
                DeploymentSchedule schedule = recoveredSchedule;

                if (null == recoveredSchedule) {
                    schedule = new DeploymentSchedule();
                    logger.info("Created new schedule");
                } else {
                    logger.info("Recovering schedule:" + recoveredSchedule);
                }

                DeploymentType type = recoveredStatus.getDeploymentType();

                // HA join and HA break statuses get a name built from the type's value; every
                // other type is named as a cleanup.
                if(DeploymentType.HA_JOIN_DEPLOYMENT.equals(type) || DeploymentType.HA_BREAK_DEPLOYMENT.equals(type)) {
                    schedule.setName("Automatic Recovery of " + type.getValue() + " Deployment");
                }
                else {
                    schedule.setName("Automatic Deployment Cleanup");
                }

                schedule.setScheduleType(JobExecutionType.SINGLE);

                schedule.setRunTimes(null);
                schedule.setDeploymentStatusUuid(recoveredStatus.getUuid());
                schedule.setDeploymentId(recoveredStatus.getDeploymentId());
                schedule.setDeploymentType(recoveredStatus.getDeploymentType());

                // Any state other than QUEUED sets resumeDeployment, which routes the schedule to
                // scheduledCleanupdeploymentsFuturePairMap in the slot hooks; a QUEUED status is
                // re-run as a normal job through scheduledFuturePairMap.
                if (DeploymentState.QUEUED != recoveredStatus.getState()) {
                    // Set as cleanup only when the deployment was in progress and not queued
                    schedule.setResumeDeployment(true);

                } else {
                    schedule.setResumeDeployment(false);
                }

                schedule.setUser("system-user");
                schedule.setRunTimes(null);

                logger.info("Restarting a deploying schedule:" + recoveredStatus + " " + schedule.getDeploymentType());
                // A reused schedule is updated in place and keeps its UUID; otherwise a new one is
                // created. These calls run after the explicit transactions above have been
                // committed.
                if (null == recoveredSchedule) {
                    create(DeploymentSchedule.class, schedule, param);        
                } else {
                    update(DeploymentSchedule.class, schedule, param);        
                }
            } else if (null != recoveredSchedule) {
                logger.error("Deleting mismatched schedule:" + recoveredSchedule);
                delete(DeploymentSchedule.class, recoveredSchedule.getUuid(), param);
            }
        }

        // Schedule an automatic deployment
        BackupStateType dbRestoredFromBackup = BackupStateType.NONE;
        txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            // This repository is passed to the utility, and the returned state decides whether
            // automatic deployments follow.
            dbRestoredFromBackup = BackupRestoreUtils.isDatabaseRestoredFromBackup(this);
            txManager.commit(txStatus);
        } catch (Exception e) {
            txManager.rollback(txStatus);
            throw e;
        }

        // Both a non-NONE backup state and a base license are required; forceOperation is then set
        // on the shared param, so both deployments below are forced.
        if ((dbRestoredFromBackup != BackupStateType.NONE) && licenseRepository.hasBaseLicense()) {
            logger.info("Triggering an automatic deployment after system restore");
            param.forceOperation(true);
            try {
                // Only ApplicationException is caught by the outer handler: if this NEW deployment
                // fails with one, the HA join is not attempted, and other exception types
                // propagate out of the method.
                startDeployment("Automatic Deployment after Restore", DeploymentType.NEW, param);

                HAConfiguration haConfig = haUtils.getHAConfiguration();
                if(haUtils.isHAConfigured(haConfig)) {
                    logger.info( "HA Configuration detected .. setting up HA" );
                    // The HA configuration is marked COMMITTED and saved in its own transaction
                    // before the join deployment is requested.
                    txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
                    try {
                        haConfig.setObjectState(ObjectState.COMMITTED);
                        configurationEntityRepository.update(HAConfiguration.class, haConfig, param);
                        txManager.commit(txStatus);
    
                        startDeployment("Automatic HA Join Deployment after System Restore", DeploymentType.HA_JOIN_DEPLOYMENT, param);
                    }
                    catch(ApplicationException ae1) {
                        // The commit has already happened when startDeployment throws, so rollback
                        // runs only on a transaction that is still open. An HA join failure is
                        // logged and leaves the NEW deployment queued.
                        if (!txStatus.isCompleted()) {
                            txManager.rollback(txStatus);
                        }
                        logger.error("Automatic HA Join Deployment after Restore will not be scheduled", ae1);
                    }
                }
            }
            catch(ApplicationException ae) {
                logger.error("Automatic Deployment after Restore will not be scheduled:", ae);
            }
        }
    }

    @Override
    public int order() {
       return 7;
    }
}
