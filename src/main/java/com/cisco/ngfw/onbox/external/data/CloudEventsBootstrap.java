/*
 * Supplies the CloudEvents pieces that CloudServiceBootstrap needs: a default object for initial
 * setup, or for an upgrade that finds no CloudCommunicationSettings, and a conversion from those
 * settings when they exist. The base class chooses between them and creates the result in the
 * repository.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudCommunicationSettingsConverter;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @see CloudServiceBootstrap
 */
@BootstrapComponent(name = "CloudEventsBootstrap",
        description = "Setting up the capability to send events to cloud")
public class CloudEventsBootstrap extends CloudServiceBootstrap<CloudEvents> {

    @Autowired
    public CloudEventsBootstrap(ManagementEntityRepository managementEntityRepository) {
        // Passing CloudEvents.class makes the base class's existence check and create call work
        // only on this entity type.
        super(managementEntityRepository, CloudEvents.class);
    }

    @Override
    CloudEvents newDefaultService() {
        // Created only when no CloudEvents object exists yet. The false argument gives what the
        // base contract calls the disabled state.
        return new CloudEvents(false);
    }

    /**
     * @see CloudEvents but note, that {@link CloudServiceBootstrap} doesn't perform any checks for the
     * validity of fields during the upgrade.
     */
    @Override
    CloudEvents toCloudService(CloudCommunicationSettings cloudSettings) {
        // Reached only on upgrade, when a CloudCommunicationSettings object was found.
        return CloudCommunicationSettingsConverter.toCloudEvents(cloudSettings);
    }
}
