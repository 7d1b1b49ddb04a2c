/*
 * Recovers deployment jobs at startup in two steps: it reconciles stored deployment schedules
 * against incomplete deployment statuses, then, if the database was restored from a backup and a
 * base license is cached, it schedules a new deployment and, where HA is configured, an HA join
 * deployment. Reconciliation keeps at most one schedule, the one pointing at the first incomplete
 * status. It deletes every other schedule and then updates, creates or deletes that one. All
 * repository calls run as the fixed internal user with an internal request source, and exceptions
 * on individual jobs are logged so the remaining work continues.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.HAUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeploymentScheduleJobHandler implements JobRestore {
    private static final Logger LOGGER = LoggerFactory.getLogger(DeploymentScheduleJobHandler.class);
    /**
     * Fixed user name sent with every internal repository call and stored as the owner of
     * recovered schedules.
     */
    private static final String INTERNAL_USER_ID = "system-user";

    private final DeploymentService deploymentService;
    private final DeploymentRepository deploymentRepository;
    private final HAUtils haUtils;
    private final BackupRestoreUtils backupRestoreUtils;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final JobExecutionRepository jobExecutionRepository;
    private final NGFWCache cache;

    @Autowired
    public DeploymentScheduleJobHandler(DeploymentService deploymentService,
                                        DeploymentRepository deploymentRepository, HAUtils haUtils,
                                        BackupRestoreUtils backupRestoreUtils,
                                        ConfigurationEntityRepository configurationEntityRepository,
                                        JobExecutionRepository jobExecutionRepository,
                                        NGFWCache cache) {
        this.deploymentService = deploymentService;
        this.deploymentRepository = deploymentRepository;
        this.haUtils = haUtils;
        this.backupRestoreUtils = backupRestoreUtils;
        this.configurationEntityRepository = configurationEntityRepository;
        this.jobExecutionRepository = jobExecutionRepository;
        this.cache = cache;
    }

    /**
     * Startup procedure that recovers incomplete deployment jobs and schedules an automatic
     * deployment after the database has been restored from a backup.
     */
    @Override
    public void restore() {
        // Reconciliation finishes before any restore deployment is scheduled, so schedules created
        // by the second step are never examined or deleted by the first in this call.
        handleNonFutureDeploymentSchedule();
        handleDeploymentAfterRestore();
    }


    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        // Tells the caller that this handler restores DeploymentSchedule jobs.
        return DeploymentSchedule.class;
    }

    /**
     * Chooses the first incomplete deployment status and the schedule whose status UUID matches
     * it, and deletes every other schedule. It then rewrites the kept schedule, or builds a new
     * one, as a single-run job for that status. If no status is chosen but a schedule was kept,
     * that schedule is deleted instead.
     */
    private void handleNonFutureDeploymentSchedule() {
        final ServiceParam serviceParam = new ServiceParam().userName(INTERNAL_USER_ID);
        serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        LOGGER.info("Searching for incomplete deployment task");

        Collection<DeploymentSchedule> nonFutureDeploymentSchedules = getAllNonFutureDeploymentJobSchedules();
        // A null or empty result means there is nothing to reconcile; no status or deployment info
        // is read in that case.
        if ((null == nonFutureDeploymentSchedules) || (0 == nonFutureDeploymentSchedules.size())) {
            return;
        }

        DeploymentStatus recoveredStatus = null;
        DeploymentSchedule recoveredSchedule = null;

        //Without the deploymentInfo the recovery of InProgress tasks will not happen.
        final DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // The info is not used further; a missing value only stops the method before any schedule
        // is changed.
        if (null == deploymentInfo) {
            LOGGER.error("Unable to retrieve the deploymentInfo. Exiting.");
            return;
        }
        try {
            Collection<DeploymentStatus> deploymentStatuses = deploymentRepository.getIncompleteDeploymentStatuses();
            // A null collection counts as zero, so the recovered status stays null and the
            // placeholder UUID below is used.
            final int numInProgressDeploymentStatus = null != deploymentStatuses ? deploymentStatuses.size() : 0;
            LOGGER.info("Found " + numInProgressDeploymentStatus + " Not completed Deployment Statuses.");

            // Same query as the early check, fetched again inside the try so failures here reach
            // the log and rethrow below.
            Collection<DeploymentSchedule> deploymentSchedules = getAllNonFutureDeploymentJobSchedules();
            final int numDeploymentSchedules = null != deploymentSchedules ? deploymentSchedules.size() : 0;
            LOGGER.info("Found " + numDeploymentSchedules + " Not completed Deployment Schedules.");

            // With no incomplete status this placeholder remains, so only a schedule carrying that
            // exact value would be kept, and every other schedule is deleted.
            String statusUuid = "N/A";
            if (0 < numInProgressDeploymentStatus) {
                // Only the first status is recovered; with two incomplete statuses A and B, any
                // schedule pointing at B is deleted in the loop.
                recoveredStatus = deploymentStatuses.iterator().next();
                statusUuid = recoveredStatus.getUuid();
            }
            if (0 < numDeploymentSchedules) {
                for (DeploymentSchedule schedule : deploymentSchedules) {
                    // A schedule with a null status UUID throws here, and the outer catch logs the
                    // exception and rethrows it.
                    if (schedule.getDeploymentStatusUuid().equals(statusUuid)) {
                        // If several schedules match, the last one seen wins, and earlier matches
                        // are neither kept nor deleted.
                        recoveredSchedule = schedule;
                    } else {
                        //If there is no associated InProgress job nuke the schedule
                        LOGGER.info("Deleting old schedule:" + schedule);
                        try {
                            jobExecutionRepository.delete(DeploymentSchedule.class, schedule.getUuid(),
                                    serviceParam);
                        } catch (final JobExceptions.JobNotFoundException | JobExceptions.JobInProgressException e) {
                            // A failed delete is logged and the loop moves on to the next
                            // schedule.
                            LOGGER.error("Caught Exception when updating a deployment schedule: ", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unable to recover Deployment jobs:" + e.getMessage());
            // Checked job exceptions are caught inside, so only unchecked ones get here;
            // rethrowing ends restore before the post-restore deployment step runs.
            throw e;
        }

        if (null != recoveredStatus) {
            // Reuses the matched schedule so its UUID is kept for the update, or starts a new one
            // that is created later.
            DeploymentSchedule schedule = recoveredSchedule;
            if (null == recoveredSchedule) {
                schedule = new DeploymentSchedule();
                LOGGER.info("Created new schedule");
            } else {
                LOGGER.info("Recovering schedule:" + recoveredSchedule);
            }
            DeploymentType type = recoveredStatus.getDeploymentType();
            // HA join and break deployments are named for their type; every other type gets the
            // cleanup name.
            if (DeploymentType.HA_JOIN_DEPLOYMENT.equals(type) || DeploymentType.HA_BREAK_DEPLOYMENT.equals(type)) {
                schedule.setName("Automatic_Recovery_of_" + type.getValue() + "_Deployment");
            } else {
                schedule.setName("Automatic_Deployment_Cleanup");
            }
            schedule.setScheduleType(JobExecutionType.SINGLE);
            schedule.setDeploymentStatusUuid(recoveredStatus.getUuid());
            schedule.setDeploymentId(recoveredStatus.getDeploymentId());
            schedule.setDeploymentType(recoveredStatus.getDeploymentType());
            // Set to false only for a QUEUED status; any other state, such as one that has already
            // started, sets it to true.
            schedule.setResumeDeployment(DeploymentStatus.DeploymentState.QUEUED != recoveredStatus.getState());
            schedule.setUser(INTERNAL_USER_ID);

            LOGGER.info("Restarting a deploying schedule:" + recoveredStatus + " " + schedule.getDeploymentType());
            //Save the modified or new Deployment Schedule
            if (null == recoveredSchedule) {
                try {
                    jobExecutionRepository.create(DeploymentSchedule.class, schedule, serviceParam);
                } catch (final JobExceptions.JobAlreadyExistsException | JobExceptions.JobCreateException e) {
                    LOGGER.error("Caught Exception when creating a deployment schedule: ", e);
                }
            } else {
                try {
                    jobExecutionRepository.update(DeploymentSchedule.class, schedule, serviceParam);
                } catch (final JobExceptions.JobUpdateException | JobExceptions.JobNotFoundException e) {
                    LOGGER.error("Caught Exception when updating a deployment schedule: ", e);
                }
            }

        } else {
            //There was a schedule but no associated deployment .. just delete the schedule
            if (null != recoveredSchedule) {
                // Reached only when a schedule was kept while no incomplete status was chosen.
                LOGGER.error("Deleting mismatched schedule:" + recoveredSchedule);
                try {
                    jobExecutionRepository.delete(DeploymentSchedule.class, recoveredSchedule.getUuid(), serviceParam);
                } catch (final JobExceptions.JobNotFoundException | JobExceptions.JobInProgressException e) {
                    LOGGER.error("Caught Exception when deleting a deployment schedule: ", e);
                }
            }
        }
    }

    /**
     * Schedules a full deployment after a database restore from backup, followed by an HA join
     * deployment when HA is configured, using one forced internal service parameter for both.
     */
    private void handleDeploymentAfterRestore() {
        final ServiceParam serviceParam = new ServiceParam().userName(INTERNAL_USER_ID);
        serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        Map<LicenseType, License> licenses = (Map<LicenseType, License>) cache.getKey("license");
        // The && short-circuits, so the cached license map is read only when the database came
        // from a backup.
        if (backupRestoreUtils.isDatabaseRestoredFromBackup() && licenses.get(LicenseType.BASE) != null) {
            LOGGER.info("Triggering an automatic deployment after system restore");
            // The same forced parameter object is passed on to the HA configuration update and the
            // HA join scheduling.
            serviceParam.forceOperation(true);
            try {
                deploymentService.scheduleDeployment("Automatic Deployment after Restore", DeploymentType.NEW,
                        new DeploymentStatus(), DeploymentStatus.class, serviceParam);
                final HAConfiguration haConfig = haUtils.getHAConfiguration();
                // Reached only if the first scheduling call returned normally; if it throws, the
                // catch below logs it and the HA step is skipped.
                if (haUtils.isHAConfigured(haConfig)) {
                    triggerHAJoinDeploymentAfterRestore(haConfig, serviceParam);
                }

            } catch (ApplicationException | NGFWApplicationException e) {
                LOGGER.error("Automatic Deployment after Restore will not be scheduled:", e);
            }
        }
    }

    /**
     * Saves the HA configuration first and then schedules the join; if either step throws, the
     * error is logged and no join is scheduled.
     */
    private void triggerHAJoinDeploymentAfterRestore(HAConfiguration haConfig, ServiceParam serviceParam) {
        LOGGER.info("HA Configuration detected .. setting up HA");
        try {
            setUpHAForDeployment(haConfig, serviceParam);
            deploymentService.scheduleDeployment("Automatic HA Join Deployment after System Restore",
                    DeploymentType.HA_JOIN_DEPLOYMENT,
                    new DeploymentStatus(), DeploymentStatus.class, serviceParam);

        } catch (final ApplicationException | NGFWApplicationException e) {
            LOGGER.error("Automatic HA Join Deployment after Restore will not be scheduled", e);
        }
    }

    /**
     * Marks the HA configuration as COMMITTED, replaces a non-empty shared key with its decrypted
     * text wrapped in a new EncryptedString, and saves the entity. A null key or a key with an
     * empty encrypted string is left unchanged.
     */
    void setUpHAForDeployment(final HAConfiguration haConfig, final ServiceParam serviceParam) {
        haConfig.setObjectState(ObjectState.COMMITTED);
        if (haConfig.getSharedKey() != null && !haConfig.getSharedKey().getEncryptedString().isEmpty()) {
            haConfig.setSharedKey(new EncryptedString(EncryptionUtil.decrypt(
                    haConfig.getSharedKey().getEncryptedString())));
        }
        configurationEntityRepository.update(HAConfiguration.class, haConfig, serviceParam);
    }

    /**
     * Returns the non-startup DeploymentSchedule jobs, fetched as the internal user.
     */
    private Collection<DeploymentSchedule> getAllNonFutureDeploymentJobSchedules() {
        final RepositoryParam<?> repositoryParam = new RepositoryParam().userName(INTERNAL_USER_ID)
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        return jobExecutionRepository
                .getAllNonStartupJobs(DeploymentSchedule.class, repositoryParam).getEntities();
    }
}
