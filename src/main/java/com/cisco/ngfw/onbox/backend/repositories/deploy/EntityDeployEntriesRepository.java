/*
 * Builds the deploy entries that pair each configuration entity's DEPLOYING node in Neo4j with its
 * DEPLOYED node, and marks the entries that are affected by the pending change.
 * getAllDeployEntries collects node-ID pairs by object state, walks incoming references from those
 * nodes to find affected sources, and then loads the entities in batches. Each loaded pair is
 * sanitized, wrapped in a ConfigEntityDeployEntry and added to a ConfigEntityDeployEntries that
 * gets a new SQLite file under the configured root directory. After the last batch, BVI membership
 * changes, device log settings and container membership mark more entries as affected. The node-ID
 * list for later fetching is handed to the fetcher while still empty and is filled during
 * batching.
 */
package com.cisco.ngfw.onbox.backend.repositories.deploy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntries;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityNeo4jFetcherImpl;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.TrafficUser;
import com.cisco.ngfw.onbox.models.TrafficUserGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.ngfw.utils.DbEntityNodeScanner;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.uuid.Generators;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Spring component: the injected repositories, template and tuning values serve every call, while
 * per-call data lives in local variables and in the returned DeployEntriesQueryResult.
 */
@Component
public class EntityDeployEntriesRepository {

    /**
     * Model types left out of deploy entries; their simple names become the skipLabels of the
     * state queries, and the set built below from them backs isSkippedForCaching.
     */
    private static final Class<? extends ConfigEntity>[] SKIP_MODEL_CLASSES = new Class[] {Application.class,
            ApplicationTag.class, ApplicationCategory.class,
            Country.class,
            Continent.class, TrafficUser.class,
            TrafficUserGroup.class ,
            IntrusionRule.class, SRUIntrusionPolicy.class,
            FlowBit.class};

    /**
     * The double-brace initializer fills an anonymous HashSet subclass once at class load, which
     * gives constant-time exact-class lookups in isSkippedForCaching.
     */
    private static final HashSet<Class> SKIP_MODEL_CLASS_SET = new HashSet<Class>() {
        {
            for (Class classToBeSkipped : SKIP_MODEL_CLASSES) {
                add(classToBeSkipped);
            }
        }
    };

    private static Logger LOGGER = LoggerFactory.getLogger(EntityDeployEntriesRepository.class);

    /**
     * String.format writes the ObjectState name into the query text, while the skip labels are
     * passed separately as the skipLabels parameter.
     */
    private static final String MATCH_OBJ_STATE_QUERY = "MATCH (n:ConfigEntity {objectState:'%s'})";

    /**
     * Compares each node's concreteType property with class simple names, so only exactly listed
     * names are excluded; a subclass with a different simple name still appears in the result.
     */
    private static final String EXCLUDE_LABELS_QUERY = " WHERE NOT n.concreteType IN {skipLabels}";

    /**
     * These aliases must match KEY_UUID and KEY_NODE_ID, which getAllDeployingAndDeployedNodeIds
     * reads from each returned row.
     */
    private static final String RETURN_UUID_ID_QUERY = " RETURN n.uuid AS uuid, ID(n) as node_id;";

    private static final String KEY_UUID = "uuid";

    private static final String KEY_NODE_ID = "node_id";

    /**
     * Aliases used by getDirectReferenceSources; the source node ID drives traversal and
     * de-duplication, and the source UUID is what gets marked as affected.
     */
    private static final String KEY_SRC_NODE_ID = "srcNodeId";

    private static final String KEY_SRC_UUID = "srcUuid";

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected DeploymentRepository deploymentRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    protected Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    protected LockManager lockManager;

    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Spring injects the property value over this initializer, so the literal default only holds
     * when the object is created without property injection.
     */
    @Value("${deploy.entries.sqlite.root.dir}")
    public String deployEntriesDbRootDir = "/ngfw/var/cisco/ngfwWebUi/entity_deploy_entries";

    /**
     * Passed unchanged as maxInMemCount to each ConfigEntityDeployEntries built by
     * getAllDeployEntries.
     */
    @Value("${deploy.entries.max.memory.count}")
    public int maxNumDeployEntriesMemory = 500;

    /**
     * Up to this many entries always save their entities to SQLite; after the cap, only affected
     * or container entries are saved, and the rest queue their node IDs for batch fetching.
     */
    @Value("${deploy.entries.max.fully.loaded.count}")
    public int maxNumFullyLoadedEntries = 1000;

    /**
     * Number of node-ID pairs per Neo4j load; each pair gives up to two IDs, so one query asks for
     * at most twice this many nodes.
     */
    @Value("${deploy.entries.batch.query.size}")
    public int batchQueryEntitiesSize = 100;

    /**
     * Batch and individual cache sizes handed to ConfigEntityNeo4jFetcherImpl by
     * getAllDeployEntries; the int-only factory overload passes -1 for both instead.
     */
    @Value("${deploy.entries.2nd.batch.cache.size}")
    public int secondBatchCacheSize = 100;

