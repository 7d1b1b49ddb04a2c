/*
 * Plugs SuccessNetwork into CloudServiceBootstrap's flow. On initial setup, or on an upgrade with
 * no CloudCommunicationSettings, the base class creates the disabled default from here if none
 * exists. When settings are present, it creates the object converted from them instead.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudCommunicationSettingsConverter;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @see CloudServiceBootstrap
 */
@BootstrapComponent(name = "SuccessNetworkBootstrap",
        description = "Setting up the capability to enroll in Cisco Success Network")
public class SuccessNetworkBootstrap extends CloudServiceBootstrap<SuccessNetwork> {

    @Autowired
    public SuccessNetworkBootstrap(ManagementEntityRepository managementEntityRepository) {
        // SuccessNetwork.class scopes the base class's existence check and create call to this
        // entity type.
        super(managementEntityRepository, SuccessNetwork.class);
    }

    @Override
    SuccessNetwork newDefaultService() {
        // Only created when no SuccessNetwork object exists yet. The false argument gives what the
        // base contract calls the disabled state.
        return new SuccessNetwork(false);
    }

    /**
     * @see SuccessNetwork but note, that {@link CloudServiceBootstrap} doesn't perform any checks for the
     * validity of fields during the upgrade.
     */
    @Override
    SuccessNetwork toCloudService(CloudCommunicationSettings cloudSettings) {
        // Called only during upgrade when a CloudCommunicationSettings object exists. The result
        // is created without an existence check.
        return CloudCommunicationSettingsConverter.toSuccessNetwork(cloudSettings);
    }
}
