package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;

/**
 * Instances of this class represent whether a device is coordinated by Cisco Defense Orchestrator.
 */
public class DefenseOrchestrator extends CloudService {

    public DefenseOrchestrator() {
        super();
    }

    public DefenseOrchestrator(Boolean enableService) {
        super(enableService);
    }

    @Override
    public void apply(CloudCommunicationSettings cloudSettings) {
        // Passes the setting through as is, so a null setting leaves enableService null.
        Boolean isEnabled = cloudSettings.getDefenseOrchestratorEnabled();
        setEnableService(isEnabled);
    }

    @Override
    String defaultUuid() {
        return "00000010-0000-0000-0000-000000000011";
    }

}