    @Value("${deploy.entries.2nd.individual.cache.size}")
    public int secondIndividualCacheSize = 30;

    /**
     * Used whenever a caller passes a null RepositoryParam: empty user name, one reference level,
     * not from a client request. One instance is shared by all calls.
     */
    private RepositoryParam defaultRepositoryParam =
            new RepositoryParam<>().userName("").numRefLevels(1).fromClientRequest(false);

    /**
     * Checks exact membership first, then assignability against every skipped class. For example,
     * a class extending TrafficUser is not in the set, but TrafficUser.isAssignableFrom returns
     * true, so it is skipped; an unrelated class is checked against all ten entries and yields
     * false.
     */
    public static boolean isSkippedForCaching(Class inputClassToCheck) {
        if (SKIP_MODEL_CLASS_SET.contains(inputClassToCheck)) {
            return true;
        }
        boolean skipClass = false;

        for (Class classShouldBeSkipped : SKIP_MODEL_CLASS_SET) {
            if (classShouldBeSkipped.isAssignableFrom(inputClassToCheck)) {
                skipClass = true;
                break;
            }
        }
        return skipClass;
    }

    /**
     * cleanDirectory removes the contents but keeps the directory itself; a missing directory is a
     * no-op, and an IOException is logged rather than rethrown.
     */
    public void purgeEntitiesSqliteRootDir() {
        File rootDir = new File(deployEntriesDbRootDir);
        if (rootDir.exists()) {
            LOGGER.info("Purging files under: {}", rootDir.getAbsolutePath());
            try {
                FileUtils.cleanDirectory(rootDir);
            } catch (IOException e) {
                LOGGER.error("Error purging directory " + rootDir.getAbsolutePath(), e);
            }
        }
    }

    /**
     * This method fetches UUIDs associated with two, pending DEPLOYING and previously DEPLOYED,
     * entries from Neo4j and constructs ConfigEntityDeployEntries, potentially backed by a SQLite
     * database.
     *
     * Callers of this method should assume that the internal Neo4j cache has been cleared by this
     * call, i.e., any ConfigEntity instances cached previously with the ngfw template will become
     * invalid and should be discarded.
     *
     * @param extraModelsToSkip list of model classes to be skipped, in addition to the ones
     *                              defined in the internal source variable
     *                              (@see EntityDeployEntriesRepository.SKIP_MODEL_CLASSES).
     * @param neo4jTransactionHandle can be null
     * @param repositoryParam can be null
     * @return a DeployEntriesQueryResult holding the ConfigEntityDeployEntries
     */
    public DeployEntriesQueryResult getAllDeployEntries(
            Collection<Class<? extends ConfigEntity>> extraModelsToSkip,
            Neo4jTransactionHandle neo4jTransactionHandle,
            RepositoryParam repositoryParam) {

        // A null parameter falls back to the default. Otherwise numRefLevels must be -1 or
        // positive: 3 and -1 pass, while 0 and -2 throw IllegalArgumentException before any query
        // runs.
        if (repositoryParam == null) {
            repositoryParam = defaultRepositoryParam;
        } else {
            if (repositoryParam.getNumRefLevels() != -1 && repositoryParam.getNumRefLevels() <= 0){
                throw new IllegalArgumentException(
                        "Invalid numRefLevels in repositoryParam: " + repositoryParam.getNumRefLevels());
            }
        }

        ConfigEntityDeployEntries configEntityDeployEntries = null;

        // Each element is a {deployingNodeId, deployedNodeId} pair for one UUID, and either side
        // may be null.
        List<Long[]> deployingAndDeployedNodeIds = getAllDeployingAndDeployedNodeIds(extraModelsToSkip);
        // When a handle is supplied, it is rolled back after each read phase; a null handle is
        // allowed and skips this step.
        if (neo4jTransactionHandle != null) {
            neo4jTransactionHandle.rollback();
        }

        // Affected UUIDs are computed before any entity is loaded, so each entry can be flagged as
        // soon as it is built in batchQueryConfigEntities.
        Set<String> affectedSourceUuids = findAffectedSourceEntityUuids(deployingAndDeployedNodeIds);
        if (neo4jTransactionHandle != null) {
            neo4jTransactionHandle.rollback();
        }

        // This list starts empty and goes to the fetcher now; batchQueryConfigEntities later
        // appends node IDs of entries not saved to SQLite into this same list object.
        List<Long> allNodeIdsForBatchFetch = new ArrayList<>();

        LOGGER.info("Creating ConfigEntityDeployEntries, maxNumDeployEntriesMemory={}, " +
                "maxNumFullyLoadedEntries={}, secondBatchCacheSize={}, secondIndividualCacheSize={}",
                maxNumDeployEntriesMemory, maxNumFullyLoadedEntries,
                secondBatchCacheSize, secondIndividualCacheSize);

        // Uses the configured cache sizes, unlike the int-only overload, which passes a null list
        // and -1 sizes.
        configEntityDeployEntries = newConfigEntityDeployEntries(allNodeIdsForBatchFetch,
                secondBatchCacheSize, secondIndividualCacheSize, maxNumDeployEntriesMemory, repositoryParam);

        // The result object is created before batching because batchQueryConfigEntities both adds
        // entries to it and sets interfaceUuidsWithBviMembershipChange on it.
        DeployEntriesQueryResult queryResult = new DeployEntriesQueryResult();
        queryResult.configEntityDeployEntries = configEntityDeployEntries;

        // Query the entities in batches of batchQueryEntitiesSize pairs.
        batchQueryConfigEntities(deployingAndDeployedNodeIds, allNodeIdsForBatchFetch,
                batchQueryEntitiesSize, queryResult, neo4jTransactionHandle, repositoryParam,
                affectedSourceUuids);

        // clear the Neo4j template.
        ngfwTemplate.clear();

        // The template is cleared only after all batches, so entities cached during loading are
        // dropped; per the method contract, callers must discard instances they cached earlier.
        return queryResult;
    }

