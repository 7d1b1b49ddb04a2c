package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * This implementation of Neo4jImportWriter writes data in append mode, and leaves
 * existing DB content untouched.
 */
@Component
@Scope(value = "prototype")
public class Neo4jDeltaImportWriter extends Neo4jImportWriterBase {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(Neo4jDeltaImportWriter.class);

    /**
     * Volatile so that the set published by the synchronized initializer is fully visible to
     * callers that read it without locking.
     */
    private static volatile Set<Class> syncClassesForDiscard;

    /**
     * getSyncClassesForDiscard() returns what sync classes should be discarded during a delta import
     * This method initializes syncClassesForDiscard once, then any/all other concurrent callers will get a valid value
     *
     * @return what sync classes should be discarded during a delta import
     */
    private static Set<Class> getSyncClassesForDiscard() {

        // Reads the volatile field once into a local so the null check and the return see the same
        // value.
        Set<Class> localRef = syncClassesForDiscard;
        if (null != localRef) {
            return localRef;
        }

        return initializeSyncClassesForDiscard();
    }

    // double-checked-lock entry point
    private static synchronized Set<Class> initializeSyncClassesForDiscard() {
        // Checked again under the lock, because another thread may have finished initialization
        // while this one waited.
        if (null != syncClassesForDiscard) {
            return syncClassesForDiscard;
        }

        LOGGER.debug("initializing syncClassesForDiscard");

        Set<Class> allSyncClassesForDiscard = new HashSet<>(9);

        Reflections reflections = ReflectionsProvider.getModelsReflections();
        // The empty set is returned but not stored, so initialization is tried again on the next
        // call.
        if (null == reflections) {
            LOGGER.error("no reflections object, cannot initialize syncClassesForDiscard");
            return Collections.emptySet();
        }

        Set<Class<? extends SyncToPerl>> syncerClasses = Optional.ofNullable(reflections.getSubTypesOf(SyncToPerl.class))
                .orElse(Collections.emptySet());

        Set<Class<? extends SaveAndApply>> saveClasses = Optional.ofNullable(reflections.getSubTypesOf(SaveAndApply.class))
                .orElse(Collections.emptySet());

        // by filter, remove ManagementEntity classes
        allSyncClassesForDiscard.addAll(syncerClasses.stream().filter(c -> !ManagementEntity.class.isAssignableFrom(c)).collect(Collectors.toSet()));
        allSyncClassesForDiscard.addAll(saveClasses.stream().filter(c -> !ManagementEntity.class.isAssignableFrom(c)).collect(Collectors.toSet()));

        //syncClassesForDiscard is volatile pointer, this assignment being atomic
        syncClassesForDiscard = allSyncClassesForDiscard;

        LOGGER.debug("initialized syncClassesForDiscard");

        return syncClassesForDiscard;
    }

    // variables used during import
    protected List<ConfigEntity> configEntitiesToDelete = null;

