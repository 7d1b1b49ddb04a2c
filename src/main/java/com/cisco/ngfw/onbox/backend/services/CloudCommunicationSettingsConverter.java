package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Static-only converter between CloudCommunicationSettings and the three cloud service models; the
 * private constructor blocks instantiation.
 */
public class CloudCommunicationSettingsConverter {

    private CloudCommunicationSettingsConverter() {

    }

    /**
     * Extracts settings related to defense orchestrator cloud service from {@link CloudCommunicationSettings}
     * and applies them to {@link DefenseOrchestrator}.
     * @param cloudSettings object from which settings will be taken.
     * @return {@link DefenseOrchestrator} backed from {@link CloudCommunicationSettings}.
     */
    public static DefenseOrchestrator toDefenseOrchestrator(CloudCommunicationSettings cloudSettings) {
        DefenseOrchestrator defenseOrchestrator = new DefenseOrchestrator();
        return applySettings(cloudSettings, defenseOrchestrator);
    }

    /**
     * Extracts settings related to success network cloud service from {@link CloudCommunicationSettings}
     * and applies them to {@link SuccessNetwork}.
     * @param cloudSettings object from which settings will be taken.
     * @return {@link SuccessNetwork} backed from {@link CloudCommunicationSettings}.
     */
    public static SuccessNetwork toSuccessNetwork(CloudCommunicationSettings cloudSettings) {
        SuccessNetwork successNetwork = new SuccessNetwork();
        return applySettings(cloudSettings, successNetwork);
    }

    /**
     * Extracts settings related to cloud events cloud service from {@link CloudCommunicationSettings}
     * and applies them to {@link CloudEvents}.
     * @param cloudSettings object from which settings will be taken.
     * @return {@link CloudEvents} backed from {@link CloudCommunicationSettings}.
     */
    public static CloudEvents toCloudEvents(CloudCommunicationSettings cloudSettings) {
        CloudEvents cloudEvents = new CloudEvents();
        return applySettings(cloudSettings, cloudEvents);
    }

    /**
     * Creates {@link CloudCommunicationSettings} from cloud services and sets their UUID
     * to {@value DEFAULT_UUID}. After that the version of the settings is generated using versions of the cloud
     * services.
     * @param cloudEvents cloudEvents from which settings will be taken.
     * @param orchestrator defenseOrchestrator from which settings will be taken.
     * @param successNetwork successNetwork from which settings will be taken.
     * @return newly generated {@link CloudCommunicationSettings} from cloud services given as method args.
     */
    public static CloudCommunicationSettings toCloudCommunicationSettings(CloudEvents cloudEvents,
                                                         DefenseOrchestrator orchestrator,
                                                         SuccessNetwork successNetwork) {
        CloudCommunicationSettings settings = new CloudCommunicationSettings();

        settings.setEventToCloudEnabled(cloudEvents.getEnableService());
        settings.setDefenseOrchestratorEnabled(orchestrator.getEnableService());
        settings.setTelemetryEnabled(successNetwork.getEnableService());

        settings.setUuid(DEFAULT_UUID);
        // The version is null whenever any of the three service versions is null, so callers must
        // accept a settings object without a version.
        settings.setVersion(generateVersionFromCloudServices(cloudEvents, orchestrator, successNetwork)
                .orElse(null));
        return settings;
    }

    /**
     * Applies settings from {@link CloudCommunicationSettings} which are related to {@link CloudService}.
     * @param settings object from which settings will be taken.
     * @param cloudService is an object on which settings will be applied.
     * @param <T> CloudService type.
     * @return {@link CloudService} where settings are already present.
     */
    public static <T extends CloudService> T applySettings(CloudCommunicationSettings settings, T cloudService) {
        // Mutates and returns the same instance, so the caller's object and the return value are
        // one object.
        cloudService.apply(settings);
        return cloudService;
    }

    /**
     * Generates a version for {@link CloudCommunicationSettings} by concatenating versions of the
     * {@link CloudService} and taking every n-th character, where n is the number of versions.
     * Each parameter must have non-null version.
     * @return the generated version if each cloud service has non-null version. Otherwise,
     * {@link Optional#empty} is returned.
     */
    private static Optional<String> generateVersionFromCloudServices(CloudEvents events,
                                                                    DefenseOrchestrator orchestrator,
                                                                    SuccessNetwork network) {
        List<String> versions = Arrays.asList(events.getVersion(), orchestrator.getVersion(), network.getVersion());
        // Arrays.asList keeps null elements, so this check catches any service that has no version
        // yet.
        if (versions.contains(null)) {
            return Optional.empty();
        }
        // With three non-null strings, reduce always yields a value, so the orElseThrow branch
        // only matters if the list were empty.
        char[] concatenatedVersions = versions.stream()
                .reduce(String::concat)
                .orElseThrow(() -> new ApplicationException(
                        new MessageData("VAL.genericException",
                                "Failed to generate version for CloudCommunicationSettings")))
                .toCharArray();
        int versionsAmount = versions.size();
        StringBuilder versionToReturn = new StringBuilder();
        // Takes every third character of the joined string, starting at index 0. Example:
        // "abc"+"de"+"f" = "abcdef" gives indices 0 and 3, so the result is "ad". An all-empty
        // join gives "".
        for (int i = 0; i < concatenatedVersions.length; i += versionsAmount) {
            versionToReturn.append(concatenatedVersions[i]);
        }
        return Optional.of(versionToReturn.toString());
    }

    /**
     * Every settings object built by toCloudCommunicationSettings gets this fixed UUID, so each
     * one has the same identity.
     */
    public static final String DEFAULT_UUID = "fb8617ac-7314-11e9-9819-dde178b566b9";
}