    /**
     * This method takes input list of deploying or deployed entry entries, look for all sources
     * that have references to the targets, and returns the affected entity UUIDs.
     */
    protected Set<String> findAffectedSourceEntityUuids(List<Long[]> deployingAndDeployedNodeIds) {
        LOGGER.info("findAffectedSourceEntityUuids() - Starts");

        Set<Long> allDeployingNodeIds = new HashSet<>();
        // Only pairs with a deploying node contribute, and then both of their IDs are added. For
        // example, [10,20] adds 10 and 20, while a deployed-only pair [null,21] adds nothing.
        for (Long[] deployingDeployedNodeId : deployingAndDeployedNodeIds) {
            if (deployingDeployedNodeId[0] != null) {
                allDeployingNodeIds.add(deployingDeployedNodeId[0]);
                if (deployingDeployedNodeId[1] != null) {
                    allDeployingNodeIds.add(deployingDeployedNodeId[1]);
                }
            }
        }
        Set<String> allAffectedUuids = new HashSet<>();
        if (allDeployingNodeIds.size() > 0) {
            // The reference walk is transitive, so indirect referrers of any collected node are
            // included; rows without a source uuid are ignored.
            Collection<Map<String, Object>> dirtyMaps = getAllReferenceSourceNodeIds(allDeployingNodeIds);
            for (Map<String, Object> map : dirtyMaps) {
                Object uuid = map.get(KEY_SRC_UUID);
                if (uuid != null) {
                    allAffectedUuids.add(uuid.toString());
                }
            }
        }

        LOGGER.info("findAffectedSourceEntityUuids() - Ends. Size of allAffectedUuids is {}",
                allAffectedUuids.size());

        return allAffectedUuids;
    }

    /**
     * This method deletes all files under the root directory
     */
    public void clearDeployEntriesDir() {
        // Same effect as purgeEntitiesSqliteRootDir without the info log: contents are removed,
        // the directory stays, and errors are only logged.
        File dirFile = new File(deployEntriesDbRootDir);
        if (dirFile.exists()) {
            try {
                FileUtils.cleanDirectory(dirFile);
            } catch (IOException e) {
                LOGGER.error("Error clearing directory " + dirFile.getAbsolutePath(), e);
            }
        }
    }

    public File newEntriesSqliteFile() {
        // create unique file name
        UUID uuid = Generators.timeBasedGenerator().generate();
        // A time-based UUID gives each call a distinct file name; this only builds a path, and
        // nothing is created on disk here.
        File sqliteFile = new File(deployEntriesDbRootDir, uuid.toString() + ".db");
        return sqliteFile;
    }

    public ConfigEntityDeployEntries newConfigEntityDeployEntries(int maxInMemCount) {
        // Builds entries with no batch-fetch list and -1 cache sizes, using the shared default
        // repository parameters.
        return newConfigEntityDeployEntries(null, -1, -1, maxInMemCount, defaultRepositoryParam);
    }

    public ConfigEntityDeployEntries newConfigEntityDeployEntries(List<Long> allNodeIdsForBatchFetch,
            int batchCacheSize, int individualCacheSize,
            int maxInMemCount, RepositoryParam repositoryParam) {
        if (repositoryParam == null) {
            repositoryParam = defaultRepositoryParam;
        }

        // Each ConfigEntityDeployEntries gets its own new file path under deployEntriesDbRootDir.
        File dbFile = newEntriesSqliteFile();
        ConfigEntityNeo4jFetcherImpl configEntityneo4jFetcher = new ConfigEntityNeo4jFetcherImpl(
                allNodeIdsForBatchFetch, batchCacheSize, individualCacheSize,
                configurationEntityRepository, repositoryParam);

        // The fetcher built above is handed to the entries, which is how batchQueryConfigEntities
        // later reaches it through getConfigEntityNeo4jFetcher.
        ConfigEntityDeployEntries configEntityDeployEntries = new ConfigEntityDeployEntries(
                dbFile, true, maxInMemCount,
                idEntityClassNameUtil, configEntityneo4jFetcher);

        return configEntityDeployEntries;
    }

