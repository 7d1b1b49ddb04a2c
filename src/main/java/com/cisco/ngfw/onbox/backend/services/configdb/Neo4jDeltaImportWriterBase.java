/*
 * Writes a delta import into the graph. Each config entity is stored as a new DEPLOYING copy with
 * a Predecessor link to its copy already in the database, while management entities go through the
 * inherited write unchanged. Entities to delete are not written at once: writeConfigEntity queues
 * them in the import context and additionalImportUpdates persists them later. uuidToNodeIdMap is
 * updated after each create or edit so that later references by UUID resolve. Before writing,
 * validateDbBeforeImport rejects a database that holds DEPLOYING or COMMITTED config entities.
 * afterEntitiesImported and afterEntitiesImportFailed mark the deployment completed or aborted.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public abstract class Neo4jDeltaImportWriterBase extends Neo4jImportWriterBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Neo4jDeltaImportWriterBase.class);
    
    @Override
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam) throws NGFWApplicationException
    {
        // Any config entity that is already DEPLOYING or COMMITTED aborts the import before
        // anything is written; both checks raise the same generic EXPORT.importFail error.
        long deployingCount = this.configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.DEPLOYING, this.repositoryParam);
        if (deployingCount > 0)
        {
            LOGGER.error("Cannot do delta-import with number of DEPLOYING ConfigEntity = {}", deployingCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }
        
        long committedCount = this.configurationEntityRepository.getCountByState(ConfigEntity.class, ObjectState.COMMITTED, this.repositoryParam);
        if (committedCount > 0)
        {
            LOGGER.error("Cannot do delta-import with number of COMMITTED ConfigEntity = {}", committedCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }
    }
    
    // Compares two meta field values; they are considered equal when either of them is empty.
    protected boolean metaFieldsEqual(String val1, String val2) 
    {
        // Examples: ("", "x") and (null, "x") give true, ("a", "a") gives true and ("a", "b")
        // gives false.
        if (StringUtils.isEmpty(val1) || StringUtils.isEmpty(val2)) 
        {
            //If either meta field does not exist, then consider them equal.
            return true;
        }
        return val1.equals(val2);
    }
    
    @Override
    public void beforeImportEntities() throws NGFWApplicationException
    {
        resetCounts();
    }

    @Override
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action) throws NGFWApplicationException
    {
        // Do full import for management objects, only for config objects, do delta import
        boolean result = super.writeManagementEntity(managementEntity, action);
        // The count check and commit run only after a write that succeeded.
        if (result)
        {
            this.checkCountAndCommit();
        }
        return  result;
    }
    
    @Override
    public boolean writeConfigEntity(ConfigEntity configEntity, ActionType action) throws NGFWApplicationException
    {
        // Imported entities are first set to a transient state; their state is updated at DB level at the end.
        configEntity.setObjectState(ObjectState.DEPLOYING);
    
        boolean result = false;
        // Creates clear the session and persist through idEntityService, which receives the
        // repository persist as a callback.
        if (action == ActionType.CREATE || action == ActionType.CREATE_CONTAINED)
        {
            this.configurationEntityRepository.clearSession();
            this.idEntityService.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam, 
                    () -> this.configurationEntityRepository.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam));
            
            //Cache the new node id so that references by UUID can be resolved
            this.uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());
            this.numConfigEntitiesImported++;
            result = true;
        }
        else if (action == ActionType.EDIT || action == ActionType.EDIT_CONTAINED|| action == ActionType.DEL || action == ActionType.DEL_CONTAINED)
        {
            // Edits and deletes both need the database copy; if it is missing, the whole import
            // fails.
            ConfigEntity dbEntity = this.configurationEntityRepository.getObjectByUuid(ConfigEntity.class, configEntity.getUuid(), this.repositoryParam);

            if (dbEntity == null)
            {
                LOGGER.error("Failed to get DB copy, action is {}, configEntity is {}", action, configEntity.toString());
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
            }
            
            // Add predecessor relationship to the DB copy
            Predecessor newPredecessor = configEntity.createPredecessorRel(dbEntity, action);
            configEntity.setPredecessor(newPredecessor);
    
            // The new copy must be persisted before incoming relationships are moved from the
            // database copy onto it.
            if (action == ActionType.EDIT || action == ActionType.EDIT_CONTAINED)
            {
                this.configurationEntityRepository.clearSession();
                // Save imported object then redirect
                this.idEntityService.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam,
                        () -> this.configurationEntityRepository.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam));
                this.configurationEntityRepository.redirectIncomingRelationships(ConfigEntity.class, dbEntity, configEntity, this.repositoryParam);
                this.numConfigEntitiesImported++;
                this.uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());
                result = true;
            }
            else
            {
                // Deletes are only queued, so result stays false; nothing is counted or committed
                // here, and the method returns false.
                this.importContext.getConfigEntitiesToDelete().add(configEntity);
            }
        }
        else
        {
            // Any other action type fails the import.
            LOGGER.error("Unknown action {} for configEntity: {}", action, configEntity.toString());
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }
        if (result)
        {
            this.checkCountAndCommit();
        }
        return result;
    }

    @Override
    public void additionalImportUpdates() throws NGFWApplicationException
    {
        // Persist the entities with a delete action in reverse order and redirect their incoming relationships
        List<ConfigEntity> configEntitiesToDelete = this.importContext.getConfigEntitiesToDelete();
        LOGGER.info("additionalImportUpdates() - Starts, size of configEntitiesToDelete is {}", configEntitiesToDelete.size());
        if (configEntitiesToDelete.size() > 0)
        {
            // Reverses the context's list in place, so the last delete queued is persisted first;
            // for example, deletes queued as A then B run as B then A.
            Collections.reverse(configEntitiesToDelete);
            this.configurationEntityRepository.clearSession();
            for (ConfigEntity configEntity : configEntitiesToDelete)
            {
                this.idEntityService.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam,
                        () -> this.configurationEntityRepository.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam));
                // The target of the redirect is the predecessor's end node, which is the database
                // copy set in writeConfigEntity.
                this.configurationEntityRepository.redirectIncomingRelationships(
                        ConfigEntity.class, 
                        configEntity.getPredecessor().getEndNode(), 
                        configEntity, 
                        this.repositoryParam);
                this.numConfigEntitiesImported++;
            }
        }
        // Runs even when no deletes were queued.
        this.checkCountAndCommit();
        LOGGER.info("additionalImportUpdates() - Ends");
    }

    @Override
    public void afterEntitiesImported() throws NGFWApplicationException
    {
        // Pending writes are committed before the objects are marked and committed again after;
        // with no transaction handle, both commits are skipped.
        if (this.neo4jTransactionHandle != null)
        {
            this.neo4jTransactionHandle.commit();
        }
        this.baseDeploymentRepository.markObjectsForDeploymentCompleted();
        if (this.neo4jTransactionHandle != null)
        {
            this.neo4jTransactionHandle.commit();
        }
    }
    
    @Override
    public void afterEntitiesImportFailed() throws NGFWApplicationException
    {
        if (this.neo4jTransactionHandle != null)
        {
            this.neo4jTransactionHandle.commit();
        }
        // On failure the same two commits wrap marking the objects as aborted instead of
        // completed.
        this.baseDeploymentRepository.markObjectsForDeploymentAborted();
        if (this.neo4jTransactionHandle != null)
        {
            this.neo4jTransactionHandle.commit();
        }
    }
}
