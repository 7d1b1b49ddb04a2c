/*
 * Changes a device's performance tier as a job. It picks the licenses whose entitlement tag
 * differs between the two tiers and reserves each one at the new tier. It then copies each
 * reservation's compliance and count onto its license and deletes the reservations. The helpers
 * share one reservations collection owned by run: an entry is added only after its step succeeds
 * and removed once it is deleted, so on failure run releases exactly what is still tracked. A
 * failure also rolls the SmartAgentConnection back to the previous tier. The final message records
 * a clean success, a success whose release failed, a failure, or a failure that needs a resync.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementTags;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseBase;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseReservation;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateImmediate;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTierUpdateJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerformanceTierUpdateJob extends NgfwJob<PerformanceTierUpdateImmediate, PerformanceTierUpdateJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Autowired
    private ManagementEntityService managementEntityService;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    private SmartAgentManager smartAgentManager;

    @Autowired
    private EntitlementTags entitlementTags;

    /**
     * One INTERNAL request-source parameter is shared by every repository and service call in this
     * job.
     */
    private final ServiceParam serviceParam = (ServiceParam) new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    @Override
    public boolean run(PerformanceTierUpdateImmediate jobExecution, PerformanceTierUpdateJobHistory jobHistory,
                       JobExecutionContext context) throws JobExecutionException {
        // Filled and rebuilt by requestReservations and applyReservations, so the catch block can
        // release whatever they left tracked.
        Collection<LicenseReservation> licenseReservations = new ArrayList<>();
        String newTier = jobExecution.getPerformanceTier();
        String previousTier = jobExecution.getPreviousTier();
        boolean jobSucceeded = false;
        // Becomes true only if the failure-path release leaves nothing behind. For example, a
        // failure before any reservation exists releases an empty list, which counts as fully
        // released and selects the plain failure message.
        boolean allReservationsReleasedOnFailure = false;

        LOGGER.info("Starting performance tier update from {} to {}", previousTier, newTier);
        try {
            updateJobMessage("GENERAL.smartLicensePerformanceTierUpdateJobInProgress");

            Collection<License> licensesToRequest = getLicensesToReRequest(newTier, previousTier);
            requestReservations(licensesToRequest, newTier, licenseReservations);

            // If we fail anything from here, most likely we are in an inconsistent state and need to resync
            // with CSSM.
            applyReservations(licensesToRequest, licenseReservations, previousTier);
            // Deletion runs after the licenses are updated and does not undo them, so a failed
            // delete only selects the alternate success message while run still returns true.
            boolean releaseSuccessful = releaseReservations(licenseReservations);
            if(releaseSuccessful){
                LOGGER.info("Performance tier update complete successfully");
                updateJobMessage("GENERAL.performanceTierUpdateJobCompleteSuccessfully");
            } else {
                LOGGER.info("Failed to release licenses for previous tier");
                updateJobMessage("GENERAL.performanceTierUpdateJobCompleteSuccessfullyReleaseFailed");
            }
            jobSucceeded = true;
        } catch (Throwable e) {
            LOGGER.error("Failed to update performance tier", e);
            // Rollback runs before the release. If rollback throws, the release is skipped, the
            // flag stays false, the finally block writes the resync message, and the exception
            // leaves run.
            rollbackTierUpdate(previousTier);
            allReservationsReleasedOnFailure = releaseReservations(licenseReservations);
        } finally {
            if(!jobSucceeded) {
                String messageTemplate = allReservationsReleasedOnFailure
                        ? "GENERAL.smartLicensePerformanceTierUpdateJobFailed"
                        : "GENERAL.smartLicensePerformanceTierUpdateJobFailedResync";
                updateJobMessage(messageTemplate);
            }
        }
        return jobSucceeded;
    }

    /**
     * Keeps every License whose entitlement tag differs between the two tiers, and also keeps any
     * license whose comparison throws, so it is re-requested. Sorting by type fixes the order in
     * which reservations are created and applied.
     */
    private List<License> getLicensesToReRequest(final String newTier, final String previousTier){
        return managementEntityRepository.getAllObjects(License.class, serviceParam).stream()
                .filter(license -> {
                    try {
                        return !entitlementTags.hasSameTagForTiers(license.getType(), newTier, previousTier);
                    } catch (NGFWApplicationException e) {
                        LOGGER.warn("Failed to check same tag for performance tiers", e);
                        return true;
                    }
                })
                .sorted(Comparator.comparing(LicenseBase::getType))
                .collect(Collectors.toList());
    }

    /**
     * Creates one reservation per license in list order and tracks it only after create returns.
     * The first failure is rethrown with the earlier reservations still tracked: for licenses X, Y
     * and Z failing at Y, only X is left for run to release.
     */
    private void requestReservations(final Collection<License> enabledLicenses, final String performanceTier,
                                           Collection<LicenseReservation> reservations) throws NGFWApplicationException {
        for(License license : enabledLicenses){
            LOGGER.info("Requesting license reservation. type:" + license.getType() + ", tier:" + performanceTier);
            try {
                LicenseReservation reservation = LicenseReservation.fromLicense(license);
                reservation.setPerformanceTier(performanceTier);
                managementEntityService.create(LicenseReservation.class, reservation, serviceParam);
                reservations.add(reservation);
            } catch (NGFWApplicationException e) {
                LOGGER.error("Failed to request license reservation " + license.getType(), e);
                throw e;
            }
        }
        LOGGER.info("All reservations requested successfully");
    }

    /**
     * Copies each reservation's compliance and count onto its license, then stamps the reservation
     * with the given tier, which run passes as the previous tier. Both lists are rebuilt one entry
     * at a time. If applying A, B and C fails at B, only A's reloaded reservation is tracked and
     * released, and B and C are left as they are.
     */
    private void applyReservations(final Collection<License> enabledLicenses,
                                         Collection<LicenseReservation> reservations,
                                         final String performanceTier) throws NGFWApplicationException {
        // Collectors.toMap throws IllegalStateException if two licenses share a type. That
        // exception is not caught below and reaches the Throwable catch in run.
        final Map<LicenseType, License> licensesMap = enabledLicenses.stream()
                .collect(Collectors.toMap(LicenseBase::getType, license1 -> license1));

        List<LicenseReservation> reservationsToUpdate = new ArrayList<>(reservations);

        // Clear up reservations/enabledLicenses pass by reference to avoid releasing them in case of failure before
        // completing this step.
        reservations.clear();
        enabledLicenses.clear();

        for(LicenseReservation reservation : reservationsToUpdate){
            try {
                License license = licensesMap.get(reservation.getType());

                // The license and the reservation are each reloaded by UUID before being changed,
                // and the reloaded objects are the ones added back to the lists.
                license = managementEntityRepository.getObjectByUuid(License.class, license.getUuid(),
                        serviceParam);
                license.setCompliant(reservation.getCompliant());
                license.setCount(reservation.getCount());
                managementEntityService.update(License.class, license, serviceParam);
                enabledLicenses.add(license);

                reservation = managementEntityRepository.getObjectByUuid(LicenseReservation.class,
                        reservation.getUuid(), serviceParam);
                reservation.setPerformanceTier(performanceTier);
                managementEntityService.update(LicenseReservation.class, reservation, serviceParam);
                reservations.add(reservation);
            } catch (NGFWApplicationException e) {
                LOGGER.error("failed to apply reservation. type:" + reservation.getType() + ", tier:" +
                        performanceTier);
                throw e;
            }
        }
    }

    /**
     * Deletes each reservation from a snapshot copy and removes it from the given collection only
     * when its delete succeeds, so afterwards the collection holds just the failures. A failure
     * does not stop the loop, and an empty collection returns true. The flag is an AtomicBoolean
     * because a lambda cannot reassign a local variable.
     */
    private boolean releaseReservations(final Collection<LicenseReservation> reservations){
        // Use atomic boolean to return whether all reservations were released or not.
        // Copy the lists to avoid concurrent modification when removing reservations from list
        // while iterating it.
        AtomicBoolean allPass = new AtomicBoolean(true);
        new ArrayList<>(reservations).forEach(reservation -> {
            try {
                LOGGER.info("Releasing license reservation. type:" + reservation.getType() + ", tier:" +
                        reservation.getPerformanceTier());
                managementEntityService.delete(LicenseReservation.class, reservation.getUuid(), serviceParam);
                reservations.remove(reservation);
            } catch (Throwable e) {
                LOGGER.error("Failed to release license reservation. Type: " + reservation.getType() +
                        ", tier: " + reservation.getPerformanceTier(), e);
                allPass.set(false);
            }
        });
        return allPass.get();
    }

    /**
     * Fails with checkNotNull's NullPointerException if no SmartAgentConnection exists. Otherwise
     * it resets the agent connection with the previous tier and then persists the connection
     * through the repository rather than the service.
     */
    private void rollbackTierUpdate(final String previousTier) {
        LOGGER.info("Rolling back performance tier to {}.", previousTier);
        final SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class,
                serviceParam);
        Preconditions.checkNotNull(connection, "SmartAgentConnection is required for performance tier update.");
        connection.setPerformanceTier(previousTier);
        smartAgentManager.resetConnection(connection);
        managementEntityRepository.update(SmartAgentConnection.class, connection, serviceParam);
    }

    /**
     * Resolves the template key through MessageData and writes the text to the job history.
     */
    private void updateJobMessage(final String templateName){
        final MessageData messageData = new MessageData(templateName);
        updateJobHistoryMessage(messageData.getMessage());
    }
}
