/*
 * Exposes one settings entity under a fixed UUID that combines the enable flags of three cloud
 * services: success network, defense orchestrator and cloud events.
 * CloudCommunicationSettingsConverter builds it fresh from the stored services on every read, and
 * nothing is cached. An update checks the UUID, then the version, then that a flag differs, and
 * only then writes each service whose enable flag changes. If a write fails, the services are
 * restored from snapshots taken before the writes, and the error is rethrown. Every service call
 * uses the field's system-user ServiceParam.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.CloudCommunicationSettingsConverter;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CloudCommunicationSettingsResource extends ManagementEntityUpdateOnlyResource<CloudCommunicationSettings> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final ManagementEntityService managementEntityService;
    /**
     * Every read and write of the underlying services uses this fixed system-user parameter, and
     * the serviceParam passed to the overridden methods is ignored.
     */
    private final ServiceParam serviceParam = new ServiceParam().userName("system-user");

    @Autowired
    public CloudCommunicationSettingsResource(ManagementEntityService managementEntityService) {
        this.managementEntityService = managementEntityService;
    }

    @Override
    protected CloudCommunicationSettings getEntity(Class<CloudCommunicationSettings> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Only the single known UUID resolves; any other UUID gives null.
        return "fb8617ac-7314-11e9-9819-dde178b566b9".equals(uuid) ? aggregateCloudCommunicationSettings() : null;
    }

    /**
     * Sorting and paging arguments are ignored, and the result is always a one-entry list with
     * count 1.
     */
    protected EntityList<CloudCommunicationSettings> getEntities(Class<CloudCommunicationSettings> entityClass,
                                                                 Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        EntityList<CloudCommunicationSettings> listToReturn = new EntityList<>();
        listToReturn.setEntities(Collections.singletonList(aggregateCloudCommunicationSettings()));
        listToReturn.setCount(1L);
        return listToReturn;
    }

    @Override
    protected CloudCommunicationSettings updateEntity(Class<CloudCommunicationSettings> entityClass,
                                                      CloudCommunicationSettings updatedSettings, ServiceParam serviceParam)
            throws NGFWApplicationException {

        // The checks run in order: an unknown UUID is rejected before any service is read, and a
        // stale version is rejected before the no-change check.
        checkEntityExists(updatedSettings.getUuid());

        // These three snapshots also serve as the rollback target, so they must be captured before
        // any write happens.
        SuccessNetwork oldSuccessNetwork = getCloudService(SuccessNetwork.class);
        DefenseOrchestrator oldOrchestrator = getCloudService(DefenseOrchestrator.class);
        CloudEvents oldCloudEvents = getCloudService(CloudEvents.class);
        CloudCommunicationSettings storedSettings = CloudCommunicationSettingsConverter
                .toCloudCommunicationSettings(oldCloudEvents, oldOrchestrator, oldSuccessNetwork);

        checkVersionMatches(updatedSettings, storedSettings);
        checkHasChanges(updatedSettings, storedSettings);

        try {
            return updateCloudServices(updatedSettings);
        } catch (NGFWApplicationException e) {
            LOGGER.error("Cloud communication settings was not updated as the system could not be " +
                         "brought to the new state");
            // Rollback runs only for NGFWApplicationException; any other exception leaves the
            // services in whatever partial state the writes reached.
            rollbackTo(oldCloudEvents, oldOrchestrator, oldSuccessNetwork);
            throw e;
        }
    }

    private void checkEntityExists(String uuid) throws NGFWApplicationException {
        if (!StringUtils.equals(uuid, "fb8617ac-7314-11e9-9819-dde178b566b9")) {
            throw new NGFWApplicationException(new ValidationException("VAL.entityNotFoundWithUuid",
                    new String[] { CloudCommunicationSettings.class.getSimpleName(), uuid }));
        }
    }

    private void checkVersionMatches(
            CloudCommunicationSettings updatedSettings, CloudCommunicationSettings storedSettings)
            throws NGFWApplicationException {
        // StringUtils.equals treats two null versions as equal, so null matches null.
        if (!StringUtils.equals(updatedSettings.getVersion(), storedSettings.getVersion())) {
            throw new NGFWApplicationException(new ValidationException(
                    new MessageData("VAL.mismatchedVersion", new String[] {})));
        }
    }

    private void checkHasChanges(CloudCommunicationSettings updatedSettings,
                                 CloudCommunicationSettings storedSettings) throws NGFWApplicationException {
        // For example, a request that repeats the stored three flags with the right version is
        // rejected with VAL.updateEntityWithoutChanges.
        if (!hasChanges(updatedSettings, storedSettings)) {
            throw new NGFWApplicationException(
                    new ApplicationException("VAL.updateEntityWithoutChanges", new String[] {}));
        }
    }

    private CloudCommunicationSettings updateCloudServices(CloudCommunicationSettings settings)
            throws NGFWApplicationException {
        // Writes run in this order: success network, then cloud events, then orchestrator. If
        // cloud events fails, the success network write is already stored, and the caller's
        // rollback then restores it.
        SuccessNetwork updatedSuccessNetwork = updateCloudService(SuccessNetwork.class, settings);
        CloudEvents updatedCloudEvents = updateCloudService(CloudEvents.class, settings);
        DefenseOrchestrator updatedDefenseOrchestrator =
                updateCloudService(DefenseOrchestrator.class, settings);

        return CloudCommunicationSettingsConverter.toCloudCommunicationSettings(
                updatedCloudEvents, updatedDefenseOrchestrator, updatedSuccessNetwork);
    }

    private <T extends CloudService> T updateCloudService(Class<T> cloudServiceClass,
            CloudCommunicationSettings settings)
            throws NGFWApplicationException {
        T oldEntity = getCloudService(cloudServiceClass);
        Boolean oldValue = oldEntity.getEnableService();
        // Only a change of the enable flag causes a write. If the converter changes other fields
        // but the flag stays the same, the old entity is returned and nothing is stored.
        T modifiedEntity = CloudCommunicationSettingsConverter.applySettings(settings, oldEntity);

        boolean isChanged = !(oldValue.equals(modifiedEntity.getEnableService()));

        if (isChanged) {
            return updateCloudService(cloudServiceClass, modifiedEntity);
        } else {
            return oldEntity;
        }
    }

    private void  rollbackTo(CloudEvents cloudEvents, DefenseOrchestrator orchestrator,
                                      SuccessNetwork successNetwork) {
        // Each service is restored on its own. A failure on one is logged inside
        // rollbackCloudService, and the remaining services are still attempted.
        rollbackCloudService(CloudEvents.class, cloudEvents);
        rollbackCloudService(DefenseOrchestrator.class, orchestrator);
        rollbackCloudService(SuccessNetwork.class, successNetwork);
    }

    private CloudCommunicationSettings aggregateCloudCommunicationSettings()
            throws NGFWApplicationException {
        SuccessNetwork successNetwork = getCloudService(SuccessNetwork.class);
        DefenseOrchestrator orchestrator = getCloudService(DefenseOrchestrator.class);
        CloudEvents cloudEvents = getCloudService(CloudEvents.class);

        return CloudCommunicationSettingsConverter.toCloudCommunicationSettings(cloudEvents,
                orchestrator, successNetwork);
    }

    /**
     * The same CloudServiceProvider lookup feeds reads, the pre-update snapshots, and each
     * per-service update step.
     */
    private <T extends CloudService> T getCloudService(Class<T> cloudServiceClass)
            throws NGFWApplicationException {
        return CloudServiceProvider.getCloudService(managementEntityService, cloudServiceClass, serviceParam);
    }

    private <T extends CloudService> T updateCloudService(Class<T> entityClass, T cloudService)
            throws NGFWApplicationException {
        return managementEntityService.update(entityClass, cloudService, serviceParam);
    }

    private <T extends CloudService> void rollbackCloudService(Class<T> entityClass, T cloudService) {
        try {
            // Rereads the current stored state so the restore is skipped when the flag already
            // matches the snapshot, for example for a service whose write never ran.
            T actualCloudService = managementEntityService.getObjectByUuid(entityClass, cloudService.getUuid(), serviceParam);
            boolean requiresRollback = !cloudService.getEnableService().equals(actualCloudService.getEnableService());

            if (requiresRollback) {
                // The snapshot holds the version from before the writes, so the current stored
                // version is copied onto it before it is written back.
                String actualVersion = actualCloudService.getVersion();
                cloudService.setVersion(actualVersion);
                updateCloudService(entityClass, cloudService);
            }
        } catch (NGFWApplicationException e) {
            LOGGER.error("Could not rollback {}: {}", entityClass.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Only the three flags are compared; settings that differ only in version or other fields
     * count as unchanged.
     */
    private boolean hasChanges(CloudCommunicationSettings first, CloudCommunicationSettings second) {
        return !first.getEventToCloudEnabled().equals(second.getEventToCloudEnabled()) ||
               !first.getTelemetryEnabled().equals(second.getTelemetryEnabled()) ||
               !first.getDefenseOrchestratorEnabled().equals(second.getDefenseOrchestratorEnabled());
    }
}
