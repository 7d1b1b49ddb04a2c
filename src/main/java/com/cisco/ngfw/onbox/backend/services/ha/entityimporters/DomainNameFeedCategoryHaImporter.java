/*
 * Checks during delta imports whether a DomainNameFeedCategory with the incoming UUID is already
 * stored. If it is, the entity takes that node id and its save is skipped; otherwise it is
 * imported. Full imports skip the check and save every category. Each branch logs which path was
 * taken.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeedCategory;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DomainNameFeedCategoryHaImporter extends IdEntityHaImporterBase<DomainNameFeedCategory>{

    private static final Logger logger = LoggerFactory.getLogger(DomainNameFeedCategoryHaImporter.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public boolean beforeSanitizeEntity(DomainNameFeedCategory idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(DomainNameFeedCategory idEntity, IdEntityImportContext importContext) {
        // On a full import, no duplicate check is done and the category is always saved.
        if(!importContext.isDeltaImport()) {
            logger.info("It's full import we don't have to check DomainNameFeedCategory duplicates");
            return true;
        }

        // Identity here is the UUID, looked up through the configuration repository with a default
        // RepositoryParam, unlike the appId queries used for application entities.
        DomainNameFeedCategory domainNameFeedCategory = configurationEntityRepository.getObjectByUuid(DomainNameFeedCategory.class, idEntity.getUuid(), new RepositoryParam());

        if(Objects.nonNull(domainNameFeedCategory)) {
            logger.info("DomainNameFeedCategory exists so it doesn't have to be imported");
            idEntity.setNodeId(domainNameFeedCategory.getNodeId());
            // False stops the save. The incoming entity keeps the existing node id, so it refers
            // to the stored category.
            return false;
        } else {
            logger.info("DomainNameFeedCategory doesn't exist so it has to be imported");
            // True lets the import save the category as a new node.
            return true;
        }
    }
}
