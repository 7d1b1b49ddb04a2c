/*
 * Writes an HA Sqlite export into the Neo4j configuration graph as a delta and pushes each written
 * change to the appliance through the object syncers or the platform syncer.
 * validateDbBeforeImport sets the shared repositoryParam and refuses the import while DEPLOYING or
 * COMMITTED config entities exist. beforeImportEntities then caches the uuid and version of every
 * transferable management entity already stored. Each writeManagementEntity call removes its uuid
 * from that cache, so afterEntitiesImported deletes the entries still left, which are stored
 * management entities that no input record matched. On failure, afterEntitiesImportFailed discards
 * pending changes and runs the matching syncer calls instead.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ha.AuditEntityChangeHAImportCache;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jDeltaImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.diff.HAPendingChangesAnalyzer;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Scope;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * Prototype scope gives each lookup a fresh instance, so the management entity cache and the
 * import counters belong to one import run only.
 */
@Component
@Scope(value = "prototype")
public class HaNeo4jDeltaImportWriter extends Neo4jDeltaImportWriterBase {
    /**
     * Maps uuid to version for management entities stored before the import. Entries are removed
     * as input records match them, and afterEntitiesImported deletes every entry still present.
     */
    private HashMap<String, String> managementEntityChangeList;

    // Classes which are purely System maintained internal objects which should never be rolled back
    protected static final Set<Class> IGNORED_CLASSES_FOR_DISCARD = Sets.newHashSet(
            NotDeployable.class,
            HAConfiguration.class,
            NonUserData.class,
            ExternalData.class
    );

    // Classes explicitly included when discarding pending changes
    protected static final Set<Class> EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD = Sets.newHashSet(
            DeviceDNSSettings.class
    );

    /*
     * Non-management entity classes synced to the appliance whose pending changes
     * need rollback via sync operations after a failed import.
     */
    private static final Set<Class> SYNC_CLASSES_FOR_DISCARD = new HashSet<>();

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    HaNeo4jImportUtils haNeo4jImportUtils;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    ManagementEntityFactory managementEntityFactory;

    @Autowired
    JobExecutionRepository jobExecutionRepository;

    @Autowired
    SyncerFactory syncerFactory;

    @Autowired
    PlatformSyncer platformSyncer;

    @Autowired
    private HAPendingChangesAnalyzer pendingChangesAnalyser;

    @Autowired
    DeploymentRepository deploymentRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(HaNeo4jDeltaImportWriter.class);

    /**
     * The first %s takes the node label and the second a WHERE clause. The uuid and version come
     * back under the keys "n" and "m", which beforeImportEntities reads. With the ManagementEntity
     * label this becomes "MATCH (n:ManagementEntity) <where> WITH n RETURN n.uuid AS n, n.version
     * as m".
     */
    private static String HA_TRANSFERRABLE_MGMT_ENTITIES_QUERY =
            "MATCH (n:%s) %s WITH n RETURN n.uuid AS n, n.version as m";

    static {
        /*
         * Collect the model classes synced via SyncToPerl or SaveAndApply, excluding management entities.
         */
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(
                true,
                new StandardServletEnvironment()
        );
        // A scanned class is kept if it is assignable to either SyncToPerl or SaveAndApply.
        provider.addIncludeFilter(new AssignableTypeFilter(SyncToPerl.class));
        provider.addIncludeFilter(new AssignableTypeFilter(SaveAndApply.class));
        // Management entities are excluded here because their rollback is not driven through this
        // set.
        provider.addExcludeFilter(new AssignableTypeFilter(ManagementEntity.class));

        // Only classes under the models package are scanned, once, when the class is initialised.
        for (BeanDefinition beanDefinition : provider.findCandidateComponents("com.cisco.ngfw.onbox.models")) {
            try {
                // A class that cannot be loaded is left out of the set rather than failing static
                // initialisation.
                SYNC_CLASSES_FOR_DISCARD.add(Class.forName(beanDefinition.getBeanClassName()));
            } catch (ClassNotFoundException e) {
                // Do nothing
            }
        }
    }

