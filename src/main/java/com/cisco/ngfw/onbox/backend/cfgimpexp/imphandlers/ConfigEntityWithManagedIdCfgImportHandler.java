/*
 * Supplies a default sanitizeManagedId that looks the entity's uuid up in the pre-import id cache
 * of the CfgImportContext, reads the feature id named by getFeatureIdFieldName, and passes it, or
 * null, to setManagedIdForEntity. Implementers provide only those two methods.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Map;

/**
 * Import handler of a config entity that carries an id the device manages (rule id, FQDN id, realm
 * id, bridge group id). The imported value of that id is not trusted: an entity that exists before
 * the import keeps the id it has, a new entity gets none so that its repository assigns a free one.
 */
public interface ConfigEntityWithManagedIdCfgImportHandler<T extends ConfigEntity> {

    /**
     * Gets null for an entity that had no stored id, and that null must reach the entity's field.
     */
    void setManagedIdForEntity(T sanitizedEntity, Long newId);

    /**
     * Name of the managed id among the feature ids kept for each entity before the import.
     */
    String getFeatureIdFieldName();

    default void sanitizeManagedId(T sanitizedEntity, CfgImportContext importContext) {
        Long managedId = null;
        // With no cache present, every entity is treated as new.
        IdEntityInfoEntry preImportEntry = (importContext.getPreImportIdEntityInfoCache() == null) ? null
                : importContext.getPreImportIdEntityInfoCache().getEntryByUuid(sanitizedEntity.getUuid());
        if (preImportEntry != null) {
            Map<String, String> featureIds = preImportEntry.featureIdAsMap();
            String featureId = (featureIds == null) ? null : featureIds.get(getFeatureIdFieldName());
            if (featureId != null) {
                // The stored feature id is parsed as a Long, so "42" becomes 42, and a non-numeric
                // value throws NumberFormatException.
                managedId = Long.valueOf(featureId);
            }
        }
        // Called on every path, including with null, so the imported id value never survives
        // sanitizing.
        setManagedIdForEntity(sanitizedEntity, managedId);
    }
}
