/*
 * Resolves, at startup, an immediate performance tier update that was interrupted. It marks the
 * job's history as success or failure according to the stored license reservations, then defers
 * further work to the smart agent. The public restore() creates one ServiceParam and passes it to
 * the private restore(param), which reads the jobs and reservations, updates the job history and
 * registers one-shot SmartAgentLifecycleListener instances on smartAgentManager. Those listeners
 * run on a later onEnable: one rolls the connection back to the previous tier (failure case only)
 * and one deletes every license reservation; each removes itself after its first call.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.PerformanceTierUpdateJobManager;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseReservation;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateImmediate;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerformanceTierUpdateJobRestore implements JobRestore {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final ManagementEntityService managementEntityService;
    private final SmartAgentConnectionRepository connectionRepository;
    private final JobExecutionService jobExecutionService;
    private final PerformanceTierUpdateJobManager tierUpdateJobManager;
    private final SmartAgentManager smartAgentManager;

    @Autowired
    public PerformanceTierUpdateJobRestore(ManagementEntityService managementEntityService,
                                           SmartAgentConnectionRepository smartAgentConnectionRepository,
                                           JobExecutionService jobExecutionService,
                                           PerformanceTierUpdateJobManager tierUpdateJobManager,
                                           SmartAgentManager smartAgentManager) {
        this.managementEntityService = managementEntityService;
        this.connectionRepository = smartAgentConnectionRepository;
        this.jobExecutionService = jobExecutionService;
        this.tierUpdateJobManager = tierUpdateJobManager;
        this.smartAgentManager = smartAgentManager;
    }

    @Override
    public void restore() {
        // This single ServiceParam is used by every restore step and is captured by the deferred
        // listeners, so their later onEnable calls reuse it.
        ServiceParam param = new ServiceParam();

        try {
            restore(param);
        } catch (NGFWApplicationException e) {
            // Only NGFWApplicationException is caught and logged, so startup continues. The
            // unchecked IllegalStateException from the size check below is not caught and
            // propagates.
            LOGGER.error("Failed to restore execution of PerformanceTierUpdateImmediate job.", e);
        }
    }

    @Override
    public Class<? extends JobExecution> getJobExecutionClass() {
        return PerformanceTierUpdateImmediate.class;
    }

    @Override
    public boolean shouldCancelInterruptedJob() {
        // Returning false tells the caller not to cancel the interrupted job; this class settles
        // its outcome itself.
        return false;
    }

    private void restore(ServiceParam param) throws NGFWApplicationException {
        LOGGER.info("Restoring PerformanceTierUpdateImmediate.");

        Collection<PerformanceTierUpdateImmediate> tierUpdates =
                jobExecutionService.getAll(PerformanceTierUpdateImmediate.class, param).getEntities();

        // With two or more stored jobs this throws IllegalStateException before any history or
        // reservation is touched; zero or one job passes.
        Preconditions.checkState(tierUpdates.size() <= 1, "It is not allowed to execute two or more performance tier updates.");

        if (tierUpdates.isEmpty()) {
            LOGGER.info("There is no PerformanceTierUpdateImmediate to restore.");
            return;
        }

        // After the checks above, the collection holds exactly one element.
        PerformanceTierUpdateImmediate tierUpdate = tierUpdates.iterator().next();

        LOGGER.info("Handling an interrupted performance tier update from {} to {}",
                tierUpdate.getPreviousTier(), tierUpdate.getPerformanceTier());

        PerformanceTierUpdateJobHistory jobHistory = tierUpdateJobManager.getJobHistory(tierUpdate.getJobHistoryUuid());

        // The test compares reservations with the previous tier. Matching reservations record
        // SUCCESS; anything else records FAILED and schedules a rollback.
        if (areAllLicensesRequestedForNewTier(tierUpdate, param)) {
            updateJobHistoryItem(jobHistory, JobHistoryEntity.JobHistoryStatus.SUCCESS, "GENERAL.smartLicensePerformanceTierUpdateJobFailedResync");
        } else {
            updateJobHistoryItem(jobHistory, JobHistoryEntity.JobHistoryStatus.FAILED, "GENERAL.performanceTierUpdateFailedDueReboot");
            rollbackTierLater(tierUpdate.getPreviousTier(), param);
        }

        // Runs in both branches, so reservations are released whether the update is judged a
        // success or a failure.
        releaseLicenseReservationsLater(param);
    }

    private void releaseLicenseReservationsLater(ServiceParam param) {
        // The listener is registered with the value 100 and acts only on the first onEnable after
        // this call.
        smartAgentManager.addListener(100, new SmartAgentLifecycleListener() {

            @Override
            public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
                LOGGER.info("Releasing license reservations after reboot during performance tier update.");
                releaseLicenseReservations(param);
                // Removing itself inside the callback makes the release happen once, not on every
                // later enable.
                smartAgentManager.removeListener(this);
            }

        });
    }

    private void rollbackTierLater(String previousTier, ServiceParam param) {
        smartAgentManager.addListener(100, new SmartAgentLifecycleListener() {

            @Override
            public void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate delegate) {
                LOGGER.info("Rolling back performance tier to {} during reboot.", previousTier);

                // The connection is loaded when the agent is enabled, not at restore time. If none
                // exists, checkNotNull throws, and the listener is then not removed.
                SmartAgentConnection connection = Entities.getSingleton(connectionRepository, SmartAgentConnection.class, param);
                Preconditions.checkNotNull(connection, "SmartAgentConnection is required for performance tier rollback.");

                connection.setPerformanceTier(previousTier);
                // The previous tier is set on the connection before the reset, so the reset uses
                // it. Only then is the connection persisted.
                smartAgentManager.resetConnection(connection);
                connectionRepository.update(SmartAgentConnection.class, connection, param);
                smartAgentManager.removeListener(this);
            }

        });
    }

    private void releaseLicenseReservations(ServiceParam param) {
        try {
            Collection<LicenseReservation> activeReservations = getLicenseReservations(param);
            // Reservations are deleted one by one. A failing delete ends the loop and leaves the
            // remaining reservations in place; that failure is only logged as a warning.
            for (LicenseReservation reservation : activeReservations) {
                managementEntityService.delete(LicenseReservation.class, reservation.getUuid(), param);
            }
        } catch (NGFWApplicationException e) {
            LOGGER.warn("Failed to release license reservation.", e);
        }
    }

    private boolean areAllLicensesRequestedForNewTier(
            PerformanceTierUpdateImmediate tierUpdate, ServiceParam param) throws NGFWApplicationException {
        Collection<LicenseReservation> licenseReservations = getLicenseReservations(param);

        // No reservations counts as not requested, which leads to the FAILED branch and a
        // rollback.
        if (licenseReservations.isEmpty()) {
            return false;
        }

        String previousTier = tierUpdate.getPreviousTier();
        // For example, with previousTier "T1", reservations with tiers T1 and T1 give true, while
        // T1 and T2 give false.
        return licenseReservations.stream()
                .allMatch(reservation -> reservation.getPerformanceTier().equals(previousTier));
    }

    private void updateJobHistoryItem(PerformanceTierUpdateJobHistory jobHistory,
                                      JobHistoryEntity.JobHistoryStatus newStatus,
                                      String newStatusMessage) {

        // The message key is turned into message text before it is stored in the job history.
        String translatedMessage = new MessageData(newStatusMessage).getMessage();
        tierUpdateJobManager.updateJobHistory(jobHistory, newStatus, translatedMessage);
    }

    private Collection<LicenseReservation> getLicenseReservations(ServiceParam param) throws NGFWApplicationException {
        // Shared by the success check and the release, so both see the same set of
        // LicenseReservation entities for the given param.
        return managementEntityService.getAll(LicenseReservation.class, param).getEntities();
    }

}
