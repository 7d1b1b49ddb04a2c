package com.cisco.ngfw.onbox.backend.services.entityimporters;

import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for per-model import hooks; concrete importers are found by naming convention rather than
 * registration.
 */
public abstract class IdEntityImporterBase<T extends IdEntity>  {

    /**
     * Caches lookups, including misses stored as null, so each model class triggers at most a few
     * Class.forName calls.
     */
    private static Map<Class<? extends IdEntity>, Class<? extends IdEntityImporterBase>> modelToImporterClassMap = new HashMap<>();

    /**
     * Called before entity sanitize.
     * @param entity - entity to be sanitized.
     * @param importContext - import context.
     */
    public abstract boolean beforeSanitizeEntity(T entity, IdEntityImportContext importContext);

    /**
     * Called before entity is saved to DB.
     * @param sanitizedRequestEntity - sanitized entity.
     * @param importContext - import context.
     */

    public abstract boolean beforeSaveSanitizedEntity(T sanitizedRequestEntity, IdEntityImportContext importContext);

    /**
     * Get importer class in this package named after the simple name of the given class.
     * Given class =  com.cisco.ngfw.onbox.models.accesscontrol.CustomApplicationLSPreInv
     * Importer = com.cisco.ngfw.onbox.backend.services.entityimporters.CustomApplicationLSPreInvImporter
     * @param clz - model class.
     * @return importer class, or null if none exists.
     */
    public static Class<? extends IdEntityImporterBase> getImporterClass(Class<? extends IdEntity> clz) {
        // containsKey rather than a null check, because a cached null means "no importer exists"
        // and must not trigger another lookup.
        if (modelToImporterClassMap.containsKey(clz)) {
            return modelToImporterClassMap.get(clz);
        }

        Class<? extends IdEntityImporterBase> importerClass;
        // For a model with simple name Foo this yields "<this package>.FooImporter"; classes in
        // other packages are never found.
        String importerClzName = String.format("%s.%sImporter",
                IdEntityImporterBase.class.getPackage().getName(), clz.getSimpleName());

        try {
            importerClass = (Class<? extends IdEntityImporterBase>) Class.forName(importerClzName);
        } catch (ClassNotFoundException ex) {
            // A missing importer is normal and is cached as null so callers can skip import hooks.
            importerClass = null;
        }

        // Only writes are synchronized; two threads may both resolve the same class, which is
        // harmless since they store the same result.
        synchronized (modelToImporterClassMap) {
            modelToImporterClassMap.put(clz, importerClass);
        }

        return importerClass;
    }
}
