/*
 * Gives CloudServiceBootstrap what it needs for DefenseOrchestrator objects. It supplies a
 * disabled default, used at initial setup or when an upgrade finds no CloudCommunicationSettings,
 * and it converts those settings into an orchestrator object when they are present. Which path
 * runs, and the repository create, are decided entirely in the base class.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudCommunicationSettingsConverter;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @see CloudServiceBootstrap
 */
@BootstrapComponent(name = "DefenseOrchestratorBootstrap",
        description = "Setting up the capability to manage the device with Cisco Defense Orchestrator")
public class DefenseOrchestratorBootstrap extends CloudServiceBootstrap<DefenseOrchestrator> {

    @Autowired
    public DefenseOrchestratorBootstrap(ManagementEntityRepository managementEntityRepository) {
        // The class token ties every repository read and create in the base class to
        // DefenseOrchestrator entities.
        super(managementEntityRepository, DefenseOrchestrator.class);
    }

    @Override
    DefenseOrchestrator newDefaultService() {
        // Built only if no DefenseOrchestrator object exists yet. The false argument yields what
        // the base contract describes as the disabled state.
        return new DefenseOrchestrator(false);
    }

    /**
     * @see DefenseOrchestrator but note, that {@link CloudServiceBootstrap} doesn't perform any checks for the
     * validity of fields during the upgrade.
     */
    @Override
    DefenseOrchestrator toCloudService(CloudCommunicationSettings cloudSettings) {
        // Used only on the upgrade path where CloudCommunicationSettings exist. The converter's
        // output is passed straight to the repository create call.
        return CloudCommunicationSettingsConverter.toDefenseOrchestrator(cloudSettings);
    }
}
