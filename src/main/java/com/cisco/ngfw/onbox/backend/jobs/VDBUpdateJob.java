/*
 * Runs a vulnerability-database update as a blocking job step and completes it from asynchronous
 * event-bus replies. update registers this object on the event bus, takes the only permit of a
 * fresh one-permit semaphore and posts a start event. It then blocks on a second acquire until
 * receiveEvents releases the permit or five hours pass. receiveEvents records a status message and
 * code in shared fields, and on bootstrap completion calls the next-deployment configurator and
 * may schedule a deployment. update then writes the final message to job history and returns
 * whether the recorded code was SUCCESS.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.VDbEvent;
import com.cisco.ngfw.onbox.backend.services.DeploymentService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.VDBUpdateImmediate;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Abstract base for the VDB update jobs. deployAfterUpdate and jobExecutionVdbUpdate are protected
 * and never assigned here, and startDeployment reads the deploying user from
 * jobExecutionVdbUpdate.
 */
@Component
public abstract class VDBUpdateJob<T extends JobExecution<S>, S extends JobHistoryEntity> extends NgfwJob<T, S> {
    private static Logger logger = LoggerFactory.getLogger(VDBUpdateJob.class);

    /**
     * Bounds both semaphore waits in update, so a run that never gets a reply gives up after five
     * hours on the second wait.
     */
    private static final long MAX_TIMEOUT_IN_HOURS = 5;

    @Autowired
    private DeploymentService deploymentService;
    @Autowired
    private HAStatusRepository haStatusRepository;
    @Autowired
    private NGFWEventBus eventBus;
    @Autowired
    private NextDeploymentConfigurator deploymentConfigurator;

    protected JobExecution jobExecutionVdbUpdate;
    private Semaphore sem;
    /**
     * Becomes true once update holds the permit and stays true through the second wait, so
     * receiveEvents handles replies only while a run is in progress. Any other reply is just
     * logged as a warning.
     */
    private boolean semAcquired = false;
    /**
     * Together with globalStatusCode, this is the outcome written by receiveEvents and read in
     * update's finally block. Both are reset to null at the start of each run, so a previous run's
     * outcome is never reused.
     */
    private String globalStatusMessage = null;
    private JobHistoryStatus globalStatusCode = null;
    private static final String VDB_UPDATE_EVENT_RESPONSE = "VDBUpdate event response :";
    private static final String DEFAULT = "default";
    protected boolean deployAfterUpdate = false;
    private RepositoryParam param = new RepositoryParam();
    private HAStatus haStatus;

    @Subscribe
    public void receiveEvents(VDbEvent vdbEvent) {
        // Re-read on every event before branching, so the standby check and
        // performDeploymentIfNeeded both see the node's current HA role.
        haStatus = haStatusRepository.getEntity(DEFAULT, param);
        if (semAcquired) {
            if ("ngfw.vdb.perl.complete".equals(vdbEvent.getStatus())) {
                int code = vdbEvent.getErrorCode();
                // A successful perl completion only updates the history message and keeps the
                // permit held, so update keeps waiting for the bootstrap-complete event.
                if (code == BootstrapEvent.SUCCEEDED.intValue()) {
                    logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB COMPLETE");
                    updateJobHistoryMessage("VAL.vdbBootstrap");
                } else {
                    if (code == BootstrapEvent.ALREADY_INSTALLED.intValue()) {
                        logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB ALREADY INSTALL");
                        globalStatusMessage = "VAL.vdbUpdateError_10";
                        globalStatusCode = JobHistoryStatus.SUCCESS;
                    } else if (code == BootstrapEvent.OPERATION_TIMED_OUT.intValue()) {
                        logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB OPERATION TIMED OUT");
                        globalStatusMessage = "VAL.updateTimedOut";
                        globalStatusCode = JobHistoryStatus.FAILED;
                    } else {
                        logger.info(VDB_UPDATE_EVENT_RESPONSE + " PERL VDB ERROR");
                        // For example, error code 7 becomes "VAL.vdbUpdateError_7" with status
                        // FAILED.
                        globalStatusMessage = "VAL.vdbUpdateError_" + code;
                        globalStatusCode = JobHistoryStatus.FAILED;
                    }
                    // Releasing the permit wakes the second tryAcquire in update, which then
                    // finishes the run with the outcome recorded above.
                    sem.release();
                    logger.info("Semaphore released. Available Permits: " + sem.availablePermits());
                }
                logger.debug("Available semaphores" + sem.availablePermits());
            } else if ("ngfw.vdb.bootstrap.complete".equals(vdbEvent.getStatus())) {
                logger.info(VDB_UPDATE_EVENT_RESPONSE + " VDB BOOTSTRAP COMPLETE");
                updateSnortInNextDeployment();
                performDeploymentIfNeeded();
                // Checked again because scheduling a deployment runs first and takes time before
                // the permit is released.
                if (semAcquired) {
                    // When auto-deploy was requested on a node that is neither single nor HA
                    // active, no deployment was started. The run still counts as SUCCESS but
                    // reports message 14 instead of 0.
                    if (deployAfterUpdate && ((haStatus.getNodeState() != HANodeState.SINGLE_NODE) && (haStatus.getNodeState()
                            != HANodeState.HA_ACTIVE_NODE))) {
                        globalStatusMessage = "VAL.vdbUpdateError_14";
                        globalStatusCode = JobHistoryStatus.SUCCESS;
                    } else {
                        globalStatusMessage = "VAL.vdbUpdateError_0";
                        globalStatusCode = JobHistoryStatus.SUCCESS;
                    }
                    sem.release();
                    logger.info("Semaphore released. Available Permits: " + sem.availablePermits());
                }
            }
        } else {
            logger.warn(
                    "Received response from VDB Perl Updater, no Request was made for this " + "response");
        }
    }

