package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;

/**
 * Instances of this class represent the sending of success network telemetry data to the cloud.
 */
public class SuccessNetwork extends CloudService {

    public SuccessNetwork() {
        super();
    }

    public SuccessNetwork(Boolean enableService) {
        super(enableService);
    }

    @Override
    public void apply(CloudCommunicationSettings cloudSettings) {
        // Mirrors the telemetry setting directly; a null value stays null.
        Boolean isEnabled = cloudSettings.getTelemetryEnabled();
        setEnableService(isEnabled);
    }

    @Override
    String defaultUuid() {
        return "00000010-0000-0000-0000-000000000012";
    }

}
