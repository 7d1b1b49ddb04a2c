/*
 * Prevents duplicate ApplicationTag nodes during delta imports. If a tag with the same appId is
 * already stored, the incoming tag takes that node id and its save is skipped. Full imports import
 * every tag unconditionally.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.ApplicationTag;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationTagHaImporter extends IdEntityHaImporterBase<ApplicationTag> {

    @Autowired
    NgfwTemplate template;

    @Override
    public boolean beforeSanitizeEntity(ApplicationTag idEntity, IdEntityImportContext importContext) {
        return true;
    }

    /**
     * Cypher query with the parameter applicationId. It returns the node's internal id as column
     * i; renaming that column would break the row lookup below.
     */
    final String findApplicationTagByAppId = "MATCH (n:ApplicationTag) WHERE n.appId={applicationId} return ID(n) as i";

    @Override
    public boolean beforeSaveSanitizedEntity(ApplicationTag idEntity, IdEntityImportContext importContext) {
        // The duplicate check applies only to delta imports.
        if(! importContext.isDeltaImport()) {
            return true;
        }

        // Reads at most one row. When more than one stored tag shares the appId, the first one
        // returned wins.
        Result result = template.query(findApplicationTagByAppId, Collections.singletonMap("applicationId", idEntity.getAppId()));
        Iterator<Map<String, Object>> iterator = result.iterator();
        Long existingId = null;

        if (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            // The cast requires a Long in the column, otherwise ClassCastException.
            existingId = (Long) row.get("i");
        }

        if (existingId != null) {
            idEntity.setNodeId(existingId);                         // Same object already exists so we don't need to import the same object again
            // False tells the import to skip saving. The existing node id now stands for this tag,
            // e.g. stored node 7 becomes the tag's node id.
            return false;
        } else {
            return true;
        }

    }
}