    /**
     * Starts with an empty map, so afterEntitiesImported deletes nothing if beforeImportEntities
     * never ran.
     */
    public HaNeo4jDeltaImportWriter() {
        managementEntityChangeList = new HashMap<String, String>();
    }

    /**
     * Do not allow import of records when transactions are active on Neo4J.
     * @param exportMetaInfo Metadata of the Sqlite export.
     * @param importerParam Repository param passed from among the import chain.
     * @throws NGFWApplicationException
     */
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo,
                                       RepositoryParam importerParam) throws NGFWApplicationException {
        // Later persist and delete calls in this class read repositoryParam, so this call must
        // come before any write.
        repositoryParam = importerParam;
        // Check for transactions actively being written or awaiting deployment.
        long deployingCount = configurationEntityRepository.getCountByState(
                ConfigEntity.class, ObjectState.DEPLOYING, repositoryParam);
        // Any entity still DEPLOYING blocks the import. A count of 1 already throws
        // EXPORT.importFail.
        if (deployingCount > 0) {
            LOGGER.error("Cannot do delta-import with number of DEPLOYING ConfigEntity = {}", deployingCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[]{}));
        }

        long committedCount = configurationEntityRepository.getCountByState(
                ConfigEntity.class, ObjectState.COMMITTED, repositoryParam);
        // Committed but not yet deployed entities block the import in the same way, with the same
        // error key.
        if (committedCount > 0) {
            LOGGER.error("Cannot do delta-import with number of COMMITTED ConfigEntity = {}", committedCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[]{}));
        }

        /* If no records are found, the checksum validation is bypassed.
         */
        EntityList<DeployedConfigChecksum> el = configurationEntityRepository.getAll(DeployedConfigChecksum.class, repositoryParam);

        // Only the first DeployedConfigChecksum record is compared. A mismatch is only logged, and
        // the import goes on either way.
        if (el != null && el.getCount() > 0) {
            DeployedConfigChecksum dcc = el.getEntities().iterator().next();
            if (!metaFieldsEqual(exportMetaInfo.baselineFullChecksum, dcc.getChecksum())) {
                LOGGER.warn("Baseline checksum mismatch, Sqlite metaInfo's baseline-checksum is {}, "
                                + "Neo4j's deployed full-checksum is {}",
                        exportMetaInfo.baselineFullChecksum, dcc.getChecksum());
            }
        } else {
            // With no stored checksum record, or a null list, the comparison is skipped with a
            // warning.
            LOGGER.warn("Bypass valdiating config checksums as DeployedConfigChecksum is not found in DB");
        }
    }

    @Override
    public void beforeImportEntities() throws NGFWApplicationException {
        // The base class prepares first. The cache is then rebuilt from scratch, so a reused
        // instance starts clean.
        super.beforeImportEntities();
        // Cache the uuid to version of the transferrable ManagementEntities.

        managementEntityChangeList = new HashMap<String, String>();

        // The WHERE clause leaves out the management entity classes the exporter skips. Those
        // entities never appear in the input, so keeping them out of the cache stops
        // afterEntitiesImported from deleting them.
        String whereClause = HaSqliteToNeo4jImporter.generateSkipClassWhereClause(
                HaNeo4jToSqliteExporter.getSkipExportManagementEntityClassesImpl());

        // Fills the template with the simple class name ManagementEntity as the label and the skip
        // clause as the filter.
        String finalTransferrableMgmtEntitiesQuery = String.format(HA_TRANSFERRABLE_MGMT_ENTITIES_QUERY,
                ManagementEntity.class.getSimpleName(), whereClause);

        // Runs the query with no parameters. Every returned row becomes one cache entry.
        Iterator<Map<String, Object>> transferrableMgmtEntitiesItr = ngfwTemplate.query(
                finalTransferrableMgmtEntitiesQuery, Collections.EMPTY_MAP).iterator();

        while (transferrableMgmtEntitiesItr.hasNext()) {
            Map<String, Object> entry = transferrableMgmtEntitiesItr.next();
            String uuid = (String) entry.get("n");
            String version = (String) entry.get("m");
            // A duplicate uuid would overwrite the earlier version, so the last row read wins.
            managementEntityChangeList.put(uuid, version);
        }
    }

    /**
     * Import Management Entity repository.
     * Will check each managementEntity to determine if it's stored information is different from that stored
     * in the database.
     * If no change is needed, the entity will not be imported.
     *
     * @param managementEntity Input Entity object
     * @param action           Management Entity Action Type.
     * @return False if the entity was skipped.
     * @throws NGFWApplicationException
     */
    public boolean writeManagementEntity(final ManagementEntity managementEntity,
                                         final ActionType action) throws NGFWApplicationException {
        /* Edit and create both use persist, so no separate handling.
         */
        if (managementEntityChangeList.containsKey(managementEntity.getUuid()) == true) {
            // The cached version decides whether the stored entity needs rewriting. Example:
            // cached "3" and incoming "3" skips the write, while cached "3" and incoming "4"
            // updates it.
            String cachedVersion = managementEntityChangeList.get(managementEntity.getUuid());
            /* Only process the management object that have been changed (version change) */
            if (cachedVersion != null && cachedVersion.equals(managementEntity.getVersion()) == true) {
                // An unchanged entity is not written, but it still falls through to be removed
                // from the cache and counted below, so it is not deleted afterwards. A null cached
                // version always takes the update branch.
                LOGGER.debug("Delta Import - No changes to this management entity, no update for "
                        + managementEntity.getUuid());
            } else {
                // A changed SerializationKey is never written. It is removed from the cache so it
                // is not deleted either, and the call reports it as skipped.
                if (managementEntity instanceof SerializationKey) {
                    managementEntityChangeList.remove(managementEntity.getUuid());
                    return false;
                }
                LOGGER.debug("Delta Import - Updating the management entity " + managementEntity.getUuid());
                // Looks up the stored entity only to take its node id, so the persist below writes
                // onto the existing node instead of creating a new one.
                ManagementEntity existingManagementEntity = managementEntityRepository
                        .getObjectByUuid(ManagementEntity.class, managementEntity.getUuid(),
                                repositoryParam);
                managementEntity.setNodeId(existingManagementEntity.getNodeId());
                @SuppressWarnings("rawtypes")
                Class managementEntityClass = managementEntity.getClass();
                // Clears the repository session after the lookup above and before the incoming
                // object is persisted.
                configurationEntityRepository.clearSession();
                // Job executions go through their own repository.
                if (managementEntity instanceof JobExecution) {
                    try {
                        jobExecutionRepository.persist(managementEntityClass,
                                (JobExecution) managementEntity, repositoryParam);
                    } catch (JobExceptions.JobUpdateException e) {
                        // On this update path, a JobUpdateException is logged and the import
                        // continues. The create path aborts instead.
                        LOGGER.error("Failed to import job execution entity. Continuing...", e);
                    }
                } else {
                    managementEntityFactory.getRepository(managementEntityClass)
                            .persist(managementEntityClass, managementEntity, repositoryParam);
                }
                // Reloads the just-persisted entity with numRefLevels(-1) and hands that stored
                // copy, not the input object, to the syncer for its class as an edit.
                if (managementEntity instanceof SyncToPerl) {
                    // Sync the updated management entity
                    RepositoryParam param = new RepositoryParam().numRefLevels(-1);
                    ManagementEntity dbManagementEntity = managementEntityFactory
                            .getRepository(managementEntityClass)
                            .getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);
                    BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbManagementEntity.getClass());
                    objectSyncer.syncEdit(dbManagementEntity);
                } else if (managementEntity instanceof SaveAndApply) {
                    RepositoryParam param = new RepositoryParam().numRefLevels(-1);
                    ManagementEntity dbManagementEntity = managementEntityFactory
                            .getRepository(managementEntityClass)
                            .getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);
                    platformSyncer.update(managementEntityClass, dbManagementEntity);
                }
            }

            // Removing the uuid marks the entity as present in the input, which protects it from
            // the deletion pass in afterEntitiesImported.
            managementEntityChangeList.remove(managementEntity.getUuid());
            // Matched entities are counted whether or not they were rewritten.
            numManagementEntitiesImported++;
            // Records the node id under the uuid in the base-class map. For an unchanged entity
            // this is the node id carried on the input object.
            uuidToNodeIdMap.put(managementEntity.getUuid(), managementEntity.getNodeId());
            // Lets the base class commit once its batch count is reached, after every matched
            // entity.
            checkCountAndCommit();
            return true;
        }

        // A uuid missing from the cache means the entity does not exist yet, or belongs to a class
        // the cache query filtered out.
        LOGGER.debug("Delta Import - Found a new management entity, creating " + managementEntity.getUuid());

        // A new SerializationKey is neither written nor counted. It is not in the cache, so it is
        // not deleted either.
        if (managementEntity instanceof SerializationKey) {
            return false;
        }

        @SuppressWarnings("rawtypes")
        Class managementEntityClass = managementEntity.getClass();
        // The session is cleared before persisting, as in the update path.
        configurationEntityRepository.clearSession();
        if (managementEntity instanceof JobExecution) {
            try {
                jobExecutionRepository.persist(managementEntityClass, (JobExecution) managementEntity,
                        repositoryParam);
            } catch (JobExceptions.JobUpdateException e) {
                // A failed job execution create aborts the whole import with EXPORT.importFail,
                // unlike the update path, which only logs.
                LOGGER.error("Failed to import job execution entity.", e);
                throw new ApplicationException("EXPORT.importFail", new String[]{});
            }
        } else {
            managementEntityFactory.getRepository(managementEntityClass)
                    .persist(managementEntityClass, managementEntity, repositoryParam);
        }
        // Reloads the created entity with numRefLevels(-1) and syncs it as a create.
        if (managementEntity instanceof SyncToPerl) {
            RepositoryParam param = new RepositoryParam().numRefLevels(-1);
            ManagementEntity dbManagementEntity = managementEntityFactory.getRepository(managementEntityClass)
                    .getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);
            BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbManagementEntity.getClass());
            objectSyncer.syncCreate(dbManagementEntity);
        } else if (managementEntity instanceof SaveAndApply) {
            RepositoryParam param = new RepositoryParam().numRefLevels(-1);
            ManagementEntity dbManagementEntity = managementEntityFactory.getRepository(managementEntityClass)
                    .getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);
            // SaveAndApply entities are created through the platform syncer using the reloaded
            // copy.
            platformSyncer.create(managementEntityClass, dbManagementEntity);
        }
        numManagementEntitiesImported++;
        // The node id is read from the entity after persist, and the batch commit check runs for
        // each created entity.
        uuidToNodeIdMap.put(managementEntity.getUuid(), managementEntity.getNodeId());
        checkCountAndCommit();
        return true;
    }

    /**
     * Write delta updates to the database ConfigEntity
     *
     * @param configEntity   Object to be written.
     * @param actionType     Entity Action Type.
     * @return True if the entity was written.
     * @throws NGFWApplicationException
     */
    @Override
    public boolean writeConfigEntity(final ConfigEntity configEntity,
                                     ActionType actionType) throws NGFWApplicationException {
        boolean result = false;
        // Intrusion rules bypass the base writer on creates and edits so they can be upserted by
        // uuid. All other entities use the base behaviour.
        if (configEntity instanceof IntrusionRule) {
            result = writeIntrusionRule((IntrusionRule) configEntity, actionType);
        } else {
            result = super.writeConfigEntity(configEntity, actionType);
        }

        // Syncing happens only when something was written, so skipped records never reach a
        // syncer.
        if (result) {
            // PlatformSyncer / Syncer is needed to inject policy and settings onto box.
            RepositoryParam param = new RepositoryParam().numRefLevels(-1);
            // Reloads the entity by uuid with numRefLevels(-1). The syncers below receive this
            // stored copy.
            ConfigEntity dbConfigEntity = configurationEntityRepository
                    .getObjectByUuid(ConfigEntity.class, configEntity.getUuid(), param);
            if (configEntity instanceof SyncToPerl) {
                @SuppressWarnings("rawtypes")
                BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbConfigEntity.getClass());
                // The action picks the sync call: CREATE and CREATE_CONTAINED sync a create, EDIT
                // and EDIT_CONTAINED an edit, DEL and DEL_CONTAINED a delete. Any other action
                // syncs nothing.
                if (actionType == ActionType.CREATE || actionType == ActionType.CREATE_CONTAINED) {
                    objectSyncer.syncCreate(dbConfigEntity);
                } else if (actionType == ActionType.EDIT || actionType == ActionType.EDIT_CONTAINED) {
                    objectSyncer.syncEdit(dbConfigEntity);
                } else if(actionType == ActionType.DEL || actionType == ActionType.DEL_CONTAINED) {
                    objectSyncer.syncDelete(dbConfigEntity);
                }
            } else if (configEntity instanceof SaveAndApply) {
                @SuppressWarnings("rawtypes")
                Class configEntityClass = dbConfigEntity.getClass();
                // SaveAndApply entities always go through platformSyncer.update, whatever the
                // action type.
                platformSyncer.update(configEntityClass, dbConfigEntity);
            }
        }
        return result;
    }

    /**
     * Save an Intrusion Rule entity to the database.
     *
     * @param intrusionRule Rule to be written.
     * @param actionType    Entity Action Type.
     * @return True if the rule was written.
     * @throws NGFWApplicationException
     */
    protected boolean writeIntrusionRule(IntrusionRule intrusionRule, ActionType actionType)
            throws NGFWApplicationException {
        // Stays false when the stored rule is already current, so the caller skips syncing and no
        // commit check runs.
        boolean written = false;
        // Creates and edits are treated alike. The rule is looked up by uuid, and the action only
        // says which kind of record was exported.
        if (actionType == ActionType.EDIT || actionType == ActionType.EDIT_CONTAINED
                || actionType == ActionType.CREATE || actionType == ActionType.CREATE_CONTAINED) {
            // Create or update by UUID for edits & creates.
            RepositoryParam param = new RepositoryParam()
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                    .asDraft(false).userName("").numRefLevels(1);
            // The lookup is an internal, non-draft read with one reference level. The same param
            // is reused for the create or update below.
            IntrusionRule dbEntity = configurationEntityRepository
                    .getObjectByUuid(IntrusionRule.class, intrusionRule.getUuid(), param);
            // A rule missing from the graph is created under its exported uuid. It is marked
            // DEPLOYED with revision 0, and its node id is cleared so the repository assigns a new
            // node.
            if (dbEntity == null) {
                // Do a Create while preserving UUIDs
                LOGGER.info("Create missing IntrusionRule, sid={}, gid={}, revision={}",
                        intrusionRule.getSid(), intrusionRule.getGid(), intrusionRule.getRevision());
                configurationEntityRepository.clearSession();
                intrusionRule.setObjectState(ObjectState.DEPLOYED);
                intrusionRule.setRevision(0);
                intrusionRule.setNodeId(null);
                systemDefinedConfigEntityRepository.create(IntrusionRule.class, intrusionRule, param);
                numConfigEntitiesImported++;
                // Records the node id read from the rule after create.
                uuidToNodeIdMap.put(intrusionRule.getUuid(), intrusionRule.getNodeId());
                written = true;
            } else if (dbEntity != null && intrusionRule.getRevision() != null &&
                    intrusionRule.getRevision().equals(dbEntity.getRevision())) {
                // The IPS Rule is already current, skip it.
                uuidToNodeIdMap.put(intrusionRule.getUuid(), dbEntity.getNodeId());
            } else {
                // Update it.
                configurationEntityRepository.clearSession();
                // On update, the revision is also reset to 0 before the rule is written.
                intrusionRule.setRevision(0);
                // Update is done based on UUID; the stored rule keeps its node id.
                intrusionRule.setNodeId(dbEntity.getNodeId());
                // Writes the incoming rule onto the stored node. It is counted, and its node id is
                // recorded for the uuid.
                systemDefinedConfigEntityRepository.update(IntrusionRule.class, intrusionRule, param);
                numConfigEntitiesImported++;
                uuidToNodeIdMap.put(intrusionRule.getUuid(), intrusionRule.getNodeId());
                written = true;
            }
            // The count check and commit run only after an actual create or update. An equal
            // revision, such as 5 against a stored 5, skips both, while a stored 4 or a null
            // incoming revision leads to an update.
            if (written) {
                checkCountAndCommit();
            }
        } else {
            // Delete actions, and any action not listed above, use the base writer.
            written = super.writeConfigEntity(intrusionRule, actionType);
        }
        return written;
    }

    /**
     * Discard pending changes after a failed import and run the syncers for the affected entities.
     *
     * @throws NGFWApplicationException
     */
    public void afterEntitiesImportFailed() throws NGFWApplicationException {
        // Commits whatever the failed import had already written, before the discard steps start.
        if (null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }

        // Discard all pending changes
        deploymentRepository.markObjectsForDeploymentAborted();
        // The resolver is looked up by bean name. If it is null, both helpers return early and no
        // syncer runs, but the discard itself still happens.
        NGFWSyncer ngfwSyncerResolver = (NGFWSyncer) ApplicationContextUtils.getAppContext().getBean("NGFWSyncerResolver");
        if (null == ngfwSyncerResolver) {
            LOGGER.warn("Failed to find NGFWSyncerResolver bean from application context");
        }
        // The returned map may be null, which the later sync pass treats as nothing to do.
        Map<ConfigEntity, ActionType> syncMap = doSyncersForCommittedNoPredecessors(ngfwSyncerResolver);

        // Removes everything modified since the last deployment. Classes in
        // IGNORED_CLASSES_FOR_DISCARD are passed as ignored, and DeviceDNSSettings as explicitly
        // included.
        deploymentRepository.removeAllObjectsModifiedSinceLastDeployment(IGNORED_CLASSES_FOR_DISCARD,
                EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD);
        // Reuses the map captured before removal, because the modification records it came from
        // are removed by the call above.
        doSyncersForDiscardPendingChanges(ngfwSyncerResolver, syncMap);

        // Commits the discard and any writes made by the sync passes.
        if (null != neo4jTransactionHandle) {
            neo4jTransactionHandle.commit();
        }
    }

    /*
     * Syncer cleanup which corresponds to changes being discarded above.
     */
    private void doSyncersForDiscardPendingChanges(NGFWSyncer ngfwSyncerResolver, Map<ConfigEntity, ActionType> syncMap) {
        // A missing resolver or a null map from the earlier pass means there is nothing to sync.
        if (ngfwSyncerResolver == null || syncMap == null) {
            return;
        }
        try {
            // Entities are reloaded with three reference levels under the "admin" user name.
            final RepositoryParam loadParam = new RepositoryParam()
                    .numRefLevels(3)
                    .userName("admin");
            for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
                ConfigEntity entity = entry.getKey();
                Class clz = entity.getClass();
                // Reloads each entity by its node id after the discard, so the syncer sees the
                // restored state rather than the discarded one.
                entity = deploymentRepository.getObjById(clz, entity.getNodeId(), loadParam);
                ActionType action = entry.getValue();

                // Pending creates sync a create and pending edits an update against the reloaded
                // entity. Deletes were synced in the earlier pass, and other actions are ignored.
                switch (action) {
                    case CREATE:
                        ngfwSyncerResolver.create(clz, entity);
                        break;
                    case EDIT:
                        ngfwSyncerResolver.update(clz, entity);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so afterEntitiesImportFailed still reaches
            // its final commit.
            LOGGER.error("Failed to doSyncersForDiscardPendingChanges", t);
        }
    }

    // This returns the map for the syncer operations to perform
    private Map<ConfigEntity, ActionType> doSyncersForCommittedNoPredecessors(NGFWSyncer ngfwSyncerResolver) {
        // A null return tells doSyncersForDiscardPendingChanges to do nothing.
        if (ngfwSyncerResolver == null) {
            return null;
        }
        Map<ConfigEntity, ActionType> syncMap = null;
        try {
            /* Sync deletes of the synced objects modified since the last deployment
             */
            syncMap = deploymentRepository.getSyncedObjectsModifiedSinceLastDeployment(SYNC_CLASSES_FOR_DISCARD);
            for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
                ConfigEntity entity = entry.getKey();
                Class clz = entity.getClass();
                ActionType action = entry.getValue();

                switch (action) {
                    case DEL:
                        // The delete sync uses the entity as returned by the repository, before
                        // any discard has run.
                        ngfwSyncerResolver.delete(clz, entity);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // If fetching the map throws, null is returned. If a delete sync throws partway, the
            // full map is still returned, with the remaining deletes unsynced.
            LOGGER.error("Failed to doSyncersForCommittedNoPredecessors", t);
        }
        return syncMap;
    }

    /**
     * Remove any ManagementObjects not found in the input file.
     *
     * @throws NGFWApplicationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterEntitiesImported() throws NGFWApplicationException {
        /*
         * We need to restore securityZone -> interface mapping,
         * due to the situation where interface has changed security zones.
         * Subsequently, on the standby the security zones will be processed as CREATE.
         * The security zones processed first, will not properly map to the interfaces that
         * have since moved to new security zones.
         * Solution is to find deploying security-zones, and ensure the security-zone -> interface
         * mapping is correct.
         */
        restoreSecurityZoneInterfaceMapping();

        // Do clear session before delete to ensure the same object is not in session
        configurationEntityRepository.clearSession();
        // Every uuid still cached belongs to a stored management entity that no input record
        // matched, and it is deleted here.
        for (String uuid : managementEntityChangeList.keySet()) {
            LOGGER.debug("Delta Import - Deleting management entity " + uuid);
            // The entity is loaded with a default RepositoryParam only to learn its concrete class
            // and type.
            final ManagementEntity managementEntity = managementEntityRepository.getObjectByUuid(
                    ManagementEntity.class, uuid, new RepositoryParam());
            final Class managementEntityClass = managementEntity.getClass();

            /* If the management entity is syncable to appliance, sync delete the object
             */
            if ((managementEntity instanceof SyncToPerl) || (managementEntity instanceof SaveAndApply)) {
                RepositoryParam param = new RepositoryParam().numRefLevels(3);
                ManagementEntity dbManagementEntity = managementEntityFactory.getRepository(managementEntityClass)
                        .getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);
                BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbManagementEntity.getClass());
                objectSyncer.syncDelete(dbManagementEntity);
            }

            if (managementEntity instanceof JobExecution) {
                try {
                    // HaConfigSyncImmediate job executions are never deleted by this pass.
                    if (managementEntityClass != HaConfigSyncImmediate.class) {
                        jobExecutionRepository.delete(managementEntityClass,
                                managementEntity.getUuid(), repositoryParam);
                    }
                } catch (JobExceptions.JobInProgressException | JobExceptions.JobNotFoundException e) {
                    LOGGER.error("Failed to delete job execution object.", e);
                    throw new ApplicationException("EXPORT.importFail", new String[]{});
                }
            } else {
                // Other management entities are deleted through the repository for their class,
                // using the import's repositoryParam.
                managementEntityFactory.getRepository(managementEntityClass)
                        .delete(managementEntityClass, managementEntity.getUuid(), repositoryParam);
            }
        }

        // Generate diffs for audit event
        generateDiffForAuditEvent();

        // The base class finishes last, after the zone mapping, the deletions and the audit diff.
        super.afterEntitiesImported();
    }

    /**
     *  Generate the diff list, map it in AuditEntityChange and store the result in AuditEntityChangeHAImportCache.
     *  If diff generation fails, store an empty list.
     */
    private void generateDiffForAuditEvent() {
        // Stores the changes for later audit use: each pending diff is wrapped as an
        // AuditEntityChange in the shared HA import cache instance.
        LOGGER.info("generating diffs for pending changes cache");
        AuditEntityChangeHAImportCache haImportCache = AuditEntityChangeHAImportCache.getInstance();
        try {
            // The cache is overwritten on each call, never appended to.
            Collection<BaseEntityDiff> entityDiffs = generateDiffList().getEntities();
            List<AuditEntityChange> entityChanges = entityDiffs.stream()
                    .map(AuditEntityChange::new)
                    .collect(Collectors.toList());
            haImportCache.setEntityChanges(entityChanges);
        } catch (NGFWApplicationException e) {
            // Only an NGFWApplicationException is suppressed, leaving an empty list behind. Any
            // other exception propagates out of afterEntitiesImported.
            haImportCache.setEntityChanges(Collections.emptyList());
            LOGGER.error("Suppressing exception: Failed to generate pending changes diff list: " + e.getMessage());
        }
    }

    private EntityList<BaseEntityDiff> generateDiffList() throws NGFWApplicationException {
        // Asks for every change since the last deployment, with no skip, limit or filters and the
        // default sort.
        return pendingChangesAnalyser.analyzeChangesSinceLastDeployment(
                PendingChangesAnalyser.DEFAULT_SORT,
                PendingChangesAnalyser.NO_SKIP,
                PendingChangesAnalyser.NO_LIMIT,
                PendingChangesAnalyser.NO_FILTERS);
    }

    /**
     * Rebuilds which zone each interface belongs to from the DEPLOYING zones, and hands the
     * resulting uuid map to haNeo4jImportUtils.
     */
    private void restoreSecurityZoneInterfaceMapping() {
        RepositoryParam param = new RepositoryParam()
                .numRefLevels(2);

        // Each zone returned here is reloaded by uuid with the same two-level param before its
        // predecessor and interfaces are read.
        Collection<SecurityZone> allDeployingShellZones = configurationEntityRepository.getObjsByState(
                SecurityZone.class, ObjectState.DEPLOYING, param);

        Collection<SecurityZone> allDeployingZones = new ArrayList<>();
        for (SecurityZone zone : allDeployingShellZones) {
            allDeployingZones.add(configurationEntityRepository.getObjectByUuid(SecurityZone.class,
                    zone.getUuid(), param));
        }

        /* Clear the zone of every interface of the deployed predecessors of the deploying zones
         */
        HashMap<String, String> interfaceToZoneUuidMap = new HashMap<String, String>();
        // First pass: each interface of a deploying zone's deployed predecessor is mapped to an
        // empty zone uuid, which clears its old membership.
        for (SecurityZone zone : allDeployingZones) {
            if (zone.getPredecessor() != null) {
                SecurityZone deployedZone = configurationEntityRepository.getObjById(
                        SecurityZone.class, zone.getPredecessor().getEndNode().getNodeId(), param);
                for (InterfaceBase intf : deployedZone.getInterfaces()) {
                    interfaceToZoneUuidMap.put(intf.getUuid(), "");
                }
            }
        }
        /* Map the interfaces of every deploying securityZone whose predecessor is not a delete
         * to that securityZone.
         */
        for (SecurityZone zone : allDeployingZones) {
            if ((zone.getPredecessor() == null || zone.getPredecessor().getAction() != ActionType.DEL) &&
                    zone.getObjectState() == ObjectState.DEPLOYING) {
                for (InterfaceBase intf : zone.getInterfaces()) {
                    interfaceToZoneUuidMap.put(intf.getUuid(), (zone.getUuid()));
                }
            }
        }
        // Interfaces never seen in either pass are absent from the map.
        haNeo4jImportUtils.pushIntefaceToZoneToMysql(interfaceToZoneUuidMap);
    }
}
