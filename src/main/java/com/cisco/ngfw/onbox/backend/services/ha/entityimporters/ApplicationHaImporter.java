/*
 * Prevents duplicate Application nodes during delta imports. It looks up an existing node with the
 * same appId; on a match the incoming entity takes that node id and is not saved again. Full
 * imports save every application without the lookup.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.Application;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationHaImporter extends IdEntityHaImporterBase<Application> {

    @Autowired
    NgfwTemplate template;

    @Override
    public boolean beforeSanitizeEntity(Application idEntity, IdEntityImportContext importContext) {
        return true;
    }

    /**
     * Cypher query with the parameter applicationId. It returns the internal node id in column i,
     * which beforeSaveSanitizedEntity reads by that name.
     */
    final String findApplicationByAppId = "MATCH (n:Application) WHERE n.appId={applicationId} return ID(n) as i";

    @Override
    public boolean beforeSaveSanitizedEntity(Application idEntity, IdEntityImportContext importContext) {

        // Full imports skip the lookup entirely and always save.
        if(! importContext.isDeltaImport()) {
            return true;
        }

        // Only the first row matters. Further nodes with the same appId are not examined.
        Result result = template.query(findApplicationByAppId, Collections.singletonMap("applicationId", idEntity.getAppId()));
        Iterator<Map<String, Object>> iterator = result.iterator();
        Long existingId = null;

        if (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            // The value must be a Long, or the cast throws ClassCastException.
            existingId = (Long) row.get("i");
        }

        if (existingId != null) {
            idEntity.setNodeId(existingId);                         // Same object already exists so we don't need to import the same object again
            // False skips the save. The entity keeps the existing node id, so it refers to the
            // stored application instead of a new copy.
            return false;
        } else {
            return true;
        }

    }
}
