/*
 * Import hooks for URLFeedCategory during HA. beforeSanitizeEntity always returns true. On a delta
 * import, a uuid already present locally gets the local node id copied onto the incoming entity,
 * and the method returns false; a new uuid, or any full import, returns true.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Custom importer for {@link URLFeedCategory} to skip updating the entities during HA
 *
 */
@Component
public class URLFeedCategoryHaImporter extends IdEntityHaImporterBase<URLFeedCategory> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(URLFeedCategory entity, IdEntityImportContext context) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(URLFeedCategory entity, IdEntityImportContext context) {
        // On a full import no local lookup is done and the entity passes through.
        if (!context.isDeltaImport()) {
            return true;
        }
        // The lookup uses a fresh RepositoryParam with no request source set.
        final URLFeedCategory categoryToUpdate = configurationEntityRepository.getObjectByUuid(URLFeedCategory.class, entity.getUuid(),
                new RepositoryParam());

        if (categoryToUpdate != null) {
            // No changes to be made to the local categories
            entity.setNodeId(categoryToUpdate.getNodeId());
            return false;
        }

        return true;
    }
}
