/*
 * Optional hooks through which a component adds class-reference and export information for config
 * DB models. Every method has a default of no-op, null or false, so an implementation overrides
 * only what it needs. ConfigDbModelsProcessor finds all implementations and calls each hook on
 * every one of them.
 */
package com.cisco.ngfw.onbox.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Implement this interface to contribute model class information to the config DB.
 */
public interface ConfigDbModelClasses {

    /**
     * Get class reference replacement map.
     *
     * @return class reference replacement map, or null if none
     */
    default Map<Class, Map<Class, Class[]>> getClassRefReplacementMap() {
        // Null means this implementation adds no replacements; the processor skips null maps.
        return null;
    }

    /**
     * This can be used to post-process classReferenceMap.
     */
    default void processClassReferenceMap(Map<Class, Collection<Class>> classRefMap) {
    }
    
    /**
     * This can be used to post-process the sorted classes.
     */
    default void processSortedClasses(List<Class> sortedClasses) {
    }

    default boolean populateExportMetaInfo(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, ObjectMapper objectMapper,
            RepositoryParam param) {
        // The processor ignores the returned flag and calls every implementation whatever it
        // returns.
        return false;
    }

    default boolean populateExportMetaInfoWithIdEntity(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, IdEntity idEntity,
            ObjectMapper objectMapper, RepositoryParam param) {
        return false;
    }
    
    default Collection<String> getOneToManyReferenceUuids(IdEntity idEntity) {
        // Null or an empty collection means "no answer", and the processor then asks the next
        // implementation.
        return null;
    }
    
    default String getOneToOneReferenceUuid(IdEntity idEntity) {
        // A blank result is treated like null, and the next implementation is asked.
        return null;
    }
}
