/*
 * Lists, counts and discards the config changes made since the last deployment. Listing turns
 * entity-type filters into lists of simple class names and caps the page size. It then fetches
 * committed/deployed pairs from the repository, leaving out subtypes of the ignored classes. Each
 * pair is diffed after optional reference pruning, and the change is decorated. Discarding refuses
 * while a forced deployment is pending or a deployment is running or queued. It first runs syncer
 * deletes, then removes the repository changes, then reloads each remaining entity and runs syncer
 * create or update, and finally logs an audit event. The syncer field is set per discard call, and
 * the sync-class set is a static cache filled once.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.util.PendingChangesPruningHelper;
import com.cisco.ngfw.onbox.backend.services.util.PendingChangesReflectionsHelper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExternalData;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.NGFWSyncer;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.audit.AuditDiscardPendingChangesEvent;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PendingChangesAnalyserImpl implements PendingChangesAnalyser {

    private static final Logger LOGGER = LoggerFactory.getLogger(PendingChangesAnalyserImpl.class);

    /**
     * Never used as-is for queries: it is expanded by getConfigEntitiesThatExtendIgnoredClasses
     * into every ConfigEntity subtype assignable to one of these classes, and that set is excluded
     * from listing and counting.
     */
    public static final Set<Class> IGNORED_CLASSES = Sets.newHashSet(NotDeployable.class, HAConfiguration.class, NonUserData.class);
    /**
     * Passed directly to the repository removal, unlike IGNORED_CLASSES which is expanded to
     * subtypes first; adds ExternalData to the listing exclusions.
     */
    private static final Set<Class> IGNORED_CLASSES_FOR_DISCARD = Sets.newHashSet(
        NotDeployable.class, HAConfiguration.class, NonUserData.class, ExternalData.class);

    // Classes passed explicitly to the repository when discarding pending changes
    private static final Set<Class> EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD = Sets.newHashSet(DeviceDNSSettings.class, WebUICertificate.class);

    /**
     * Filled lazily by initializeSyncClassesForDiscard under the class lock; volatile lets
     * getSyncClassesForDiscard read a fully built set without locking.
     */
    private static volatile Set<Class> syncClassesForDiscard;

    /**
     * Reference depth used when fetching the changed pairs and the depth beyond which the pruner
     * trims references before diffing.
     */
    private static final int NUM_REF_LEVELS_TO_LOAD = 1;
    private static final EntityTypeResolver ENTITY_TYPE_RESOLVER = new EntityTypeResolver();

    /**
     * Upper bound on the page size; analyzeChangesSinceLastDeployment replaces any larger or
     * missing limit with this value.
     */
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
	private PendingChangesPruningHelper pendingChangesPruningHelper;
    
    /**
     * Assigned from the application context at the start of each discardPendingChanges call and
     * read by both sync helpers, so those helpers must run after that assignment.
     */
    private NGFWSyncer ngfwSyncerResolver;
    
    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser#analyzeChangesSinceLastDeployment(java.util.Collection, java.lang.Long, java.lang.Long, java.util.List)
     */
    @Override
    @Transactional
    @ReadLock(timeout = 21_000l)
    public EntityList<BaseEntityDiff> analyzeChangesSinceLastDeployment(Collection<String> sortBy, Long skip, Long limit, List<FilterCriteria> filterCriteria)
			throws NGFWApplicationException {
    	
    	// Null filters give the single default list of ConfigEntity; see
    	// extractEntityTypesFromFilterCriteria for the other cases.
    	ImmutableList<List<String>> entityTypes = extractEntityTypesFromFilterCriteria(filterCriteria);
  
    	// Example: with a configured maximum of 200, a limit of null or 500 becomes 200 while 50
    	// stays 50; skip is passed through unchanged and may be null.
    	if (limit == null || limit > maxNumberOfItems ) {
			limit = maxNumberOfItems;
		}
    	
		EntityList<BaseEntityDiff> entityList = new EntityList<BaseEntityDiff>();
		List<BaseEntityDiff> changes = analyzeChangesSinceLastDeployment(entityTypes, skip, limit);
		// Counted by a separate query with the same types and exclusions but no paging, so it can
		// exceed the number of entities returned, for example when management users are skipped
		// from the page.
		int count = deploymentRepository.countAllObjectsModifiedSinceLastDeployment(entityTypes, getConfigEntitiesThatExtendIgnoredClasses(IGNORED_CLASSES));
		
		entityList.setEntities(changes);
		entityList.setCount(count);
        return entityList;
        
    }
    
    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser#countChangesSinceLastDeployment(java.util.List)
     */
    @Override
    @Transactional
    @ReadLock(timeout = 21_000l)
    public int countChangesSinceLastDeployment(List<FilterCriteria> filterCriteria) 
    		throws NGFWApplicationException {
    	
    	ImmutableList<List<String>> entityTypes = extractEntityTypesFromFilterCriteria(filterCriteria);    	
        // Same count query as in the listing method, without fetching or diffing any entity.
        return deploymentRepository.countAllObjectsModifiedSinceLastDeployment(entityTypes, getConfigEntitiesThatExtendIgnoredClasses(IGNORED_CLASSES));
    }
	
    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser#discardPendingChanges(com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
     */
    @Override
    @Transactional
    @WriteLock(timeout = 21_000l)
    public void discardPendingChanges(RepositoryParam param) throws NGFWApplicationException {

        // Discard is rejected while a forced deployment is flagged, before any syncer or
        // repository change is made.
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        if (deploymentInfo.getForceDeployment()) {
            LOGGER.info("Cannot discard pending changes as a forced-deployment is required");
            throw new ApplicationException("VAL.failedToDiscardPendingChanges");
        }
        // A DEPLOYING or QUEUED status also blocks the discard, so nothing is changed while a
        // deployment job exists.
        if (isDeploymentHappening()) {
            LOGGER.info("Cannot discard pending changes as a deployment job is running");
            throw new ApplicationException("VAL.cannotDiscardDuringDeploy");
        }
        //step 1: call syncer resolver with delete intention when no predecessor can be found.
        this.ngfwSyncerResolver = (NGFWSyncer) ApplicationContextUtils.getAppContext().getBean("NGFWSyncerResolver");
        // Without the resolver neither sync step can run, so the discard stops here before the
        // repository is modified.
        if (null == ngfwSyncerResolver) {
            //the resolver is required to discard, so throw if it is missing
            throw new ApplicationException("VAL.failedToDiscardPendingChanges");
        }

        // Read before the removal below so that the changed sync-relevant entities and their
        // actions are still known afterwards; only the DEL entries are synced at this point.
        Map<ConfigEntity, ActionType> syncMap = doSyncersForCommittedNoPredecessors();

        //step 2: delete committed entities, to use last deployed as commmitted
        //we need to filter out 
        //- not deployed (?)
        //- ha entities
        //- nonuser entities (internal)
        //- external entities (user)
        deploymentRepository.removeAllObjectsModifiedSinceLastDeployment(IGNORED_CLASSES_FOR_DISCARD, EXPLICITLY_INCLUDED_CLASSES_FOR_DISCARD);

        //step 3: call syncer with remaining, now sync up to the last deployed state
        doSyncersForDiscardPendingChanges(syncMap, param);
        
		//step 4:
		//audit the action
        AuditDiscardPendingChangesEvent event = composeDiscardPendingChangesEvent(param);
        // Logged last, so a discard that throws in any earlier step produces no audit event.
        auditService.log(event);
    }

    private boolean isDeploymentHappening() {
        // Both queries are merged into one collection; any status in either state counts as a
        // deployment in progress.
        Collection<DeploymentStatus> deploymentStatusCollection = deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.DEPLOYING);
        deploymentStatusCollection.addAll(deploymentRepository.getAllDeploymentStatuses(DeploymentStatus.DeploymentState.QUEUED));
        return deploymentStatusCollection.size() > 0;
    }

    /**
     * Fetches the changed entities of the cached sync classes, each mapped to its action, and
     * returns the map for the later create/update pass.
     */
    private Map<ConfigEntity, ActionType> doSyncersForCommittedNoPredecessors() {
        Map<ConfigEntity, ActionType> syncMap = deploymentRepository.getSyncedObjectsModifiedSinceLastDeployment(getSyncClassesForDiscard());
        for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
            ConfigEntity entity = entry.getKey();
            Class clz = entity.getClass();
            ActionType action = entry.getValue();
            // Only DEL is handled here; CREATE and EDIT wait until after the repository removal so
            // they can see the reverted state.
            switch (action) {
                case DEL:
                    this.ngfwSyncerResolver.delete(clz, entity);
                    break;
                default:
                    // nothing
            }
        }
        return syncMap;
    }

    /**
     * Second pass over the map built before the removal.
     */
    private void doSyncersForDiscardPendingChanges(Map<ConfigEntity, ActionType> syncMap, RepositoryParam param) {
        //param makes sure all nested entities are loaded as similar to writing them into the database
        //the synchronization methods might expect all nested objects to be fully filled in order to
        //take all the redundant data from the object and know how to react
        RepositoryParam loadParam = new RepositoryParam().numRefLevels(3).userName(param.getUserName());
        for (Map.Entry<ConfigEntity, ActionType> entry : syncMap.entrySet()) {
            ConfigEntity entity = entry.getKey();
            Class clz = entity.getClass();
            // Reloaded by node id after the removal, so the syncer receives the entity as it now
            // stands in the repository rather than the stale map key.
            entity = deploymentRepository.getObjById(clz, entity.getNodeId(), loadParam);
            ActionType action = entry.getValue();
            switch (action) {
                case CREATE:
                    this.ngfwSyncerResolver.create(clz, entity);
                    break;
                case EDIT:
                    this.ngfwSyncerResolver.update(clz, entity);
                    break;
                // DEL entries were already sent to the syncer before the removal.
                default:
                    // nothing for DEL, has been done ahead   
            }
        }
    }

    /**
     * Each fetched row is a map holding the committed and deployed copies of one entity; the
     * deployed copy may be null and is then looked up in getDiff.
     */
    private List<BaseEntityDiff> analyzeChangesSinceLastDeployment( List<List<String>> entityTypes, Long skip, Long limit) {
		RepositoryParam param = new RepositoryParam().numRefLevels(NUM_REF_LEVELS_TO_LOAD);
		
		Iterable<Map<String, ConfigEntity>> committedToDeployedList = deploymentRepository.fetchAllObjectsModifiedSinceLastDeployment(
            entityTypes, skip, limit, param, getConfigEntitiesThatExtendIgnoredClasses(IGNORED_CLASSES));

        List<BaseEntityDiff> changes = new LinkedList<>();
        
        for (Map<String, ConfigEntity> committedToDeployed : committedToDeployedList) {
            // Cleared only for intrusion policies, which are reloaded whole instead of being
            // pruned.
            boolean isPruneNeeded = true;
            ConfigEntity deployed = committedToDeployed.get("deployed");
            ConfigEntity committed = committedToDeployed.get("committed");

			// Filter management user change.
			if (User.class.isAssignableFrom(committed.getClass())) {
				User userCommitted = (User) committed;
				// Users whose service types contain MGMT are dropped from the page; a null or
				// empty service-type list keeps the user.
				if (CollectionUtils.isNotEmpty(userCommitted.getUserServiceTypes())
						&& userCommitted.getUserServiceTypes().contains(UserServiceType.MGMT)) {
					continue;
				}
			}

            // isInstance returns false for null, so a missing deployed copy does not throw here;
            // both copies are reloaded at depth 1 through the template.
            if (IntrusionPolicy.class.isInstance(deployed) || IntrusionPolicy.class.isInstance(committed)) {
                if (null != deployed) {
                    deployed = template.load(IntrusionPolicy.class, deployed.getNodeId(), 1);
                }
                committed = template.load(IntrusionPolicy.class, committed.getNodeId(), 1);
                isPruneNeeded = false;
            }
            EntityDiffAnalyserResult entityDiff = getDiff(deployed, committed, isPruneNeeded);
            // Returns null when the diff reports no deletion, update or creation, and such
            // entities are not added.
            BaseEntityDiff entityChanged = getEntityChange(entityDiff, committed);

            if (Objects.nonNull(entityChanged)) {
                changes.add(entityChanged);
            }
		}
		return changes;
	}

	@Nullable
	private static BaseEntityDiff getEntityChange(EntityDiffAnalyserResult entityDiff, ConfigEntity committed) {
		// Checked in the order deleted, updated, created, so the first true flag decides which
		// diff is returned.
		if (entityDiff.isDeleted()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getDeleted(), committed);
		}
		if (entityDiff.isUpdated()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getUpdated(), committed);
		}
		if (entityDiff.isCreated()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getCreated(), committed);
		}
		return null;
	}
	
	private EntityDiffAnalyserResult getDiff(ConfigEntity deployed, ConfigEntity committed, boolean isPruneNeeded) {
		// When the pair has no deployed copy, the deploying object with the committed copy's uuid
		// is loaded at depth 1 in its place.
		deployed = Objects.isNull(deployed) ? getDeployingEntityByUuid(committed.getUuid()) : deployed;

		// Both sides are pruned to the same depth with pruneEntitiesWithNoUuid false, so the
		// analyser compares them at equal depth.
		if (isPruneNeeded) {
			deployed = populateReferenceFieldsIfNecessary(deployed, false, NUM_REF_LEVELS_TO_LOAD);
			committed = populateReferenceFieldsIfNecessary(committed, false, NUM_REF_LEVELS_TO_LOAD);
		}

		return entityDifferenceAnalyser.findChangesOfEntity(deployed, committed);
	}
	
	private ConfigEntity populateReferenceFieldsIfNecessary(ConfigEntity entityToUpdate,
			boolean pruneEntitiesWithNoUuid, int numRefLevels) {

		// The returned reference is always the argument itself; any trimming happens through the
		// pruner on the decorated object.
		if (entityToUpdate != null) {
			Class<? extends ConfigEntity> entityClass = entityToUpdate.getClass();
			Map<Class<? extends Entity>, Set<Field>> entityClassToEntityReferences = PendingChangesReflectionsHelper.getEntityClassToEntityReferencesMap();	
			// Only classes listed in the reflections map with at least one reference field are
			// pruned; null entities and other classes pass through untouched.
			if (entityClassToEntityReferences.containsKey(entityClass)
					&& !entityClassToEntityReferences.get(entityClass).isEmpty()) {
				referencePruner.pruneReferencesOnLevelMoreThan(pendingChangesPruningHelper.decorateEntityToPruneToHaveValidFieldsReferences(entityToUpdate), numRefLevels, pruneEntitiesWithNoUuid);
			}
		}

		return entityToUpdate;
	}
	
	/**
	 * Example: a null list gives [["ConfigEntity"]]; filters [entitytype EQUALS "typeA,typeB"]
	 * give one inner list of the two resolved simple names; a non-null list with no EQUALS
	 * entitytype filter gives an empty outer list, not the default.
	 */
	private ImmutableList<List<String>> extractEntityTypesFromFilterCriteria(List<FilterCriteria> filterCriteria) {

		List<String> defaultEntityType = Lists.newArrayList(ConfigEntity.class.getSimpleName());
    	ImmutableList<List<String>> entityTypes = ImmutableList.<List<String>>of(defaultEntityType);
		
		if (filterCriteria != null) {
			entityTypes = FluentIterable.from(filterCriteria)
					.filter(new Predicate<FilterCriteria>() {
						@Override
						public boolean apply(@Nullable FilterCriteria input) {
							// The key comparison is case-sensitive, and filters on other keys or
							// with other operators are ignored here.
							return input.getKey().equals("entitytype")
									&& input.getOperator().equals(FilterCriteria.Operator.EQUALS);
						}
					}).transform(new Function<FilterCriteria, List<String>>() {
						@Override
						public List<String> apply(FilterCriteria input) {
							// Split on commas with no trimming, so each piece, spaces included,
							// goes to the resolver as-is.
							String[] entityTypes = input.getValue().split(",");
							List<String> entityTypesSimpleNames = new ArrayList<>();
							for (String entityType : entityTypes) {
								// Each type string is mapped to a class and replaced by its simple
								// name, the form the repository queries receive.
								Class<?> clazz = ENTITY_TYPE_RESOLVER.classFromType(entityType);
								entityTypesSimpleNames.add(clazz.getSimpleName());
							}
							return entityTypesSimpleNames;
						}
					}).toList();
		}
		
		return entityTypes;
    }
	
	private AuditDiscardPendingChangesEvent composeDiscardPendingChangesEvent(RepositoryParam params) {
		// The audit event carries only the caller's IP address and user name from the request
		// parameters.
		String ip = params.getIpAddress();
		String name = params.getUserName();
		
		return new AuditDiscardPendingChangesEvent(ip, name);
	}
	
	private static Set<Class<? extends ConfigEntity>> getConfigEntitiesThatExtendIgnoredClasses(Collection<Class> ignoredClasses){
		// Recomputed on every call by scanning all ConfigEntity subtypes; example: a subtype that
		// implements NotDeployable is kept and thus excluded from the change queries.
		return ReflectionsProvider.getModelsReflections().getSubTypesOf(ConfigEntity.class).stream()
				.filter(configEntityClass -> ignoredClasses.stream()
                .anyMatch(ignoredClass -> ignoredClass.isAssignableFrom(configEntityClass)))
				.collect(Collectors.toSet());
	}

    private ConfigEntity getDeployingEntityByUuid(String uuid) {
        RepositoryParam loadParam = new RepositoryParam().numRefLevels(1);
        return deploymentRepository.getDeployingObjectByUuid(ConfigEntity.class, uuid, loadParam);
    }


    /**
     * Fast path once the cache is set; the first callers fall through to the synchronized
     * initializer.
     */
    private static Set<Class> getSyncClassesForDiscard() {
        if (null != syncClassesForDiscard) {
            return syncClassesForDiscard;
        }
        return initializeSyncClassesForDiscard();

    }
    private static synchronized Set<Class> initializeSyncClassesForDiscard() {
        // Checked again under the lock so that two threads racing past the fast path build the set
        // only once.
        if (null != syncClassesForDiscard) {
            return syncClassesForDiscard;
        }
        LOGGER.debug("initializing syncClassesForDiscard");
        final Set<Class> allSyncClassesForDiscard = new HashSet<>(9);
        Reflections reflections = ReflectionsProvider.getModelsReflections();

        // An empty set is returned without being cached, so a later call tries the initialization
        // again.
        if (null == reflections) {
            LOGGER.error("no reflections object, cannot initialize syncClassesForDiscard");
            return Collections.emptySet();
        }
        // A null result from the scan is treated as no subtypes.
        Set<Class<? extends SyncToPerl>> syncerClasses = Optional.ofNullable(reflections.getSubTypesOf(SyncToPerl.class)).orElse(Collections.emptySet());
        Set<Class<? extends SaveAndApply>> saveClasses = Optional.ofNullable(reflections.getSubTypesOf(SaveAndApply.class)).orElse(Collections.emptySet());

        // The set is the union of SyncToPerl and SaveAndApply subtypes, with every
        // ManagementEntity subtype removed from both.
        allSyncClassesForDiscard.addAll(syncerClasses.stream().filter((c) -> !ManagementEntity.class.isAssignableFrom(c)).collect(Collectors.toSet()));
        allSyncClassesForDiscard.addAll(saveClasses.stream().filter((c) -> !ManagementEntity.class.isAssignableFrom(c)).collect(Collectors.toSet()));

        // Assigned only after the set is complete, so readers of the volatile field never see a
        // partly filled set.
        syncClassesForDiscard = allSyncClassesForDiscard;
        LOGGER.debug("initialized syncClassesForDiscard");
        return syncClassesForDiscard;
    }
}
