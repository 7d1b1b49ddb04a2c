/*
 * Prevents duplicate ApplicationCategory nodes during delta imports. When an incoming category's
 * appId already exists in the graph store, its save is skipped and the entity is pointed at the
 * existing node. Full imports save every category without checking. beforeSaveSanitizedEntity runs
 * the Cypher query below and reads the node id from the first result row only.
 */
package com.cisco.ngfw.onbox.backend.services.ha.entityimporters;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.ApplicationCategory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationCategoryHaImporter extends IdEntityHaImporterBase<ApplicationCategory> {

    @Autowired
    NgfwTemplate template;

    @Override
    public boolean beforeSanitizeEntity(ApplicationCategory idEntity, IdEntityImportContext importContext) {
        return true;
    }

    /**
     * Cypher query with the parameter applicationId. It returns the node's internal graph id under
     * the column name i, which the read below depends on.
     */
    final String findApplicationCategoryByAppId = "MATCH (n:ApplicationCategory) WHERE n.appId={applicationId} return ID(n) as i";

    @Override
    public boolean beforeSaveSanitizedEntity(ApplicationCategory idEntity, IdEntityImportContext importContext) {

        if(! importContext.isDeltaImport()) {
            return true;
        }

        // Only the first row is used. If several stored categories share the appId, the rest are
        // ignored.
        Result result = template.query(findApplicationCategoryByAppId, Collections.singletonMap("applicationId", idEntity.getAppId()));
        Iterator<Map<String, Object>> iterator = result.iterator();
        Long existingId = null;

        if (iterator.hasNext()) {
            Map<String, Object> row = iterator.next();
            // The column must hold a Long. Any other type would fail this cast with
            // ClassCastException.
            existingId = (Long) row.get("i");
        }

        if (existingId != null) {
            idEntity.setNodeId(existingId);                         // Same object already exists so we don't need to import the same object again
            // Returning false skips the save. For example, if node 42 already has this appId, the
            // incoming category ends up carrying node id 42.
            return false;
        } else {
            return true;
        }

    }
}