    protected void batchQueryConfigEntities(List<Long[]> deployingAndDeployedNodeIds,
            List<Long> allNodeIdsForBatchFetch,
            int batchQuerySize,
            DeployEntriesQueryResult queryResult,
            Neo4jTransactionHandle neo4jTransactionHandle,
            RepositoryParam repositoryParam,
            Set<String> affectedSourceUuids) {
        LOGGER.info("batchQueryConfigEntities() - Starts");

        List<ConfigEntityDeployEntry> deployingBviEntries = new ArrayList<>();
        boolean deviceLogSettingsAffected = false;
        String accessPolicyUuid = null;

        Map<String, String> containedToContainerUuidMap = new HashMap<>();
        List<String> containerUuids = new ArrayList<>();

        int fullyLoadedCount = 0;

        // startIdx advances at the end of the body. With 250 pairs and a size of 100, the windows
        // are [0,100), [100,200) and [200,250), the last one clipped by the check below.
        for (int startIdx = 0; startIdx < deployingAndDeployedNodeIds.size();) {
            int endIdx = startIdx + batchQuerySize;
            if (endIdx > deployingAndDeployedNodeIds.size()) {
                endIdx = deployingAndDeployedNodeIds.size();
            }

            // each element can have upto 2 Neo4j database node Ids.
            List<Long> thisNodeIds = new ArrayList<>((endIdx - startIdx) * 2);
            for (int i = startIdx; i < endIdx; ++i) {
                Long[] nodeIds = deployingAndDeployedNodeIds.get(i);
                if (nodeIds[0] != null) {
                    thisNodeIds.add(nodeIds[0]);
                }
                if (nodeIds[1] != null) {
                    thisNodeIds.add(nodeIds[1]);
                }
            }

            // One query per window loads the DEPLOYING and DEPLOYED entities with the reference
            // depth set by repositoryParam.
            List<ConfigEntity> entities =
                    configurationEntityRepository.getObjsAndRefsByIds(
                            ConfigEntity.class, thisNodeIds, repositoryParam);

            /**
             * from here on, we collect UUIDs in order. First add the UUID before further processing
             * the associated ConfigEntity instances
             */
            Map<String, ConfigEntity[]> uuidToEntitiesMap =
                    new LinkedHashMap<String, ConfigEntity[]>(entities.size());
            for (ConfigEntity entity : entities) {

                // Entities are sanitized before grouping, so every stored entry holds the scanned
                // copies and not the instances cached by the template.
                entity = sanitizeDbEntity(entity);

                // Entities are grouped by UUID so the two states of one object land in the same
                // two-slot array.
                ConfigEntity[] pair = uuidToEntitiesMap.get(entity.getUuid());
                if (pair == null) {
                    pair = new ConfigEntity[2];
                    uuidToEntitiesMap.put(entity.getUuid(), pair);
                }

                // DEPLOYING goes to slot 0 and any other state to slot 1; only deploying entities
                // are checked for a cache refresh.
                if (entity.getObjectState() == ObjectState.DEPLOYING) {
                    pair[0] = entity;
                    checkForCacheRefresh(entity);
                } else {
                    pair[1] = entity;
                }
            }

            // LinkedHashMap keeps the order in which entities came back, so entries are added in
            // that order.
            for (ConfigEntity[] pair : uuidToEntitiesMap.values()) {
                ConfigEntityDeployEntry entry = ConfigEntityDeployEntry.newEntry(pair[0], pair[1],
                        queryResult.configEntityDeployEntries.getConfigEntityNeo4jFetcher());

                if (affectedSourceUuids.contains(entry.getUuid())) {
                    entry.setAffected(true);
                }

                // Starts with the affected flag, then the cap can force it to true. With the
                // default cap of 1000, the first 1000 entries are all saved; after that, only
                // containers and affected entries are saved.
                entry.setSaveEntitiesToSqlite(entry.isAffected());

                if (fullyLoadedCount < maxNumFullyLoadedEntries) {
                    entry.setSaveEntitiesToSqlite(true);
                } else {
                    if (ContainerObject.class.isAssignableFrom(entry.getModelClass())) {
                        entry.setSaveEntitiesToSqlite(true);
                    }
                }

                // Every saved entry counts toward the cap. An unsaved entry instead queues its
                // non-null node IDs for later fetching through the shared list.
                if (entry.isSaveEntitiesToSqlite()) {
                    ++fullyLoadedCount;
                } else {
                    if (entry.getDeployingNodeId() != null) {
                        allNodeIdsForBatchFetch.add(entry.getDeployingNodeId());
                    }
                    if (entry.getDeployedNodeId() != null) {
                        allNodeIdsForBatchFetch.add(entry.getDeployedNodeId());
                    }
                }

                // This is an else-if chain, so a deploying BVI entry is only collected for the BVI
                // pass; the device-log and access-policy checks apply to other entries.
                if ((entry.getDeployingEntity() != null)
                        && entry.getDeployingEntity() instanceof BridgeGroupInterface) {
                    deployingBviEntries.add(entry);
                } else if (DeviceLogSettings.class.equals(entry.getModelClass()) && entry.isAffected()) {
                    deviceLogSettingsAffected = true;
                } else if (AccessPolicy.class.equals(entry.getModelClass())) {
                    // If more than one AccessPolicy entry exists, the last one seen wins.
                    accessPolicyUuid = entry.getUuid();
                }

                // The entry is added before the container bookkeeping below reads its deploying or
                // deployed entity.
                queryResult.configEntityDeployEntries.add(entry);

                /**
                 * update container children membership maps
                 */

                ConfigEntity deployingOrDeployed = entry.getDeployingOrDeployedEntity();

                // Each container UUID is recorded so updateAffectedContainerEntries can run after
                // the last batch.
                if (ContainerObject.class.isAssignableFrom(entry.getModelClass())) {
                    containerUuids.add(deployingOrDeployed.getUuid());

                    if (entry.getDeployingEntity() != null) {
                        ContainerObject deployingContainer = (ContainerObject) entry.getDeployingEntity();

                        // Head and tail UUIDs from both versions map to the container's UUID; a
                        // later put for the same contained UUID replaces the earlier mapping.
                        if (deployingContainer.getContainedHeadUuid() != null) {
                            containedToContainerUuidMap.put(deployingContainer.getContainedHeadUuid(),
                                    deployingOrDeployed.getUuid());
                        }
                        if (deployingContainer.getContainedTailUuid() != null) {
                            containedToContainerUuidMap.put(deployingContainer.getContainedTailUuid(),
                                    deployingOrDeployed.getUuid());
                        }
                    }

                    if (entry.getDeployedEntity() != null) {
                        ContainerObject deployedContainer = (ContainerObject) entry.getDeployedEntity();

                        if (deployedContainer.getContainedHeadUuid() != null) {
                            containedToContainerUuidMap.put(deployedContainer.getContainedHeadUuid(),
                                    deployingOrDeployed.getUuid());
                        }
                        if (deployedContainer.getContainedTailUuid() != null) {
                            containedToContainerUuidMap.put(deployedContainer.getContainedTailUuid(),
                                    deployingOrDeployed.getUuid());
                        }
                    }
                }
            }

            // Advances to the next window; the loop ends once endIdx reaches the list size.
            startIdx = endIdx;

            // The handle is rolled back after every batch, in addition to the two earlier
            // rollbacks in getAllDeployEntries.
            if (neo4jTransactionHandle != null) {
                neo4jTransactionHandle.rollback();
            }
        }

        // The BVI pass runs only after all batches, because it marks entries that may have been
        // added in any batch.
        if (deployingBviEntries.size() > 0) {
            updateAffectedEntriesWithBviInterfaceChanges(queryResult, deployingBviEntries,
                    neo4jTransactionHandle, repositoryParam);
        }

        // A change to device log settings also marks the AccessPolicy entry found during batching
        // as affected.
        if (deviceLogSettingsAffected) {
            Set<String> accessPolicyUuidSet = new HashSet<>(1);
            accessPolicyUuidSet.add(accessPolicyUuid);
            queryResult.configEntityDeployEntries.markEntriesAsAffected(accessPolicyUuidSet);
        }

        LOGGER.info("Size of ConfigEntityDeployEntries is {}, fullyLoadedCount={}, " +
                "size of allNodeIdsForBatchFetch={}",
                queryResult.configEntityDeployEntries.size(),
                fullyLoadedCount,
                allNodeIdsForBatchFetch.size());

        // Runs after the loop so the map covers contained objects and containers from all batches.
        queryResult.configEntityDeployEntries.updateContainerUuidField(containedToContainerUuidMap);

        queryResult.configEntityDeployEntries.updateAffectedContainerEntries(containerUuids);
    }

