package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.BaseDeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.IdEntityService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * Performs appropriate writes (persist, merge, delete or ignore) to Neo4j DB
 * depending on the action.
 *
 */
public abstract class Neo4jImportWriterBase {

    /**
     * Batches writes into Neo4j commits; subclasses must call checkCountAndCommit() once per
     * written entity so the uncommitted count stays accurate.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Neo4jImportWriterBase.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected BaseDeploymentRepository baseDeploymentRepository;

    @Autowired
    protected IdEntityService idEntityService;

    /**
     * Maps an entity UUID to the Neo4j node id it got on persist; it must be set before any write,
     * since writeManagementEntity puts into it without a null check.
     */
    protected Map<String, Long> uuidToNodeIdMap = null;
    /**
     * When null, checkCountAndCommit() does nothing, so the whole import stays in whatever
     * transaction the caller controls.
     */
    protected Neo4jTransactionHandle neo4jTransactionHandle = null;

    /**
     * Default parameters for internal, non-draft writes with no reference levels; a caller may
     * replace them with setRepositoryParam.
     */
    protected RepositoryParam repositoryParam = new RepositoryParam().requestSource(
            RepositoryParam.RequestSourceType.INTERNAL).asDraft(false).userName("").numRefLevels(0);

    protected int numManagementEntitiesImported = 0;
    protected int numConfigEntitiesImported = 0;

    /**
     * Running total of entities already committed; the gap between the imported counts and this
     * value is the uncommitted batch size.
     */
    protected int numEntitiesCommittedInDb = 0;
    /**
     * A commit happens once this many entities are pending, e.g. with 1000 the commits fall after
     * the 1000th, 2000th and later writes.
     */
    protected int maxUncommittedEntityCount = 1000;

    protected SqliteToNeo4jImporter.ImportProgressHandler progressHandler = null;

    protected IdEntityImportContext importContext;

    public void setRepositoryParam(RepositoryParam repositoryParam) {
        this.repositoryParam = repositoryParam;
    }

    public void setImportContext(IdEntityImportContext importContext) {
        this.importContext = importContext;
    }

    public void setUuidToNodeIdMap(Map<String, Long> uuidToNodeIdMap) {
        this.uuidToNodeIdMap = uuidToNodeIdMap;
    }

    public void setProgressHandler(SqliteToNeo4jImporter.ImportProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void handleProgressMessage(String message) {
        if (progressHandler != null) {
            progressHandler.handleImportMessage(message);
        }
    }

    public int getNumManagementEntitiesImported() {
        return numManagementEntitiesImported;
    }

    public int getNumConfigEntitiesImported() {
        return numConfigEntitiesImported;
    }

    public void setNeo4jTransactionHandle(Neo4jTransactionHandle neo4jTransactionHandle) {
        this.neo4jTransactionHandle = neo4jTransactionHandle;
    }

    public Neo4jTransactionHandle getNeo4jTransactionHandle() {
        return this.neo4jTransactionHandle;
    }

    public void setMaxUncommittedEntityCount(int maxUncommittedEntityCount) {
        // Zero or a negative value would make every call commit, so only positive sizes are
        // accepted.
        if (maxUncommittedEntityCount <= 0) {
            throw new IllegalArgumentException("Invalid maxUncommittedEntityCount: " + maxUncommittedEntityCount);
        }
        this.maxUncommittedEntityCount = maxUncommittedEntityCount;
    }

    /**
     * Validate the content of the DB before doing import.
     *
     * @param exportMetaInfo
     * @throws NGFWApplicationException
     */
    public abstract void validateDbBeforeImport(
            SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam repositoryParam) throws NGFWApplicationException;

    /**
     * Run this before importing entities
     *
     * @throws NGFWApplicationException
     */
    public abstract void beforeImportEntities() throws NGFWApplicationException;

    /**
     * Importer may choose to override this to do additional updates
     *
     * @throws NGFWApplicationException
     */
    public void additionalImportUpdates() throws NGFWApplicationException {
    }

    /**
     * Run this after all entities have been imported
     *
     * @throws NGFWApplicationException
     */
    public abstract void afterEntitiesImported() throws NGFWApplicationException;

    /**
     * This will be called only if the import was not successful. Derived
     * classes may override this to do some clean-up, after rollback. E.g. if
     * some flags were turned off before import, they can be turned on after
     * import failure.
     *
     * @throws NGFWApplicationException
     */
    public void afterEntitiesImportFailed() throws NGFWApplicationException {
    }

    /**
     * Update the management entity into the DB. Override this only if some
     * special settings are needed.
     *
     * @param managementEntity
     * @param action
     * @return
     * @throws NGFWApplicationException
     */
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action) throws NGFWApplicationException {
        // Clear the Neo4j OGM session cache, so that we won't run into
        // MappingException because of leftover UUID entity mappings in the
        // Neo4j session
        configurationEntityRepository.clearSession();

        // The entity is persisted through the ID entity service, which receives the repository
        // write as a callback, so the node id is read only after this call returns.
        idEntityService.persist(managementEntity.getClass(), managementEntity, repositoryParam, () -> managementEntityRepository.persist(managementEntity.getClass(), managementEntity, repositoryParam));

        // The count must rise before checkCountAndCommit() so that this entity is counted in the
        // pending batch.
        numManagementEntitiesImported++;

        // Recorded after persist, because the node id is only assigned by the write.
        uuidToNodeIdMap.put(managementEntity.getUuid(), managementEntity.getNodeId());

        checkCountAndCommit();
        return true;
    }

    /**
     * Update the config entity into the DB.
     *
     * NOTE that the checkCountAndCommit() method must be called for each object
     * processed
     *
     * @param configEntity
     * @param action
     * @return
     * @throws NGFWApplicationException
     */
    public abstract boolean writeConfigEntity(ConfigEntity configEntity, ActionType action) throws NGFWApplicationException;

    /**
     * Intended before a new import run; leaving numEntitiesCommittedInDb over from an earlier run
     * would skew the pending count.
     */
    protected void resetCounts() {
        numManagementEntitiesImported = 0;
        numConfigEntitiesImported = 0;
        numEntitiesCommittedInDb = 0;
    }

    protected boolean checkCountAndCommit() {
        if (neo4jTransactionHandle == null) {
            // NOP when disabled
            return false;
        }
        boolean result = false;

        // Management and config entities share one batch, so a mix of the two counts toward the
        // same limit.
        int totalImportedCount = numConfigEntitiesImported + numManagementEntitiesImported;
        int numUncommitted = totalImportedCount - numEntitiesCommittedInDb;
        if (numUncommitted >= maxUncommittedEntityCount) {
            LOGGER.info("Committing {} objects into Neo4j DB..., total number of entities committed so far: {}", numUncommitted,
                    numEntitiesCommittedInDb);
            neo4jTransactionHandle.commit();
            // Set to the total, not incremented, so the pending count returns to zero after each
            // commit.
            numEntitiesCommittedInDb = totalImportedCount;
            result = true;

            handleProgressMessage("Total number of entities committed: " + numEntitiesCommittedInDb);
        }

        return result;
    }

}
