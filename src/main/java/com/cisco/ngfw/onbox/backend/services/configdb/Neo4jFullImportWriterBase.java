/*
 * Writes every imported entity as a new node for a full import, with no check of the database
 * beforehand. Each config entity is set to DEPLOYING and persisted no matter its action, while
 * management entities go through the base writer. Successful writes each call checkCountAndCommit.
 * The expected order is beforeImportEntities, then the writes, then afterEntitiesImported or
 * afterEntitiesImportFailed, which commit and mark the deployed objects.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class Neo4jFullImportWriterBase extends Neo4jImportWriterBase
{ 
    @Autowired
    protected NGFWCache  ngfwCache;
    
    @Override
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam) throws NGFWApplicationException
    {
        // Nothing to validate for a full import
    }
    
    @Override
    public void beforeImportEntities() throws NGFWApplicationException
    {
        this.resetCounts();
    }

    @Override
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action) throws NGFWApplicationException
    {
        boolean result = super.writeManagementEntity(managementEntity, action);
        // Only writes that the base writer reports as done lead to a commit check.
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

        // Clearing the session first keeps objects loaded by earlier steps from being written
        // along with this one.
        this.configurationEntityRepository.clearSession();
        // The repository persist is passed as a callback, so idEntityService decides when the
        // actual write runs.
        this.idEntityService.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam, 
                () -> this.configurationEntityRepository.persist((Class<ConfigEntity>) configEntity.getClass(), configEntity, this.repositoryParam));
        
        //Cache the new node id so that references by UUID can be resolved
        this.numConfigEntitiesImported++;
        // The node id is read only after persist, so this must stay after the persist call.
        this.uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());
        this.checkCountAndCommit();

        // The action is ignored: edits and deletes are also stored as new entities, and the result
        // is always true.
        return true;
    }
    
    @Override
    public void afterEntitiesImported() throws NGFWApplicationException
    {
        // Pending writes are committed before the completion mark so the mark also covers them;
        // the second commit saves the mark.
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
        // The same commit, mark and commit order as on success, but objects are marked aborted.
        this.baseDeploymentRepository.markObjectsForDeploymentAborted();
        if (this.neo4jTransactionHandle != null)
        {
            this.neo4jTransactionHandle.commit();
        }
    }
}