    @Override
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam)
            throws NGFWApplicationException {

        // A delta import needs a quiet baseline: any DEPLOYING or COMMITTED (not yet deployed)
        // config blocks it.
        final long deployingCount = configurationEntityRepository.getCountByState(
                ConfigEntity.class, ObjectState.DEPLOYING, repositoryParam);
        if (deployingCount > 0) {
            LOGGER.error("Cannot do delta-import with number of DEPLOYING ConfigEntity = {}", deployingCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }

        final long committedCount = configurationEntityRepository.getCountByState(
                ConfigEntity.class, ObjectState.COMMITTED, repositoryParam);
        if (committedCount > 0) {
            LOGGER.error("Cannot do delta-import with number of COMMITTED ConfigEntity = {}", committedCount);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }

        // get the DeployedConfigChecksum object from current database, to compare with baseline version used in export data
        final EntityList<DeployedConfigChecksum> el = configurationEntityRepository.getAll(DeployedConfigChecksum.class, repositoryParam);
        if(el != null && el.getCount() > 0) {
            DeployedConfigChecksum dcc = el.getEntities().iterator().next();
            // The delta must have been exported against the config currently deployed here; a
            // missing checksum on either side passes the check.
            if (!metaFieldsEqual(exportMetaInfo.baselineFullChecksum, dcc.getChecksum())) {
                LOGGER.error( "Baseline checksum mismatch, Sqlite metaInfo's baseline-checksum is {}, Neo4j's deployed full-checksum is {}",
                              exportMetaInfo.baselineFullChecksum, dcc.getChecksum());
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
            }
        } else {
            // DeployedConfigChecksum may be missing, so bypass checksum validation in that case
            LOGGER.warn("Bypass valdiating config checksums as DeployedConfigChecksum is not found in DB");
        }
    }

    /**
     * Returns true when either value is null or empty, so a missing checksum never blocks an
     * import.
     */
    protected boolean metaFieldsEqual(String val1, String val2) {
        // null or empty values are treated as equal to anything
        if(StringUtils.isEmpty(val1) || StringUtils.isEmpty(val2)) {
            return true;
        }
        return val1.equals(val2);
    }

    @Override
    public void beforeImportEntities() throws NGFWApplicationException {
        resetCounts();
        // initialize variables used during import
        configEntitiesToDelete = new ArrayList<>();
    }

    @Override
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action) throws NGFWApplicationException {
        // SerializationKey is never overwritten by a delta import; returning false also skips the
        // commit counting.
        if( managementEntity instanceof SerializationKey ) {
            return false;
        }
        boolean result = super.writeManagementEntity(managementEntity, action);
        if(result) {
            // if committed, then count and commit
            checkCountAndCommit();
        }
        return result;
    }

    @Override
    public boolean writeConfigEntity(ConfigEntity configEntity, ActionType action) throws NGFWApplicationException {

        // set object-state
        configEntity.setObjectState(ObjectState.DEPLOYING);

        boolean result = false;
        if (action == ActionType.CREATE || action == ActionType.CREATE_CONTAINED) {

            // Each persist starts from an empty session so entities loaded earlier are not saved
            // again along with this one.
            configurationEntityRepository.clearSession();
            configurationEntityRepository.persist(ConfigEntity.class, configEntity, repositoryParam);
            // Records the new node-id so later references to this uuid resolve without a DB
            // lookup.
            uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());
            numConfigEntitiesImported++;
            result = true;

        } else if (action == ActionType.EDIT || action == ActionType.EDIT_CONTAINED ||
                action == ActionType.DEL || action == ActionType.DEL_CONTAINED) {

            ConfigEntity dbEntity = configurationEntityRepository.getObjectByUuid(
                    ConfigEntity.class, configEntity.getUuid(), repositoryParam);
            // EDIT and DEL need the existing copy to chain the predecessor to, so an unknown uuid
            // fails the whole import.
            if (dbEntity == null) {
                LOGGER.error("Failed to get DB copy, action is {}, configEntity is {}", action, configEntity.toString());
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
            }

            // create predecessor-relation
            Predecessor newPredecessor = configEntity.createPredecessorRel(dbEntity, action);
            // set predecessor
            configEntity.setPredecessor(newPredecessor);

            if (action == ActionType.EDIT || action == ActionType.EDIT_CONTAINED) {

                // persist after editing
                configurationEntityRepository.clearSession();
                configurationEntityRepository.persist(ConfigEntity.class, configEntity, repositoryParam);
                // and redirect relationships
                configurationEntityRepository.redirectIncomingRelationships(ConfigEntity.class, dbEntity, configEntity, repositoryParam);
                numConfigEntitiesImported++;
                uuidToNodeIdMap.put(configEntity.getUuid(), configEntity.getNodeId());
                result = true;

            } else {
                // add to collection of configentities to delete
                configEntitiesToDelete.add(configEntity);
            }

        } else {
            LOGGER.error("Unknown action {} for configEntity: {}", action, configEntity.toString());
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail", new String[] {}));
        }

        if(result) {
            // if committed, then count and commit
            checkCountAndCommit();
        }
        return result;
    }

    @Override
    public void additionalImportUpdates() throws NGFWApplicationException {
        // reverse the list of ConfigEntities to delete, so deletes are performed in reverse order
        LOGGER.info("additionalImportUpdates() - Starts, size of configEntitiesToDelete is {}",
                configEntitiesToDelete.size());
        if (configEntitiesToDelete.size() > 0) {
            Collections.reverse(configEntitiesToDelete);
            configurationEntityRepository.clearSession();
            for (ConfigEntity configEntity : configEntitiesToDelete) {
                configurationEntityRepository.persist(ConfigEntity.class, configEntity, repositoryParam);
                configurationEntityRepository.redirectIncomingRelationships(
                        ConfigEntity.class, configEntity.getPredecessor().getEndNode(), configEntity, repositoryParam);
                numConfigEntitiesImported++;
            }
            // Nulled after processing, so this method must not run again before
            // beforeImportEntities builds a new list.
            configEntitiesToDelete = null;
        }
        checkCountAndCommit();
        LOGGER.info("additionalImportUpdates() - Ends");
    }

    @Override
    public void afterEntitiesImported() throws NGFWApplicationException {
        // commit pending changes
        if(neo4jTransactionHandle != null) {
            // Pending writes are committed before the state change so the bulk DEPLOYING to
            // COMMITTED update sees them.
            neo4jTransactionHandle.commit();
        }
        // mark all objects DEPLOYING as COMMITTED
        deploymentRepository.markObjectsForDeploymentCompleted();

        if(neo4jTransactionHandle != null) {
            neo4jTransactionHandle.commit();
        }
    }

    @Override
    public void afterEntitiesImportFailed() throws NGFWApplicationException {
        // commit pending changes
        if(neo4jTransactionHandle != null) {
            neo4jTransactionHandle.commit();
        }

        // mark objects for deployment aborted
        deploymentRepository.markObjectsForDeploymentAborted();
        final NGFWSyncer ngfwSyncerResolver = (NGFWSyncer)
                ApplicationContextUtils.getAppContext().getBean("NGFWSyncerResolver");

        // Only logged; with no resolver both syncer steps return without doing anything, and only
        // the DB rollback happens.
        if(null == ngfwSyncerResolver) {
            LOGGER.warn("Failed to find NGFWSyncerResolver bean from application context");
        }

        // delete objects on Perl which have only pending deletions since the last deployment
        final Map<ConfigEntity, ActionType> syncMap = doSyncersForCommittedNoPredecessors(ngfwSyncerResolver);

        // remove all objects that created/modified since last deployment
        deploymentRepository.removeAllObjectsModifiedSinceLastDeployment(IGNORED_CLASSES_FOR_DISCARD,
                EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD);

        // roll back creation/edition of synced objects
        // that ensures consistency between ConfigDB and Perl
        doSyncersForDiscardPendingChanges(ngfwSyncerResolver, syncMap);

        if(neo4jTransactionHandle != null) {
            neo4jTransactionHandle.commit();
        }
    }

    /**
     * deletes objects on Perl which have no other pending changes than deletion compared to latest commit
     * @param ngfwSyncerResolver sync service
     * @return map of objects to sync
     */
    private Map<ConfigEntity, ActionType> doSyncersForCommittedNoPredecessors(NGFWSyncer ngfwSyncerResolver) {
        if (ngfwSyncerResolver == null)
            return null;

        Map<ConfigEntity, ActionType> syncMap = null;

        try {
            // The map of pending changes is built before the DB rollback, because afterwards they
            // can no longer be queried.
            syncMap = deploymentRepository.getSyncedObjectsModifiedSinceLastDeployment(getSyncClassesForDiscard());

            // loop through all synced objects modified since last deployment
            for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
                ConfigEntity entity = entry.getKey();
                Class clz = entity.getClass();
                ActionType action = entry.getValue();

                switch (action) {

                    case DEL:
                        ngfwSyncerResolver.delete(clz, entity);
                        break;

                    default:
                        // do nothing for other actions
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Failed to doSyncersForCommittedNoPredecessors", t);
        }
        return syncMap;
    }

    /**
     * for each object created/edited by base import but not committed since,
     * revert the pre-deployment state constructed during base import, by calling the corresponding syncer
     * @param ngfwSyncerResolver sync service
     * @param syncMap            map of objects to sync
     */
    private void doSyncersForDiscardPendingChanges(NGFWSyncer ngfwSyncerResolver, Map<ConfigEntity, ActionType> syncMap) {
        // A null map means the first syncer pass failed or was skipped, so nothing is replayed.
        if (ngfwSyncerResolver == null || syncMap == null)
            return;

        try {
            // loop through all of objects to sync
            // only CREATE/EDIT are handled here
            RepositoryParam loadParam = new RepositoryParam().
                    // truncate tree depth to speed-up model retrieval
                    numRefLevels(3).
                    userName("admin");

            for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
                ConfigEntity entity = entry.getKey();
                Class clz = entity.getClass();

                // reload from DB using depth-limited param
                entity = deploymentRepository.getObjById(clz, entity.getNodeId(), loadParam);

                ActionType action = entry.getValue();
                switch (action) {

                    case CREATE:
                        ngfwSyncerResolver.create(clz, entity);
                        break;

                    case EDIT:
                        ngfwSyncerResolver.update(clz, entity);
                        break;

                    default:
                        // do nothing for other actions
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Failed to doSyncersForDiscardPendingChanges", t);
        }
    }

}
