package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.BaseDeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.IdEntityService;
import com.cisco.ngfw.onbox.backend.services.NgfwCallable;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for Neo4j DB specific importing implementation.
 */
public abstract class Neo4jImportWriterBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(Neo4jImportWriterBase.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;

    @Autowired
    protected BaseDeploymentRepository baseDeploymentRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    // Classes which are purely System maintained internal objects which should never be rolled back
    protected static final Set<Class> IGNORED_CLASSES_FOR_DISCARD = Sets.newHashSet(
            NotDeployable.class, HAConfiguration.class, NonUserData.class, ExternalData.class);

    // Classes explicitly included when discarding pending changes
    protected static final Set<Class> EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD = Sets.newHashSet(DeviceDNSSettings.class);

    @Autowired
    protected ManagementEntityFactory managementEntityFactory;

    @Autowired
    protected IdEntityService idEntityService;

    /**
     * Map from uuid -> neo4jNodeId.
     */
    protected Map<String, Long> uuidToNodeIdMap = null;

    /**
     * The neo4j transaction handle to commit transaction at regular interval.
     */
    protected Neo4jTransactionHandle neo4jTransactionHandle = null;

    /**
     * Parameters passed to Neo4j repository during object importing.
     */
    protected RepositoryParam repositoryParam = new RepositoryParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL).asDraft(false)
            .userName("").numRefLevels(0);

    /**
     * The instance that keeps track the changes during the import.
     */
    protected IdEntityImportContext importContext;

    /**
     * Total number of ManagementEntity imported.
     */
    protected int numManagementEntitiesImported = 0;

    /**
     * Total number of ConfigEntity imported.
     */
    protected int numConfigEntitiesImported = 0;

    /**
     * Total number of entities imported and committed into Neo4j DB.
     */
    protected int numEntitiesCommittedInDb = 0;

    /**
     * Max number of entities fetched or written before commit is triggered.
     */
    protected int maxUncommittedEntityCount = 1000;

    /**
     * The progress handler message is called each time after a transaction is committed.
     */
    protected SqliteToNeo4jImporter.ImportProgressHandler progressHandler = null;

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

    /**
     * Process the progress message.
     * Please note that the process of the progress message is separate from log messages.
     */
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
        return neo4jTransactionHandle;
    }

    public void setMaxUncommittedEntityCount(int maxUncommittedEntityCount) {
        // Zero or a negative value would make the commit check pass on every entity, so such
        // values are rejected.
        if (maxUncommittedEntityCount <= 0) {
            throw new IllegalArgumentException("Invalid maxUncommittedEntityCount: " + maxUncommittedEntityCount);
        }
        this.maxUncommittedEntityCount = maxUncommittedEntityCount;
    }

    /**
     * Validate that the DB is in clean state before configuration is imported.
     */
    public abstract void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo,
                                       RepositoryParam importerParam)
            throws NGFWApplicationException;

    /**
     * This is called before management entities and configuration entities are imported.
     */
    public abstract void beforeImportEntities() throws NGFWApplicationException;

    /**
     * Hook for additional updates at the end of the import.
     */
    public void additionalImportUpdates() throws NGFWApplicationException { }

    /**
     * This is called after management entities and configuration entities are imported.
     */
    public abstract void afterEntitiesImported() throws NGFWApplicationException;

    /**
     * This is called when the import of management entities and configuration entities failed.
     */
    public void afterEntitiesImportFailed() throws NGFWApplicationException { }


    /**
     * Write a ManagementEntity to Neo4j DB.
     * Returns true if the transaction should be committed immediately.
     */
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action)
            throws NGFWApplicationException {
        // The session is cleared before each write so entities loaded for earlier writes are not
        // carried along into this one.
        configurationEntityRepository.clearSession();
        persistManagementEntity(managementEntity);
        numManagementEntitiesImported++;
        // The map entry is recorded only after persist, since the node id is read from the entity
        // once it has been stored; a null map here throws, so setUuidToNodeIdMap must be called
        // before importing.
        uuidToNodeIdMap.put(managementEntity.getUuid(), managementEntity.getNodeId());
        // A commit may happen here, but the method still returns true whether or not it did.
        checkCountAndCommit();
        return true;
    }

    /**
     * Persist a ManagementEntity to Neo4j DB through the IdEntityService.
     *
     * @param managementEntity - ManagementEntity object
     * @param <T> the type bound
     * @throws NGFWApplicationException - exception if neo4j persistence fails.
     */
    private <T extends ManagementEntity> void persistManagementEntity(T managementEntity)
            throws NGFWApplicationException {
        // The cast uses the runtime class, so the repository lookup and the persist call both work
        // on the concrete subclass rather than on ManagementEntity.
        @SuppressWarnings("unchecked")
        Class<T> entityClass =  (Class<T>) managementEntity.getClass();
        
        ManagementEntityRepository repository = managementEntityFactory.getRepository(entityClass);
        NgfwCallable<T> repositoryCall  = () -> {
            return repository.persist(entityClass, managementEntity, repositoryParam);
        };

        // The repository call is passed in as a callable, so idEntityService decides when the
        // actual persist runs.
        idEntityService.persist(entityClass, managementEntity, repositoryParam, repositoryCall);
    }

    /**
     * Write a ConfigEntity to Neo4j DB.
     * Returns true if the transaction should be committed immediately.
     */
    public abstract boolean writeConfigEntity(ConfigEntity configEntity, ActionType actionType)
            throws NGFWApplicationException;

    /**
     * Resetting all three counters together keeps the uncommitted difference in
     * checkCountAndCommit from going negative.
     */
    protected void resetCounts() {
        numManagementEntitiesImported = 0;
        numConfigEntitiesImported = 0;
        numEntitiesCommittedInDb = 0;
    }

    /**
     * Commit transaction if the total count of uncommitted entities reached a predefined value.
     * Returns true if the transaction is committed by this method, return false otherwise.
     */
    protected boolean checkCountAndCommit() {
        // With no transaction handle, entities are never committed here and
        // numEntitiesCommittedInDb stays unchanged.
        if (neo4jTransactionHandle == null) {
            return false;
        }

        boolean result = false;
        // Both counters feed one total, so management and config entities share a single commit
        // threshold. For example, with a threshold of 1000, 600 management plus 400 config
        // entities since the last commit triggers a commit.
        int totalImportedCount = numConfigEntitiesImported + numManagementEntitiesImported;
        int numUncommitted = totalImportedCount - numEntitiesCommittedInDb;
        if (numUncommitted >= maxUncommittedEntityCount) {
            LOGGER.info("Committing {} objects into Neo4j DB..., " +
                            "total number of entities committed so far: {}",
                    numUncommitted, numEntitiesCommittedInDb);
            neo4jTransactionHandle.commit();
            // Recording the total rather than adding the batch size keeps the uncommitted count at
            // zero right after a commit, even if the counts moved by more than one since the last
            // check.
            numEntitiesCommittedInDb = totalImportedCount;
            result = true;

            handleProgressMessage("Total number of entities committed: " + numEntitiesCommittedInDb);
        }

        return result;
    }
}
