/*
 * Lists, counts and discards configuration changes made since the last deployment. Listing and
 * counting run under a read lock through PendingChangesAnalyzerUtils and the default fetcher,
 * leaving out IGNORED_CLASSES. Discarding runs under a write lock and in a fixed order. It refuses
 * when a forced deployment is required or a deployment is deploying or queued. It then runs delete
 * syncers while the entities still exist, removes the changed objects from the database, runs
 * create and edit syncers on reloaded entities, updates a cache timestamp and writes an audit
 * event. The set of syncable types is built lazily once and shared by all instances.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.audit.AuditDiscardPendingChangesEvent;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.filepolicy.FileList;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link PendingChangesAnalyser}
 *
 */
@Primary
@Component
public class PendingChangesAnalyserImpl implements PendingChangesAnalyser {

    private static final Logger LOGGER = LoggerFactory.getLogger(PendingChangesAnalyserImpl.class);
    
    /**
     * Public because the HA analyser passes the same exclusions to its count; these types never
     * appear in listings or counts.
     */
    public static final Set<Class> IGNORED_CLASSES = Sets.newHashSet(NotDeployable.class, HAConfiguration.class, NonUserData.class);

    /**
     * ExternalData is added only for discard, so its changes are listed and counted but left in
     * place when pending changes are discarded.
     */
    private static final Set<Class> IGNORED_CLASSES_FOR_DISCARD = Sets.newHashSet(NotDeployable.class, HAConfiguration.class, NonUserData.class, ExternalData.class);
    /**
     * The shorter discard overloads pass these types as the explicit set handed to the repository
     * removal, next to the ignored set.
     */
    private static final Set<Class> EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD = Sets.newHashSet(DeviceDNSSettings.class, WebUICertificate.class, FilePolicySnortRestartCounter.class, FileList.class);
    /**
     * Volatile so that the unsynchronized read in getSyncClassesForDiscard sees the fully built
     * set published by initializeSyncClassesForDiscard.
     */
    private static volatile Set<Class> syncClassesForDiscard;
    
    @Value("${pendingChanges.max.size}")
    private long maxNumberOfItems;

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    @Qualifier("pendingChangesEntityDifferenceAnalyser")
    private EntityDifferenceAnalyser entityDifferenceAnalyser;

    @Autowired
    private ReferencePruner referencePruner;

    @Autowired
    private NgfwTemplate template;

    @Autowired
    private AuditService auditService;
    
    @Autowired
    NGFWCache ngfwCache;
    
    @Autowired
    PendingChangesFetcher defaultPendingChangesFetcher;
    
    /**
     * Assigned at the start of each discard and read by both syncer passes, so it has to be set
     * before either helper runs.
     */
    private NGFWSyncer ngfwSyncerResolver;

    /**
     * Analyses the changes since the last deployment. The limit is capped at the configured maximum number of items.
     *
     * @param sortBy sort criteria
     * @param skip   number of records to skip
     * @param limit  number of records to limit
     * @return result object consisting of the first limit number pending changes
     * starting from skip
     */
    @Override
    @Transactional
    @ReadLock(timeout = 21000L)
    public EntityList<BaseEntityDiff> analyzeChangesSinceLastDeployment(final Collection<String> sortBy,
                                                                        final Long skip, final Long limit, final List<FilterCriteria> filterCriteria) throws NGFWApplicationException {
        ImmutableList<List<String>> requestedTypesToFilter = PendingChangesAnalyzerUtils.extractEntityTypesFromFilterCriteria(filterCriteria);
        // A local copy is needed because the parameter is final; a missing or oversized limit
        // becomes maxNumberOfItems.
        Long localLimit = limit;
        if (limit == null || limit > maxNumberOfItems) {
            LOGGER.info("limit exceeds max value, setting to {}", maxNumberOfItems);
            localLimit = maxNumberOfItems;
        }

        EntityList<BaseEntityDiff> entityList = new EntityList<>();

        List<BaseEntityDiff> changes = PendingChangesAnalyzerUtils.analyzeChangesSinceLastDeployment(requestedTypesToFilter, skip, 
                localLimit, deploymentRepository, defaultPendingChangesFetcher, template, entityDifferenceAnalyser, referencePruner);

        // The total is taken separately from the page, so it reflects every matching change
        // regardless of skip and limit.
        int count = defaultPendingChangesFetcher.countAllObjectsModifiedSinceLastDeployment(requestedTypesToFilter, PendingChangesAnalyzerUtils.getConfigEntitiesToBeIgnored(IGNORED_CLASSES));

        entityList.setEntities(changes);
        entityList.setCount(count);

        return entityList;
    }