    /**
     * Only ExternalData entities matter here. The flag is written once, and the update is skipped
     * when the flag is already set or no DeploymentInfo exists.
     */
    private void checkForCacheRefresh(ConfigEntity entity) {
        if (entity instanceof ExternalData) {
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            if (deploymentInfo != null && !deploymentInfo.getRequiresCacheRefresh()) {
                deploymentInfo.setRequiresCacheRefresh(true);
                deploymentRepository.updateDeploymentInfo(deploymentInfo);
            }
        }
    }

    /**
     * Scans a deep copy through nodeVisitor; reflection failures are rethrown unchecked as
     * IllegalStateException.
     */
    protected ConfigEntity sanitizeDbEntity(ConfigEntity configEntityFromDb) {
        try {
            return entityNodeScanner.scanIdEntity(configEntityFromDb, nodeVisitor);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void updateAffectedEntriesWithBviInterfaceChanges(
            DeployEntriesQueryResult queryResult,
            List<ConfigEntityDeployEntry> deployingBviEntries,
            Neo4jTransactionHandle neo4jTransactionHandle,
            RepositoryParam repositoryParam) {
        /**
         * Find interfaces that are added to or removed from BVIs. These interfaces, and all
         * entities referencing them, are marked as 'affected'.
         */
        Map<String, Long> intfUuidToNodeIdsMap =
                findInterfaceNodeIdsWithBviMembershipChange(deployingBviEntries);
        // Set even when empty, so the result carries a non-null set whenever a deploying BVI entry
        // exists; otherwise the field stays null.
        queryResult.interfaceUuidsWithBviMembershipChange =
                new HashSet<String>(intfUuidToNodeIdsMap.keySet());

        // With no membership change there is nothing to walk, so the entries stay as they were.
        if (intfUuidToNodeIdsMap.isEmpty()) {
            // no BVI member changes
            return;
        }

        Collection<Map<String, Object>> affectedMaps =
                getAllReferenceSourceNodeIds(intfUuidToNodeIdsMap.values());

        LOGGER.info("Number of ref-source UUIDs referencing Interfaces that changed their BVI " +
                "membership: {}", affectedMaps.size());

        // Sized for the referrers plus the interfaces themselves, since both are marked.
        Set<String> affectedUuids = new HashSet<>(affectedMaps.size()
                + intfUuidToNodeIdsMap.size());
        for (Map<String, Object> affectedMap : affectedMaps) {
            Object uuid = affectedMap.get(KEY_SRC_UUID);
            if (uuid != null) {
                affectedUuids.add(uuid.toString());
            }
        }
        // The changed interfaces are marked too, not just the entities referencing them.
        affectedUuids.addAll(intfUuidToNodeIdsMap.keySet());

        queryResult.configEntityDeployEntries.markEntriesAsAffected(affectedUuids);
    }

    /**
     * This method finds all Interface nodes whose BVI affiliation has changed. Interfaces present
     * in both the deploying and the deployed BVI are NOT included in the returned map.
     *
     * @return a Map containing newly added or removed Interface UUIDs, and their database node Ids
     */
    private Map<String, Long> findInterfaceNodeIdsWithBviMembershipChange(
            List<ConfigEntityDeployEntry> deployingBviEntries) {
        LOGGER.info("findInterfaceNodeIdsWithBviMembershipChange() - Starts");

        Map<String, Long> returnMap = new HashMap<>();

        for (ConfigEntityDeployEntry entry : deployingBviEntries) {
            Map<String, Long> changeOnThisBvi = new HashMap<>();

            BridgeGroupInterface deployingBvi = (BridgeGroupInterface) entry.getDeployingEntity();
            BridgeGroupInterface deployedBvi = (BridgeGroupInterface) entry.getDeployedEntity();

            // For a delete, the deploying interface list is ignored, so every interface on the
            // deployed BVI counts as changed.
            boolean isNotDeleteAction = entry.getAction() != ActionType.DEL;

            // The deploying BVI is never null here, because entries are only collected when their
            // deploying entity is a BridgeGroupInterface.
            if (isNotDeleteAction && (deployingBvi.getSelectedInterfaces() != null)) {
                for (InterfaceBase intf : deployingBvi.getSelectedInterfaces()) {
                    changeOnThisBvi.put(intf.getUuid(), intf.getNodeId());
                }
            }

            /**
             * all Interfaces that current existing, but not in the deploying list, have had
             * their BVI membership changed.
             */
            if (deployedBvi != null && deployedBvi.getSelectedInterfaces() != null) {
                for (InterfaceBase intf : deployedBvi.getSelectedInterfaces()) {
                    Long nodeId = intf.getNodeId();
                    String uuid = intf.getUuid();

                    // The result is a symmetric difference. For deploying {i1,i2} and deployed
                    // {i2,i3}, i2 is removed and the result is {i1,i3}.
                    if (changeOnThisBvi.containsKey(uuid)) {
                        /**
                         * interfaces in deployed, but also in deploying, have not changed their
                         * BVI membership status.
                         */
                        changeOnThisBvi.remove(uuid);
                        continue;
                    }

                    changeOnThisBvi.put(uuid, nodeId);
                }
            }

            // Changes from all BVIs are merged by UUID, so an interface that moves between two
            // BVIs appears once.
            returnMap.putAll(changeOnThisBvi);
        }

        LOGGER.info("Number of Interface objects whose BVI membership has changed: {}",
                returnMap.size());

        return returnMap;
    }

    /**
     * This method fetches all pairs of deploying and deployed nodeIds. The first element in
     * each Long[] is Neo4j ID of a DEPLOYING entry.
     */
    protected List<Long[]> getAllDeployingAndDeployedNodeIds(
            Collection<Class<? extends ConfigEntity>> extraModelsToSkip) {
        LOGGER.info("getAllDeployingAndDeployedNodeIds() - Starts");

        // The built-in skip list is used as is unless extra classes are given, in which case both
        // are joined into a new array.
        Class[] classesToSkipQuery = SKIP_MODEL_CLASSES;
        if (null != extraModelsToSkip && extraModelsToSkip.size() > 0) {
            classesToSkipQuery = (Class[]) ArrayUtils.addAll(SKIP_MODEL_CLASSES,
                    extraModelsToSkip.toArray(new Class[extraModelsToSkip.size()]));
        }

        Collection<Map<String, Object>> idsDeploying = getUuidsAndNodeIdsByObjectState(
                ObjectState.DEPLOYING, classesToSkipQuery);
        LOGGER.info("Number of DEPLOYING ConfigEntities is {}", idsDeploying.size());

        // LinkedHashMap keeps DEPLOYING order first and appends DEPLOYED-only UUIDs. For example,
        // deploying A(10) and B(11) with deployed B(20) and C(21) gives [10,null], [11,20] and
        // [null,21].
        Map<String, Long[]> uuidToNodeIds = new LinkedHashMap<String, Long[]>();
        for (Map<String, Object> map : idsDeploying) {
            uuidToNodeIds.put((String) map.get(KEY_UUID), new Long[] {(Long) map.get(KEY_NODE_ID),
                    null});
        }

        Collection<Map<String, Object>> idsDeployed = getUuidsAndNodeIdsByObjectState(
                ObjectState.DEPLOYED, classesToSkipQuery);
        LOGGER.info("Number of DEPLOYED ConfigEntities is {}", idsDeployed.size());

        for (Map<String, Object> map : idsDeployed) {
            String uuid = (String) map.get(KEY_UUID);
            Long nodeId = (Long) map.get(KEY_NODE_ID);

            // A deployed node whose UUID is already present fills slot 1 of the existing pair
            // instead of adding a new one.
            if (uuidToNodeIds.containsKey(uuid)) {
                uuidToNodeIds.get(uuid)[1] = nodeId;
            } else {
                uuidToNodeIds.put(uuid, new Long[] {null, nodeId});
            }
        }
        LOGGER.info(
                "getAllDeployingAndDeployedNodeIds() - Ends. Total number of nodeId-pairs is {}",
                uuidToNodeIds.size());

        // Only the pairs are returned; the UUID keys are dropped, and callers recover them from
        // the loaded entities.
        return new ArrayList<Long[]>(uuidToNodeIds.values());
    }

    protected Collection<Map<String, Object>> getUuidsAndNodeIdsByObjectState(
            ObjectState objectState, Class<? extends ConfigEntity>[] skipEntitiesList) {
        // The object state is written into the query text, while the skip list is sent as a
        // parameter.
        String neo4jQuery = String.format(MATCH_OBJ_STATE_QUERY, objectState.toString());

        Map<String, Object> parameterMap = new HashMap<>(1);
        List<String> skipLabels = null;
        // A null skip list adds no WHERE clause, so every node in that state is returned.
        if (null != skipEntitiesList) {
            skipLabels = new ArrayList<>(skipEntitiesList.length);
            for (int i = 0; i < skipEntitiesList.length; ++i) {
                skipLabels.add(skipEntitiesList[i].getSimpleName());
            }
            neo4jQuery = neo4jQuery + EXCLUDE_LABELS_QUERY;
            parameterMap.put("skipLabels", skipLabels);
        }

        neo4jQuery = neo4jQuery + RETURN_UUID_ID_QUERY;

        LOGGER.debug("Cypher query: {}", neo4jQuery);

        // Results are copied into a list so the caller can take its size and iterate over it more
        // than once.
        Result result = ngfwTemplate.query(neo4jQuery, parameterMap);
        return Lists.newArrayList(result);
    }

    /**
     * This method fetches all entity nodes that reference, directly or indirectly, the input
     * nodes.
     *
     * Returned maps have keys defined by KEY_SRC_UUID, KEY_SRC_NODE_ID
     */
    protected Collection<Map<String, Object>> getAllReferenceSourceNodeIds(
            Collection<Long> targetNodeIds) {
        // Null or empty input returns an empty list without querying Neo4j.
        if ((null == targetNodeIds) || targetNodeIds.isEmpty()) {
            LOGGER.info("getAllReferenceSourceNodeIds - input targetNodeids is empty");
            return new ArrayList<>(0);
        }
        LOGGER.info("getAllReferenceSourceNodeIds - Starts. Size of targetNodeIds is {}",
                targetNodeIds.size());

        Map<Long, Map<String, Object>> nodeIdToResultMap = new LinkedHashMap<>();

        // The first round queries the direct referrers of the input nodes; each later round
        // queries only referrers not yet queried.
        Collection<Map<String, Object>> thisColl = getDirectReferenceSources(targetNodeIds);

        // node IDs already queried, so that each node is traversed only once
        Set<Long> allTargetsQueried = new HashSet<>(targetNodeIds);

        // The walk stops once a round returns no rows, which happens at the latest when every
        // newly found node has already been queried, because an empty target set returns an empty
        // list.
        while (thisColl.size() > 0) {
            Set<Long> thisTargetNodeIds = new HashSet<>(thisColl.size());
            for (Map<String, Object> map : thisColl) {
                Long thisNodeId = (Long) map.get(KEY_SRC_NODE_ID);
                // Nodes already queried, including the original targets, are not queried again,
                // which also stops cycles. A target node that refers to another target can still
                // appear in the result.
                if (!allTargetsQueried.contains(thisNodeId)) {
                    // will NOT make further graph traversal from this nodeId if it has ever been
                    // queried.
                    thisTargetNodeIds.add(thisNodeId);
                }

                // The first row seen for a source node is kept, so a node reached through several
                // paths appears once.
                if (!nodeIdToResultMap.containsKey(thisNodeId)) {
                    nodeIdToResultMap.put(thisNodeId, map);
                }
            }

            // For example, with target 5, node 7 referencing 5 and node 9 referencing 7, round one
            // finds 7, round two finds 9, and the walk ends after querying 9.
            thisColl = getDirectReferenceSources(thisTargetNodeIds);
            allTargetsQueried.addAll(thisTargetNodeIds);
        }

        LOGGER.info("getAllReferenceSourceNodeIds - Ends. Size of returned list is {}",
                nodeIdToResultMap.size());

        // Results come back in discovery order, since the map is a LinkedHashMap.
        return new ArrayList<>(nodeIdToResultMap.values());
    }

    /**
     * This method fetches all direct references to entities specified by the input node Ids,
     * ignoring NEXT relationships.
     *
     * Returned maps have keys defined by KEY_SRC_UUID, KEY_SRC_NODE_ID
     */
    private Collection<Map<String, Object>> getDirectReferenceSources(Collection<Long> targetNodeIds) {
        // Returns early so the query is never run with an empty ID list.
        if (targetNodeIds.isEmpty()) {
            LOGGER.info("getDirectReferenceSources - Starts. Input targetNodeIds is empty");
            return new ArrayList<>(0);
        }
        LOGGER.info("getDirectReferenceSources - Starts. Size of targetNodeIds is {}",
                targetNodeIds.size());

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("objids", targetNodeIds);

        // Follows any relationship type except NEXT, with the direction from the referencing node
        // to the target; a source linked to several targets yields several rows.
        String query = "MATCH (s)-[r]->(t) " +
                "WHERE (ID(t) IN {objids} AND TYPE(r) <> 'NEXT') "
                + "RETURN ID(s) AS " + KEY_SRC_NODE_ID + ", s.uuid AS " + KEY_SRC_UUID + ";";
        List<Map<String, Object>> list = Lists.newArrayList(ngfwTemplate.query(query, parameterMap));
        LOGGER.info("getDirectReferenceSources - Ends. Size of returned list is {}", list.size());

        return list;
    }

    /**
     * Holds the output of getAllDeployEntries; interfaceUuidsWithBviMembershipChange is null
     * unless at least one deploying BVI entry was found.
     */
    public static class DeployEntriesQueryResult {
        /**
         * Deploy entries built from the query.
         */
        public ConfigEntityDeployEntries configEntityDeployEntries;

        /**
         * UUIDs of interfaces whose BVI affiliation has changed.
         */
        public Set<String> interfaceUuidsWithBviMembershipChange;
    }

    /**
     * Scanner used to sanitize entities fetched from Neo4j.
     */
    private DbEntityNodeScanner entityNodeScanner = new DbEntityNodeScanner();

    /**
     * Replaces IdEntity references held by relationship entities with new instances carrying only
     * the node ID and UUID, and clears the start node of custom relations.
     */
    private DbEntityNodeScanner.DbNodeVisitor nodeVisitor = new DbEntityNodeScanner.DbNodeVisitor() {

        /**
         * Returns true so that the scan produces a deep copy of the database instance.
         */
        @Override
        public boolean isDeepClone() {
            return true;
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitIdEntityNode(@SuppressWarnings("rawtypes") IdEntity idEntity,
                Object directParent, Field fieldOnParent, boolean fieldIsCollection) {

            // only references held by relationship entities are replaced
            if (!directParent.getClass().isAnnotationPresent(RelationshipEntity.class)) {
                // IdEntity values that are not held by a relationship entity are left in place.
                return new DbEntityNodeScanner.VisitNodeResult(false);
            }

            @SuppressWarnings("unchecked")
            IdEntity returnValue = null;
            try {
                // Requires an accessible no-argument constructor on the entity class; otherwise
                // the failure surfaces as IllegalStateException.
                returnValue = (IdEntity) (idEntity.getClass().newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }

            // The replacement keeps only identity, so the reference still identifies the node
            // without carrying its loaded fields.
            returnValue.setNodeId(idEntity.getNodeId());
            returnValue.setUuid(idEntity.getUuid());

            return new DbEntityNodeScanner.VisitNodeResult(false, returnValue);
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitNestedEntityNode(@SuppressWarnings("rawtypes") NestedEntity nestedEntity,
                Object directParent, Field fieldOnParent, boolean fieldIsCollection) {
            // Nested entities are not replaced; the visitor returns the same flag it uses for
            // custom relations.
            return new DbEntityNodeScanner.VisitNodeResult(true);
        }

        @Override
        public DbEntityNodeScanner.VisitNodeResult visitCustomRelationNode(Object customRelation, Field graphIdField,
                Field startNodeField, Field endNodesField, Object directParent, Field fieldOnParent,
                boolean fieldIsCollection) {
            // drop the start node reference of the custom relation
            startNodeField.setAccessible(true);
            try {
                // Clearing the start node removes that relation's reference back to its start
                // entity in the scanned copy; setAccessible above allows the write to a non-public
                // field.
                startNodeField.set(customRelation, null);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return new DbEntityNodeScanner.VisitNodeResult(true);
        }
    };

}
