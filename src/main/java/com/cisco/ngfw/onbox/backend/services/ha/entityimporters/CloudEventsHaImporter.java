/*
 * Binds the shared cloud-service import hook to the CloudEvents model. An imported CloudEvents
 * entity is redirected to the node of the locally stored CloudEvents service instead of creating a
 * second one.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudEventsHaImporter extends CloudServiceHaImporter<CloudEvents> {
    @Autowired
    CloudEventsHaImporter(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    Class<CloudEvents> getCloudServiceClass() {
        return CloudEvents.class;
    }
}
