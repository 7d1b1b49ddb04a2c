/*
 * On upgrade only, fills in a missing cloud region on the stored CloudCommunicationSettings with
 * the configured default. bootstrapEntities reads the first settings object, and
 * processCloudServicesState keeps any region already set. When the region is missing, it writes
 * the default if any SmartAgentConnection has type REGISTER or any of the three enabled flags is
 * set, and otherwise only logs a warning. Every repository call here uses the same internal
 * RepositoryParam.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Managing {@link CloudCommunicationSettings} during the upgrade procedure.
 * <p>
 * If the cloud region is missing, the default one is saved when the device is smart licensed or
 * a cloud service is enabled.
 */
@BootstrapComponent(name = "CloudCommunicationSettingsBootstrap",
        description = "Setting up the configuration for communication with cloud",
        requires = {"CloudEventsBootstrap", "DefenseOrchestratorBootstrap", "SuccessNetworkBootstrap"})
@Deprecated
public class CloudCommunicationSettingsBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final RepositoryParam param = RepositoryParam.internal();
    private final ManagementEntityRepository managementEntityRepository;

    // This injected region string is the only value ever written into the entity's cloud region.
    @Value("${cloudRegions.defaultRegion.region}")
    private String defaultCloudRegionRegion;

    @Autowired
    public CloudCommunicationSettingsBootstrap(ManagementEntityRepository managementEntityRepository) {
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void bootstrapEntities(boolean isUpgrade) throws NGFWApplicationException {
        // On initial setup nothing is read. On upgrade, an absent settings object is also a no-op.
        if (isUpgrade) {
            Optional<CloudCommunicationSettings> cloudSettings = getCloudCommunicationSettings();
            cloudSettings.ifPresent(this::processCloudServicesState);
        }
    }

    private void processCloudServicesState(CloudCommunicationSettings entity) {
        // A region that is already present is kept, so rerunning the upgrade never overwrites it.
        if (entity.getCloudRegion() != null) {
            LOGGER.info("Region '{}' exists in the CloudCommunicationSettings object. The upgrade was triggered from 6.5 when enrolled.", entity.getCloudRegion());
        } else {
            LOGGER.info("Region value is missing from the CloudCommunicationSettings object.");

            // Both signals lead to the same update. The order only changes which message is
            // logged, and the repository query is skipped only when hasEnabledService is not
            // reached.
            if (isDeviceSmartLicensed()) {
                LOGGER.info("Device is smart licensed, hence saving the default US region");
                updateWithDefaultRegion(entity);
            } else if (hasEnabledService(entity)) {
                LOGGER.info("Enabled cloud service exists, hence saving the default US region.");
                updateWithDefaultRegion(entity);
            } else {
                LOGGER.warn("Failed to identify the cloud region via indirect signs. " +
                        "Going to try to fetch it from SSE on post-deploy");
            }
        }
    }

    private void updateWithDefaultRegion(CloudCommunicationSettings entity) {
        // The entity is changed in place, and the repository update call then persists it.
        entity.setCloudRegion(defaultCloudRegionRegion);
        managementEntityRepository.update(CloudCommunicationSettings.class, entity, param);
    }

    private Optional<CloudCommunicationSettings> getCloudCommunicationSettings() {
        // Only the first object found is considered. If none exist, the empty Optional skips all
        // region handling.
        return managementEntityRepository.getAllObjects(CloudCommunicationSettings.class, param).stream().findFirst();
    }

    private boolean isDeviceSmartLicensed() {
        // Returns true when at least one connection has type REGISTER, and false for an empty
        // collection. Using REGISTER::equals makes a null connection type compare as false instead
        // of throwing.
        return managementEntityRepository.getAllObjects(SmartAgentConnection.class, param).stream()
                .map(SmartAgentConnection::getConnectionType)
                .anyMatch(ConnectionType.REGISTER::equals);
    }

    private static boolean hasEnabledService(CloudCommunicationSettings entity) {
        // Short-circuits on the first enabled flag. For example, with orchestration disabled and
        // events to cloud enabled, telemetry is never read and the result is true.
        return entity.getDefenseOrchestratorEnabled() || entity.getEventToCloudEnabled() || entity.getTelemetryEnabled();
    }
}
