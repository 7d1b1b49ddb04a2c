/*
 * Applies imported configuration and management entities to the Neo4j store through
 * idEntityService and the repositories. The transaction handle, counters, uuidToNodeIdMap and
 * importContext come from Neo4jDeltaImportWriterBase. beforeImportEntities runs every global
 * import handler. writeManagementEntity commits after each entity. writeConfigEntity creates or
 * edits at once but only queues deletes, leaving commits to checkCountAndCommit's batch threshold.
 * Queued deletes are carried out only when additionalImportUpdates runs, so it must follow the
 * writes. afterEntitiesImported then forces a final commit and runs post-import actions. Checked
 * ConfigImportFailedException from handlers is rethrown wrapped in
 * ConfigImportFailedRuntimeException.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.CfgImportGlobalHandler;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileImportValidationHandler;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jDeltaImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Write all input configuration entities into the Neo4j DB
 * 
 */
@Component
@Scope("prototype")
public class Neo4jDeltaConfigImportWriter extends Neo4jDeltaImportWriterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(Neo4jDeltaConfigImportWriter.class);

    /**
     * Shared by every create, update and lookup here: import source, non-draft, empty user name,
     * one reference level. Deletes build their own parameters from the import settings instead.
     */
    protected RepositoryParam repoParamForEntityReadWrite = new RepositoryParam()
            .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT).asDraft(false).userName("")
            .numRefLevels(1);

    @Autowired
    ConfigFilePostImportHandler configFilePostImportHandler;

    @Autowired
    ConfigFileImportValidationHandler configFileImportValidationHandler;

    @Autowired
    ConfigImportHandlerFactory configImportHandlerFactory;

    @Override
    public void beforeImportEntities() throws NGFWApplicationException {
        // Base-class setup runs before any global handler is invoked.
        super.beforeImportEntities();

        Set<CfgImportGlobalHandler> cfgImportGlobalHandlers = configImportHandlerFactory.getCfgImportGlobalHandlers();

        try {
            for (CfgImportGlobalHandler cfgImportGlobalHandler : cfgImportGlobalHandlers) {
                // Assumes importContext is a CfgImportContext; any other context type fails with
                // ClassCastException.
                cfgImportGlobalHandler.beforeImportAllEntities((CfgImportContext) importContext);
            }
        } catch (ConfigImportFailedException e) {
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }
    }

    /**
     * Commits once the entities counted since the last batch commit reach
     * maxUncommittedEntityCount. With no transaction handle it does nothing and returns false.
     */
    protected boolean checkCountAndCommit() {
        if (this.neo4jTransactionHandle == null) {
            return false;
        }

        boolean didCommit = false;
        // Management entities are included in this total even though they are committed
        // individually. Example: max 100, 150 config + 3 management imported, 50 recorded as
        // committed gives 103 uncommitted, so a commit happens and 153 is recorded.
        int totalImportedCount = this.numConfigEntitiesImported + this.numManagementEntitiesImported;
        int numUncommitted = totalImportedCount - this.numEntitiesCommittedInDb;
        if (numUncommitted >= maxUncommittedEntityCount) {
            LOGGER.info("Committing {} objects into Neo4j DB..., total number of entities committed so far: {}",
                    numUncommitted, this.numEntitiesCommittedInDb);

            this.neo4jTransactionHandle.commit(false);
            this.numEntitiesCommittedInDb = totalImportedCount;
            didCommit = true;
            ((CfgImportContext) this.importContext).incrementDatabaseCommitCount();

            // Reports the cumulative committed count, not the size of this batch.
            handleProgressMessage("Total number of entities committed: " + this.numEntitiesCommittedInDb);
        }
        return didCommit;
    }

    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action)
            throws NGFWApplicationException {
        configurationEntityRepository.clearSession();
        
        ManagementEntity meToSave = null;

        // On create the input object itself is saved, with its nodeId cleared and a fresh version.
        if (ActionType.CREATE == action || action == ActionType.CREATE_CONTAINED) {
            meToSave = managementEntity;
            meToSave.setNodeId(null);
            meToSave.setVersion(UUIDUtils.generateVersion());
            this.idEntityService.create((Class<ManagementEntity>) managementEntity.getClass(), managementEntity, repoParamForEntityReadWrite,
                    () -> managementEntityRepository.create((Class<ManagementEntity>) managementEntity.getClass(), managementEntity,
                            repoParamForEntityReadWrite));
        } else if (ActionType.EDIT == action || action == ActionType.EDIT_CONTAINED || action == null) {
            // A null action is treated as an edit. The stored entity is loaded by uuid and
            // receives every property except uuid and nodeId, so its store identity is kept. A
            // null lookup result makes copyProperties throw.
            meToSave = managementEntityRepository.getObjectByUuid(managementEntity.getClass(), managementEntity.getUuid(),
                    repoParamForEntityReadWrite);
            BeanUtils.copyProperties(managementEntity, meToSave, new String[] { "uuid", "nodeId"});
            meToSave.setVersion(UUIDUtils.generateVersion());
            // A separate local is needed because the lambda can only capture effectively final
            // variables, and meToSave is assigned in several branches.
            ManagementEntity copy = meToSave;
            idEntityService.update((Class<ManagementEntity>) copy.getClass(), copy, repoParamForEntityReadWrite,
                    () -> managementEntityRepository.update((Class<ManagementEntity>) copy.getClass(), copy, repoParamForEntityReadWrite));
        } else {
            // action cannot be null here, since null was handled by the edit branch.
            String msg = String.format("Un-expected action '%s' for ManagementEntity of type %s", action.toString(),
                    managementEntity.getClass().getSimpleName());
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        // Feeds the total that checkCountAndCommit compares against the committed count.
        this.numManagementEntitiesImported++;
        // idEntityService.create/update() will set nodeId and version, set them
        // on the original input object, instead of the avaiable
        // clone object
        managementEntity.setNodeId(meToSave.getNodeId());
        managementEntity.setVersion(meToSave.getVersion());
        // Records the node id assigned by the store for later lookups by uuid.
        this.uuidToNodeIdMap.put(meToSave.getUuid(), meToSave.getNodeId());
        // management entities are committed immediately, unlike config
        // entities which are committed in batches
        this.neo4jTransactionHandle.commit(false);
        ((CfgImportContext) importContext).incrementManagementEntityDBCommitCount();
        // Built after the commit so the logged and reported text names the saved object.
        String msg = String.format("Committed %s-%s into Neo4j DB", meToSave.getClass().getSimpleName(), meToSave.getUuid());
        LOGGER.info(msg);
        handleProgressMessage(msg);
        return true;
    }

    @SuppressWarnings("unchecked")
    public boolean writeConfigEntity(ConfigEntity configEntity, ActionType action) throws NGFWApplicationException {
        configurationEntityRepository.clearSession();
        ConfigEntity updatedEntity = null;
        // Applied before the action is examined, so even an entity that is only queued for
        // deletion gets a new version, COMMITTED state and a null nodeId.
        configEntity.setVersion(UUIDUtils.generateVersion());
        configEntity.setObjectState(ObjectState.COMMITTED);
        configEntity.setNodeId(null);
        
        // Container attributes must be settled before the entity is created or updated below.
        beforeWriteConfigEntity(configEntity, action);
        
        boolean result = false;

        if (action == ActionType.CREATE || action == ActionType.CREATE_CONTAINED) {
            
            Class<ConfigEntity> entityClass = (Class<ConfigEntity>) configEntity.getClass();
            updatedEntity = this.idEntityService.create(entityClass, configEntity,
                    this.repoParamForEntityReadWrite,
                    () -> this.configurationEntityRepository.create(entityClass,
                            configEntity, this.repoParamForEntityReadWrite));
                            
            // Uses the entity returned by create, which carries the assigned nodeId.
            this.uuidToNodeIdMap.put(updatedEntity.getUuid(), updatedEntity.getNodeId());
            this.numConfigEntitiesImported++;
            result = true;
            ((CfgImportContext) importContext).getObjectCache().storeEntity(updatedEntity);
        } else if (action == ActionType.EDIT || action == ActionType.EDIT_CONTAINED) {
            Class<ConfigEntity> entityClass = (Class<ConfigEntity>) configEntity.getClass();
            updatedEntity = this.idEntityService.update(entityClass, configEntity,
                    this.repoParamForEntityReadWrite,
                    () -> this.configurationEntityRepository.update(entityClass,
                            configEntity, this.repoParamForEntityReadWrite));
            this.numConfigEntitiesImported++;
            this.uuidToNodeIdMap.put(updatedEntity.getUuid(), updatedEntity.getNodeId());
            result = true;
            ((CfgImportContext) importContext).getObjectCache().storeEntity(updatedEntity);
        } else if (action == ActionType.DEL || action == ActionType.DEL_CONTAINED) {
            // Deletion is deferred until all other entities in the imported
            // file have been processed (see additionalImportUpdates()).
            importContext.getConfigEntitiesToDelete().add(configEntity);
        } else {
            // Reached for any other action, including null; String.format prints null as "null"
            // here, so no NullPointerException occurs.
            String msg = String.format("Un-expected action '%s' for object %s(id=%s, name=%s)", action,
                    configEntity.getClass().getSimpleName(), configEntity.getUuid(), configEntity.getName());
            LOGGER.error(msg);
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(new ConfigImportFailedException(msg));
        }

        // Only creates and edits change the imported count. Queued deletes skip the commit check.
        if (result) {
            checkCountAndCommit();
        }

        return result;
    }

    /**
     * Only ContainerObject entities are touched. A plain EDIT keeps the contained count and
     * head/tail uuids of the stored entity. Every other action, including EDIT_CONTAINED and
     * CREATE, resets them to 0 and null. Either way, the imported values for these attributes are
     * never saved.
     */
    protected void beforeWriteConfigEntity(ConfigEntity configEntity, ActionType action)
    {
        if( ContainerObject.class.isAssignableFrom(configEntity.getClass()) )
        {
            if( action == ActionType.EDIT )
            {
                // Keep the container attributes of the existing entity
                LOGGER.debug( "Resetting container attributes for {}(name={}, id={})", 
                        configEntity.getClass().getSimpleName(), configEntity.getName(), configEntity.getUuid() );
                
                RepositoryParam param = new RepositoryParam().userName("").asDraft(false).requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT).numRefLevels(0);
                // Read with zero reference levels, since only the entity's own container fields
                // are needed. The entity must already exist, otherwise the first getter below
                // fails on null.
                ConfigEntity origEntity = configurationEntityRepository.getObjectByUuid(configEntity.getClass(), configEntity.getUuid(), param);
                
                ContainerObject thisContainer = (ContainerObject) configEntity;
                ContainerObject origContainer = (ContainerObject) origEntity;
                
                thisContainer.setContainedCount( origContainer.getContainedCount() );
                thisContainer.setContainedHeadUuid( origContainer.getContainedHeadUuid() );
                thisContainer.setContainedTailUuid( origContainer.getContainedTailUuid() );
            }
            else
            {
                ContainerObject thisContainer = (ContainerObject) configEntity;
                thisContainer.setContainedCount( 0 );
                thisContainer.setContainedHeadUuid( null );
                thisContainer.setContainedTailUuid( null );
            }
        }
    }
    
    /**
     * Maps each contained variant to its base action, e.g. EDIT_CONTAINED gives EDIT. Other
     * actions come back unchanged, and a null argument makes the switch throw
     * NullPointerException.
     */
    public static ActionType getActionSavedOnPredecessor(ActionType origAction) {
        switch(origAction)
        {
        case CREATE_CONTAINED:
            return ActionType.CREATE;
        case EDIT_CONTAINED:
            return ActionType.EDIT;            
        case DEL_CONTAINED:
            return ActionType.DEL;
        default:
            return origAction;                 
        }
    }

    public void additionalImportUpdates() throws NGFWApplicationException {
        List<ConfigEntity> configEntitiesToDelete = this.importContext.getConfigEntitiesToDelete();
        LOGGER.info("additionalImportUpdates() - Starts, size of configEntitiesToDelete is {}",
                configEntitiesToDelete.size());

        // Validation runs before any deletion, so a failure here leaves all queued entities in
        // place.
        this.configFileImportValidationHandler.validateDeletedImportedEntities(configEntitiesToDelete,
                (CfgImportContext) importContext);

        ConfigImporterParam importerParam = ((CfgImportContext) importContext).getImportParam();
        // Unlike writes, deletes take user name, draft flag and reference levels from the import
        // parameters.
        RepositoryParam paramForDelete = new RepositoryParam();
        paramForDelete.requestSource( RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT ).userName(importerParam.getUserName())
                .asDraft(importerParam.getAsDraft()).numRefLevels(importerParam.getNumRefLevels());
        
        if (configEntitiesToDelete.size() > 0) {
            // Delete in reverse order of arrival
            Collections.reverse(configEntitiesToDelete);
            
            // The queue was reversed in place, so the last entity queued is deleted first.
            // Example: queued A, B, C gives deletes C, B, A. The context's list stays reversed
            // afterwards.
            for (ConfigEntity configEntity : configEntitiesToDelete) {
                this.idEntityService.delete((Class<ConfigEntity>) configEntity.getClass(), configEntity.getUuid(), paramForDelete,
                        () -> this.configurationEntityRepository.delete((Class<ConfigEntity>) configEntity.getClass(), configEntity.getUuid(),
                                paramForDelete));
                // Deletes count toward the batch threshold like creates and edits.
                ++this.numConfigEntitiesImported;
            }
        }
        // Runs even when nothing was deleted, but commits only if the threshold is reached; any
        // remainder is left for afterEntitiesImported.
        checkCountAndCommit();
        
        LOGGER.info("additionalImportUpdates() - Ends");
    }

    public void afterEntitiesImported() throws NGFWApplicationException {
        LOGGER.info("afterEntitiesImported - starts");
        CfgImportContext cfgImportContext = (CfgImportContext) this.importContext;

        // Commit any remaining work in the Neo4j DB
        if (cfgImportContext.getNeo4jTransactionHandle() != null) {
            // Commits whatever remains regardless of the batch threshold, using the context's
            // handle rather than the inherited field.
            LOGGER.info("afterEntitiesImported - forcing a Neo4j DB transaction commit...");
            cfgImportContext.getNeo4jTransactionHandle().commit(false);
            cfgImportContext.incrementDatabaseCommitCount();
        }

        // apply post import actions
        try {
            // Post-import actions run only after the final commit above.
            this.configFilePostImportHandler.postImportActions(cfgImportContext);
        } catch (ConfigImportFailedException e) {
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }
        LOGGER.info("afterEntitiesImported - ends");
    }

    /**
     * Performs no checks; any import passes this step.
     */
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam)
            throws NGFWApplicationException {
    }

    /**
     * Only logs; it does not roll back or undo anything written before the failure.
     */
    public void afterEntitiesImportFailed() throws NGFWApplicationException {
        LOGGER.info("afterEntitiesImportFailed - starts");

        LOGGER.info("afterEntitiesImportFailed - ends");

    }

}