    protected boolean update(T jobExecution, S jobHistory, JobExecutionContext context) throws JobExecutionException {
        // A new semaphore for each run, so a late release left over from an earlier run cannot
        // satisfy this run's wait.
        sem = new Semaphore(1);
        globalStatusMessage = null;
        globalStatusCode = null;
        logger.info("VDB Update started:" + sem);
        // Registered before the start event is posted, so a fast reply cannot arrive before the
        // subscriber exists.
        eventBus.register(this);
        try {
            logger.info("Semaphore not acquired yet. Available Permits: " + sem.availablePermits());
            // On a fresh one-permit semaphore this returns at once. Holding the permit is what
            // makes the second tryAcquire block until receiveEvents releases it.
            semAcquired = sem.tryAcquire(MAX_TIMEOUT_IN_HOURS, TimeUnit.HOURS);
            if (semAcquired) {
                String lastSuccessVDBDate = DateUtils.getCurrentDateTimeString();
                String uuid = jobHistory.getUuid();
                VDbEvent event = new VDbEvent();
                event.setLastSuccessVDBDate(lastSuccessVDBDate);
                event.setUuid(uuid);
                // Immediate and scheduled executions post "ngfw.vdb.update.start", and any other
                // execution type posts "ngfw.vdb.update.manual".
                if (jobExecution instanceof VDBUpdateImmediate || jobExecution instanceof VDBUpdateSchedule) {
                    event.setStatus("ngfw.vdb.update.start");
                } else {
                    event.setStatus("ngfw.vdb.update.manual");
                }
                eventBus.post(event);
                logger.info("Waiting for VDB Updater to complete (" + sem.availablePermits() + ")");
                semAcquired = sem.tryAcquire(MAX_TIMEOUT_IN_HOURS, TimeUnit.HOURS);
                if (semAcquired) {
                    logger.info("VDB Updater completed processing.");
                } else {
                    logger.error("VDB Updater -  No response received after: " + MAX_TIMEOUT_IN_HOURS + " hours");
                }
            } else {
                logger.error("VDB Update - Could not acquire Semaphore after waiting for: " + MAX_TIMEOUT_IN_HOURS
                        + " hours.");
            }
        } catch (InterruptedException e) {
            logger.warn("VDB Update interrupted: " + e.getMessage());
            semAcquired = false;
        } finally {
            // The permit is returned here because the semaphore is not used again once the run
            // ends.
            if (semAcquired) {
                sem.release();
            }
            // A timeout, an interruption or a release without a recorded status code all end with
            // "VAL.updateTimedOut".
            if (semAcquired && null != globalStatusCode) {
                logger.info("Updating the final status of the VDBUpdate task to: (" + globalStatusMessage + ":"
                        + globalStatusCode + ")");
                // Falls back to "VAL.taskStatusNotAvailable" if a code was recorded without a
                // message.
                globalStatusMessage = null == globalStatusMessage ? "VAL.taskStatusNotAvailable"
                        : globalStatusMessage;
                updateJobHistoryMessage(globalStatusMessage);
            } else {
                logger.info("Updating the final status of the VDBUpdate task to: (" + "VAL.updateTimedOut"
                        + ":" + JobHistoryStatus.FAILED + ")");
                updateJobHistoryMessage("VAL.updateTimedOut");
            }
            logger.info("Available Semaphore Permits before exiting: " + semAcquired);
            logger.info("Unregistering from event bus");
            // Cleared before unregistering, so any event that still arrives only logs a warning
            // and leaves sem untouched.
            semAcquired = false;
            eventBus.unregister(this);
            logger.info("VDB Update handling completed");
            // True only for SUCCESS, which includes the already-installed reply and the standby
            // skip case as well as a normal bootstrap completion.
            return null != globalStatusCode && globalStatusCode == JobHistoryStatus.SUCCESS;
        }
    }

    private void startDeployment() {
        logger.info("Triggering an automatic deployment after VDB Update");
        // The deployment runs as the user of jobExecutionVdbUpdate, with forceOperation set to
        // true.
        ServiceParam serviceParam = new ServiceParam().<ServiceParam>userName(jobExecutionVdbUpdate.getUser())
                .<ServiceParam>forceOperation(true);
        try {
            deploymentService.scheduleDeployment("Automatic Deployment (VDB/Rule Update)", DeploymentType.NEW,
                    new DeploymentStatus(), DeploymentStatus.class, serviceParam);
            logger.info("Successfully scheduled VDB automatic deployment");
        } catch (ApplicationException | NGFWApplicationException ae) {
            logger.error("VDB automatic deployment will not be scheduled:" + ae.getMessage());
        }
        logger.debug("Available semaphore: " + sem.availablePermits());
    }

    private void performDeploymentIfNeeded() {
        if (deployAfterUpdate) {
            // Only HA active and single nodes schedule a deployment. Every other node state logs
            // and skips.
            switch (haStatus.getNodeState()) {
                case HA_ACTIVE_NODE:
                case SINGLE_NODE: {
                    startDeployment();
                    break;
                }
                default: {
                    logger.info("Skipping auto deploy as node is standby");
                }
            }
        } else {
            // Without auto-deploy, the success message is written at once. update later writes the
            // final message again from globalStatusMessage.
            updateJobHistoryMessage("VAL.vdbUpdateError_0");
        }
    }

    /**
     * Called on every bootstrap completion before performDeploymentIfNeeded, so a deployment
     * scheduled there is created after the configurator call.
     */
    private void updateSnortInNextDeployment() {
        deploymentConfigurator.enableSnortDeployment();
    }
}
