/*
 * Declares the hooks a module uses to add its entity classes and custom steps to config import and
 * export. Implementations supply sets of entity classes to include, exclude or skip validation
 * for, plus callbacks for export metadata, Jackson mapper setup, exported parameters, entity
 * syncing, discarding pending changes, pre-import checks, deployment and special dependencies.
 * ImpexpModelClassProvider finds each non-abstract implementation in its package, merges the
 * returned sets and calls each callback on every implementation in turn. A set getter may return
 * null.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.common;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.IdEntityReferenceResolver;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ConfigImpexpModelClasses {
    Set<Class<? extends ConfigEntity>> getIncludeConfigEntityClasses();

    Set<Class<? extends ConfigEntity>> getExcludeConfigEntityClasses();

    Set<Class<? extends ManagementEntity>> getIncludeManagementEntityClasses();

    Set<Class<? extends ManagementEntity>> getExcludeManagementEntityClasses();

    Set<Class<? extends IdEntity>> getSkipValidationIdEntityClasses();

    /**
     * The provider hands one shared map to every implementation in turn, so entries added by
     * earlier implementations are visible to later ones.
     */
    void populateExportMetaInfoMap(Map<String, Object> exportedMetaInfo);

    void updateObjectMapper(ObjectMapper objectMapper);

    void populateExportedParamMap(IdEntity idEntity, ContainerObject<?> containerObj, Map<String, String> paramMap);

    <T extends IdEntity> void callEntitySyncer(Class<T> modelClass, T entity,
            ConfigImpexpModelClasses.EntitySyncAction action);

    void discardPendingChanges(RepositoryParam param, boolean abortIfSyncerFails) throws NGFWApplicationException;

    void checkDbBeforeImport(ConfigImporterParam importParam) throws ConfigImportFailedException;

    void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException;

    void startDeployment(String msg, ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * The dependency maps are shared across all implementations in one pass, so changes made by
     * one are seen by the next.
     */
    void processSepcialObjectsDependencies(CfgImportContext importContext, Map<String, String> oneToOneDepMap,
            Map<String, Collection<String>> oneToManyDepMap, IdEntityReferenceResolver idEntityReferenceResolver)
            throws ConfigImportFailedException;

    /**
     * Passed unchanged from the provider's callEntitySyncer to each implementation.
     */
    enum EntitySyncAction {
        CREATE, EDIT, DELETE
    }
}
