/*
 * Shared import hook for cloud-service entities. Before an imported entity is saved, it takes the
 * node id of the matching service already held locally, so the save targets the existing node
 * rather than adding another. Subclasses only supply the model class through getCloudServiceClass.
 * The hook runs for full and delta imports alike and never skips a save.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CloudServiceHaImporter<T extends CloudService> extends IdEntityHaImporterBase<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudServiceHaImporter.class);
    private final ManagementEntityRepository managementEntityRepository;
    /**
     * Lookups run under the fixed user name system-user rather than the caller's identity.
     */
    private final RepositoryParam repositoryParam = new RepositoryParam().userName("system-user");

    CloudServiceHaImporter(ManagementEntityRepository managementEntityRepository){
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public boolean beforeSanitizeEntity(T idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(T idEntity, IdEntityImportContext importContext) {
        // Fetches the locally stored service of the subclass's model class through
        // CloudServiceProvider.
        T cloudService =  CloudServiceProvider.getCloudService(managementEntityRepository, getCloudServiceClass(), repositoryParam);
        // Requires getCloudService to return a non-null service; a null result would throw
        // NullPointerException here.
        idEntity.setNodeId(cloudService.getNodeId());
        LOGGER.info("Node ID of '{}' cloud service was updated successfully", getCloudServiceClass().getSimpleName());
        return true;
    }

    abstract Class<T> getCloudServiceClass();
}
