/*
 * Provides HA import/export handling for the Success Network cloud-service entity. It reuses the
 * shared cloud-service importer with the management entity repository and tells it which entity
 * class to handle.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Import/Export Service to back up Success Network Entity configuration entries.
 *
 */
@Component
@SuppressWarnings("squid:S3740")
public class SuccessNetworkHaImporter extends CloudServiceHaImporter<SuccessNetwork> {

    @Autowired
    SuccessNetworkHaImporter(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    Class<SuccessNetwork> getCloudServiceClass() {
        return SuccessNetwork.class;
    }
}
