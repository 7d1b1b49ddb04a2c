/*
 * Deduplicates one fixed local identity source during a full HA import. When the imported entity
 * carries the fixed UUID and a local entity with that UUID already exists, the imported entity
 * takes the existing node id. That mapping is then recorded in the import context's
 * UUID-to-node-id map. Delta imports, and entities with any other UUID, pass through unchanged.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalIdentitySourceHaImporter extends IdEntityHaImporterBase<LocalIdentitySource> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalIdentitySourceHaImporter.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(LocalIdentitySource idEntity, IdEntityImportContext importContext) {
        // Nothing to do
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(LocalIdentitySource idEntity, IdEntityImportContext importContext) {
        // Delta imports skip the deduplication entirely.
        if (importContext.isDeltaImport()) {
            return true;
        }

        if ("e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(idEntity.getUuid())) {
            LocalIdentitySource existingIdentitySource
                    = configurationEntityRepository.getObjectByUuid(LocalIdentitySource.class,
                                                                    "e3e74c32-3c03-11e8-983b-95c21a1b6da9",
                                                                    new RepositoryParam());

            if (existingIdentitySource != null) {
                LOGGER.info("Deduplicate of localidentitySource");
                // The node id is reassigned first because the map entry written next stores the
                // entity's node id after the reassignment.
                idEntity.setNodeId(existingIdentitySource.getNodeId());
                importContext.getUuidToNodeIdMap().put(idEntity.getUuid(), idEntity.getNodeId());
            }
        }

        return true;
    }
}
