/*
 * Writes the entities of a full import into the graph store, with no pre-import validation.
 * Management entities go through the base writer, and a serialization key is also put in the cache
 * under "encryptionkey". Config entities are persisted in DEPLOYING state, and their uuid and node
 * id are recorded in the shared map. Each successful write is followed by checkCountAndCommit.
 * After the last write, pending work is committed, DEPLOYING objects are marked completed or
 * aborted, and the change is committed.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point a new instance, so counters and the uuid map are not
 * shared between writers.
 */
@Component
@Scope("prototype")
public class Neo4jFullImportWriter extends Neo4jImportWriterBase
{
    @Autowired
    protected NGFWCache ngfwCache;

    @Override
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam)
            throws NGFWApplicationException
    {
        // No validation is done for a full import.
    }

    @Override
    public void beforeImportEntities()
            throws NGFWApplicationException
    {
        resetCounts();
    }


    @Override
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action)
            throws NGFWApplicationException
    {
        boolean result = super.writeManagementEntity(managementEntity, action);

        // The key is cached only when the base write reports success.
        if(result && managementEntity instanceof SerializationKey) {
        	ngfwCache.setKey("encryptionkey",
        			((SerializationKey) managementEntity).getKey());
        }

        if(result) {
            checkCountAndCommit();
        }
        return result;
    }


    @Override
    public boolean writeConfigEntity(ConfigEntity configEntity, ActionType action)
            throws NGFWApplicationException
    {
        // The DEPLOYING state is what the completed or aborted marking later selects on.
        configEntity.setObjectState(ObjectState.DEPLOYING);
        configurationEntityRepository.clearSession();
        configurationEntityRepository.persist(ConfigEntity.class, configEntity, repositoryParam);
        ++numConfigEntitiesImported;
        // The pair is recorded after persist, so it holds the node id the entity has at that
        // point.
        uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());

        checkCountAndCommit();

        // This always returns true, so failures surface only as exceptions.
        return true;
    }


    @Override
    public void afterEntitiesImported()
            throws NGFWApplicationException
    {
        // This commits the remaining entity writes before the bulk state change runs.
        if(null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }

        // Marked all the imported objects with state == DEPLOYING to DEPLOYED
        deploymentRepository.markObjectsForDeploymentCompleted();

        // Commit again.
        if(null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }
    }


    @Override
    public void afterEntitiesImportFailed()
            throws NGFWApplicationException
    {
        // As on success, pending writes are committed before the DEPLOYING objects are marked
        // aborted.
        if(null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }

        // Mark all objects with state == DEPLOYING to ABORTED
        deploymentRepository.markObjectsForDeploymentAborted();

        // Commit again.
        if(null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }
    }
}
