/*
 * Removes the locally stored copy of either of two fixed-UUID AAASetting entities during a full
 * (non-delta) import, before the imported setting with the same UUID is saved. The log messages
 * call these two settings https and ssh. After the hook runs, the imported entity is left as the
 * only node for that UUID. Both hooks return true on every path, so each incoming setting is still
 * sanitized and saved.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.AAASetting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Dedup 'https' and 'ssh' AAASetting entities.
 *
 */
@Component
public class AAASettingHaImporter extends IdEntityHaImporterBase<AAASetting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AAASettingHaImporter.class);
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    NgfwTemplate ngfwTemplate;

    @Override
    public boolean beforeSanitizeEntity(AAASetting idEntity, IdEntityImportContext importContext) {
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(AAASetting idEntity, IdEntityImportContext importContext) {

        RepositoryParam param = new RepositoryParam();

        // Delta imports leave existing settings untouched. De-duplication runs only on full
        // imports.
        if(importContext.isDeltaImport())
            return true;

        // The lookup uses the same fixed UUID as the incoming entity. A non-null result means the
        // store already holds a node that would collide with the imported one.
        if("00000003-0000-0000-0000-000000000007".equals(idEntity.getUuid())) {
            AAASetting existingHttpSetting =
               configurationEntityRepository.getObjectByUuid(AAASetting.class, "00000003-0000-0000-0000-000000000007", param);

            if(existingHttpSetting != null) {
                LOGGER.info("De-duping the https AAASetting");

                ngfwTemplate.delete(existingHttpSetting);                   // de-dup
                // Records the incoming entity's node id under its UUID in the shared import
                // context. This happens only when a local copy was actually deleted.
                importContext.getUuidToNodeIdMap().put(idEntity.getUuid(), idEntity.getNodeId());
            }
        }

        if("00000003-0000-0000-0000-000000000008".equals(idEntity.getUuid())) {
            AAASetting existingSshSetting =
               configurationEntityRepository.getObjectByUuid(AAASetting.class, "00000003-0000-0000-0000-000000000008", param);

            if(existingSshSetting != null) {
                LOGGER.info("De-duping the ssh AAASetting");

                ngfwTemplate.delete(existingSshSetting);                        // de-dup
                importContext.getUuidToNodeIdMap().put(idEntity.getUuid(), idEntity.getNodeId());
            }
        }

        // Returns true even after a deletion, so the incoming setting replaces the removed one
        // instead of being skipped.
        return true;
    }

}
