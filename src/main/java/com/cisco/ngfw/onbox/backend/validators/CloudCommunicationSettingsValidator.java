/*
 * Checks create, update and delete requests for the cloud communication settings object and
 * returns a list of violations, empty when the request is allowed. Create fails once any settings
 * already exist, and delete is always refused. Update blocks turning telemetry, event-to-cloud or
 * the orchestrator flag from off to on unless the device has a Smart Agent connection of type
 * REGISTER or the "default" cloud services record reports status "ENROLLED". The cloud services
 * repository is injected through the constructor and read on each update.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.CloudServicesInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.CloudServicesInfo;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudCommunicationSettingsValidator extends ManagementEntityValidator<CloudCommunicationSettings> {

    private static final Logger LOGGER = Logger.getLogger(CloudCommunicationSettingsValidator.class);

    /**
     * These location strings name the field reported in each update violation.
     */
    public static final String CDO_ENABLED_LOCATION = "defenseOrchestratorEnabled";
    public static final String TELEMETRY_ENABLED_LOCATION = "telemetryEnabled";
    public static final String EVENT_TO_CLOUD_ENABLED_LOCATION = "eventToCloudEnabled";
    
    /**
     * Read on every update to get the enrollment status of the "default" cloud services record.
     */
    private CloudServicesInfoRepository cloudServicesInfoRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, CloudCommunicationSettings entity,
            ManagementEntityValidationContext context) {
        ArrayList<MessageData> violations = new ArrayList<>();
        // The settings object may be created only while none exists in the context.
        // CollectionUtils.isEmpty treats a null result as empty, so null also allows creation.
        Collection<CloudCommunicationSettings> cloudCommunicationSettings =  context.getAll(
                CloudCommunicationSettings.class, new ContextParam());
        if (!CollectionUtils.isEmpty(cloudCommunicationSettings)) {
            LOGGER.error("CREATE action is not support on CloudCommunicationSettings object");
            violations.add(new MessageData("VAL.invalidAction", entity, new String[] {ActionType.CREATE.toString()}));
        }
        return violations;
    }

    @Autowired
    public CloudCommunicationSettingsValidator(CloudServicesInfoRepository cloudServicesInfoRepository) {
        this.cloudServicesInfoRepository = cloudServicesInfoRepository;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, CloudCommunicationSettings entity,
            ManagementEntityValidationContext context) {
        ArrayList<MessageData> violations = new ArrayList<>();
        // The stored copy is the baseline. Only flags that go from false to true are checked, so
        // keeping a service on or turning it off never fails.
        CloudCommunicationSettings existingSettings = context.getObjectByUuid(CloudCommunicationSettings.class, 
                entity.getUuid(), new ContextParam().numRefLevels(0));
        Collection<SmartAgentConnection> connections = context.getAll(SmartAgentConnection.class, 
                new ContextParam());
        // A null connection list counts as empty. The device counts as licensed if any connection
        // has type REGISTER.
        boolean isLicensed = Optional.ofNullable(connections).orElse(Collections.emptyList()).stream().anyMatch(
                c -> {
                    return c.getConnectionType() == ConnectionType.REGISTER;
                });
        // Fetched on every update, even when no stored settings are found.
        CloudServicesInfo cloudServicesInfo = cloudServicesInfoRepository.getEntity("default", 
                new RepositoryParam());
        // Checks run only when a stored copy exists and the device is neither licensed nor
        // enrolled. Example: stored telemetry false and incoming true, no REGISTER connection,
        // status not "ENROLLED" gives one violation on telemetryEnabled. If event-to-cloud is also
        // switched on, there are two violations. Constant-first equals means a null status counts
        // as not enrolled.
        if (null != existingSettings && !isLicensed && !"ENROLLED".equals(cloudServicesInfo.getStatus())) {    
            if (!existingSettings.isTelemetryEnabled() && entity.isTelemetryEnabled()) {
                LOGGER.error("To enable telemetry the device must be either enrolled with Smart Licensing or cisco security account token");
                violations.add(new MessageData("VAL.invalidCloudServiceEnableAction", TELEMETRY_ENABLED_LOCATION, entity));
            }
            if (!existingSettings.isEventToCloudEnabled() && entity.isEventToCloudEnabled()) {
                LOGGER.error("To enable CTR the device must be either enrolled with Smart Licensing or cisco security account token");
                violations.add(new MessageData("VAL.invalidCloudServiceEnableAction", EVENT_TO_CLOUD_ENABLED_LOCATION, entity));
            }
            if (!existingSettings.isDefenseOrchestratorEnabled() && entity.isDefenseOrchestratorEnabled()) {
                LOGGER.error("To enable CDO the device must be either enrolled with Smart Licensing or cisco security account token");
                violations.add(new MessageData("VAL.invalidCloudServiceEnableAction", CDO_ENABLED_LOCATION, entity));
            }
        }
        return violations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, CloudCommunicationSettings entity,
            ManagementEntityValidationContext context) {
        // Delete is rejected unconditionally, with one violation that names the DEL action.
        ArrayList<MessageData> violations = new ArrayList<>();
        LOGGER.error("DELETE action is not support on CloudCommunicationSettings object");
        violations.add(new MessageData("VAL.invalidAction", entity, new String[] {ActionType.DEL.toString()}));
        return violations;
    }
}