    /**
     * Analyse the unsaved or unapplied changes in NGFW db and returns count of
     * the same
     *
     * @return count of changes since last deployment
     */
    @Override
    @Transactional
    @ReadLock(timeout = 21000L)
    public int countChangesSinceLastDeployment(List<FilterCriteria> filterCriteria) {
        ImmutableList<List<String>> typesToInclude = PendingChangesAnalyzerUtils.extractEntityTypesFromFilterCriteria(filterCriteria);

        // Uses the same type filter and exclusions as the listing count, so both report the same
        // total for the same filters.
        return defaultPendingChangesFetcher.countAllObjectsModifiedSinceLastDeployment(typesToInclude, PendingChangesAnalyzerUtils.getConfigEntitiesToBeIgnored(IGNORED_CLASSES));
    }

    /**
     * This method will discard all the changes from the last deployment
     * That is resetting the config to the last deployed state.
     */
    @Override
    @WriteLock(timeout = 21000L)
    public void discardPendingChanges(RepositoryParam params) throws NGFWApplicationException {
        // Aborting is on by default, so the first syncer failure stops the discard.
        discardPendingChanges(params, true);
    }
    
    @Override
    @WriteLock(timeout = 21000L)
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails, Set<Class> explicitClassesForDiscard) throws NGFWApplicationException {

        // Timing starts before the guard checks, so refused attempts are also logged with their
        // duration in the finally block.
        long startTime = System.currentTimeMillis();
        Map<ConfigEntity, ActionType> syncedObjects;
        try {
            DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
            // Refuse if we're in forced-deploy mode
            if (deploymentInfo.getForceDeployment()) {
                LOGGER.info("Cannot discard pending changes as a forced-deployment is required");
                throw new ApplicationException("VAL.failedToDiscardPendingChanges");
            }
            // Refuse if a deployment job is running/queued
            if (isDeploymentHappening()) {
                LOGGER.info("Cannot discard pending changes as a deployment job is running");
                throw new ApplicationException("VAL.cannotDiscardDuringDeploy");
            }

            // The resolver is looked up from the application context on every discard, not
            // injected.
            ngfwSyncerResolver = (NGFWSyncer) ApplicationContextUtils.getAppContext().getBean("NGFWSyncerResolver");

            // Deletions are synced while the modified entities still exist in the database. The
            // map keeps the snapshot used later by the create and edit pass.
            syncedObjects = doSyncersForCommittedNoPredecessors(abortIfSyncerFails);

            // Removal comes after the delete pass, because the delete syncers need the entities to
            // still exist, and before the create and edit pass, which reloads the reverted state.
            deploymentRepository.removeAllObjectsModifiedSinceLastDeployment(IGNORED_CLASSES_FOR_DISCARD, explicitClassesForDiscard);
            // The same map snapshot drives this pass, so only entities found before removal are
            // synced again.
            doSyncersForDiscardPendingChanges(syncedObjects, params, abortIfSyncerFails);

            // Updating lastConfigEntityWriteTimestamp key as pending changes are cleaned up
            this.ngfwCache.setKey("lastConfigEntityWriteTimestamp", System.currentTimeMillis());
            auditService.log(composeDiscardPendingChangesEvent(params));
        } finally {
            LOGGER.info("Discarding Pending Changes took {} ms", System.currentTimeMillis() - startTime);
        }
    }
    
    @Override
    @WriteLock(timeout = 21000L)
    public void discardPendingChanges(RepositoryParam params, boolean abortIfSyncerFails) throws NGFWApplicationException {
        // Uses the default explicit set EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD.
        discardPendingChanges(params, abortIfSyncerFails, EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD);
    }

    /**
     * Checks if any deployment is happening.
     * Returns true if we find any entry of "DeploymentState.Deploying"/"DeploymentState.QUEUED"
     */
    private boolean isDeploymentHappening() {
        // Deploying and queued statuses are merged into one collection, so a single entry in
        // either state blocks the discard.
        Collection<DeploymentStatus> deploymentStatusCollection =
                deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.DEPLOYING);

        deploymentStatusCollection.addAll(deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.QUEUED));

        return deploymentStatusCollection.size() > 0;
    }

    /**
     * This method will do the syncers on all the delete objects modified and not committed
     *
     */
    private Map<ConfigEntity, ActionType> doSyncersForCommittedNoPredecessors(boolean abortIfSyncerFails) {
        long startTime = System.currentTimeMillis();
        // Each changed entity of a syncable type is mapped to its action; the map is reused by the
        // second pass.
        Map<ConfigEntity, ActionType> syncedObjects = deploymentRepository.getSyncedObjectsModifiedSinceLastDeployment(
                getSyncClassesForDiscard());
        
        for (Map.Entry<ConfigEntity, ActionType> syncedObject: syncedObjects.entrySet()) {
            ConfigEntity entity = syncedObject.getKey();
            Class clz = entity.getClass();
            ActionType action = syncedObject.getValue();
            try {
                // Only DEL is acted on here. CREATE and EDIT entries fall through the switch
                // untouched and are handled after the database removal.
                switch (action) {
                    case DEL:
                        ngfwSyncerResolver.delete(clz, entity);
                        break;
                }
            } catch (Throwable t) {
                // With aborting enabled, the failure propagates before anything is removed from
                // the database.
                if (abortIfSyncerFails) {
                    throw t;
                } else {
                    // Without aborting, the failure is logged and the loop goes on with the next
                    // entity, so the other deletions are still synced.
                    LOGGER.error("Ignoring Sync-delete failure with entity " + entity, t);
                }
            }
        }
        LOGGER.info("Sync Pending Changes took {} ms", System.currentTimeMillis() - startTime);
        return syncedObjects;
    }

    /**
     * This method will run the create and update syncers for all the changes since last deployment and not committed
     */
    private void doSyncersForDiscardPendingChanges(Map<ConfigEntity, ActionType> syncedObjects,
                                                   RepositoryParam params,
                                                   boolean abortIfSyncerFails) {

        // Entities are reloaded with three levels of references and the caller's user name, so
        // syncers see related objects as they are after the removal.
        RepositoryParam loadParam = new RepositoryParam().numRefLevels(3).userName(params.getUserName());

        for (Map.Entry<ConfigEntity, ActionType> syncedObject: syncedObjects.entrySet()) {
            ConfigEntity entity = syncedObject.getKey();
            Class clz = entity.getClass();
            // Fetch a fresh instance of the config entity with its relations loaded
            entity = this.deploymentRepository.getObjById(clz, entity.getNodeId(), loadParam);
            ActionType action = syncedObject.getValue();
            try {
                // DEL entries are skipped here because the first pass handled them.
                switch (action) {
                    case CREATE:
                        ngfwSyncerResolver.create(clz, entity);
                        break;
                    case EDIT:
                        ngfwSyncerResolver.update(clz, entity);
                        break;
                }
            } catch (Throwable t) {
                // Aborting here leaves the database already reverted, since removal happened
                // before this pass; the rest of the entities are not synced.
                if (abortIfSyncerFails) {
                    throw t;
                } else {
                    LOGGER.error("Ignoring Syncer failure with action " + action + " on entity " + entity, t);
                }
            }
        }
    }

    /**
     * This method is used to create a audit event for discard pending changes
     */
    private AuditDiscardPendingChangesEvent composeDiscardPendingChangesEvent(RepositoryParam params) {
        // The audit event records only the caller's IP address and user name from the request
        // parameters.
        String ip = params.getIpAddress();
        String name = params.getUserName();

        return new AuditDiscardPendingChangesEvent(ip, name);
    }

    /**
     * Fast path without locking once the set has been published.
     */
    private static Set<Class> getSyncClassesForDiscard() {
        if (null != syncClassesForDiscard) {
            return syncClassesForDiscard;
        }
        return initializeSyncClassesForDiscard();
    }
    
    /**
     * The second null check inside the synchronized method keeps two racing threads from both
     * scanning the classpath.
     */
    private static synchronized Set<Class> initializeSyncClassesForDiscard() {
        if (null != syncClassesForDiscard) {
            return syncClassesForDiscard;
        }
        LOGGER.debug("initializing syncClassesForDiscard");
        Set<Class> allSyncClassesForDiscard = new HashSet<>(9);
        Reflections reflections = ReflectionsProvider.getModelsReflections();
        // Returns an empty set but leaves the field null, so a later call tries the scan again.
        if (null == reflections) {
            LOGGER.error("no reflections object, cannot initialize syncClassesForDiscard");
            return Collections.emptySet();
        }

        // Null results from the scan become empty sets, so the stream steps below never see null.
        Set<Class<? extends SyncToPerl>> syncerClasses = Optional.ofNullable(reflections.getSubTypesOf(SyncToPerl.class)).orElse(Collections.emptySet());
        Set<Class<? extends SaveAndApply>> saveClasses = Optional.ofNullable(reflections.getSubTypesOf(SaveAndApply.class)).orElse(Collections.emptySet());
        // The types under either marker interface are joined, minus ManagementEntity subtypes; the
        // set collapses a type that implements both into one entry.
        allSyncClassesForDiscard.addAll(syncerClasses.stream()
                .filter(c -> !ManagementEntity.class.isAssignableFrom(c))
                .collect(Collectors.toSet()));
        allSyncClassesForDiscard.addAll(saveClasses.stream()
                .filter(c -> !ManagementEntity.class.isAssignableFrom(c))
                .collect(Collectors.toSet()));

        // The field is assigned only after the set is complete, so readers through the volatile
        // field never see a partial set.
        syncClassesForDiscard = allSyncClassesForDiscard;

        LOGGER.debug("initialized syncClassesForDiscard");
        return syncClassesForDiscard;
    }
}
