/*
 * Binds the shared cloud-service import hook to the DefenseOrchestrator model. An imported
 * DefenseOrchestrator entity takes the node id of the locally stored DefenseOrchestrator service
 * before saving.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefenseOrchestratorHaImporter extends CloudServiceHaImporter<DefenseOrchestrator> {
    @Autowired
    DefenseOrchestratorHaImporter(ManagementEntityRepository managementEntityRepository) {
        super(managementEntityRepository);
    }

    @Override
    Class<DefenseOrchestrator> getCloudServiceClass() {
        return DefenseOrchestrator.class;
    }
}
