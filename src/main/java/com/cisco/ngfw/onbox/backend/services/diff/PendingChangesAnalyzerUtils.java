/*
 * Builds the list of pending changes made since the last deployment, one diff per modified
 * configuration entity. analyzeChangesSinceLastDeployment fetches deployed/committed pairs through
 * PendingChangesFetcher, skipping the classes that getConfigEntitiesToBeIgnored selects, and
 * passes each pair to getDiff. getDiff fills a missing deployed side from the deployment
 * repository and trims both sides to one level of references with ReferencePruner before
 * EntityDifferenceAnalyser compares them. getEntityChange then turns the analyser result into a
 * single decorated diff. Intrusion policies skip pruning and are reloaded through the template,
 * while intrusion rule groups keep a capped set of contained rules through pruning.
 */
package com.cisco.ngfw.onbox.backend.services.diff;

import com.cisco.ngfw.onbox.annotations.NoPendingChangesDiff;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.PendingChangesFetcher;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.util.PendingChangesReflectionsHelper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Utils that are used by pending changes analyzer impl
 */
class PendingChangesAnalyzerUtils {
    /**
     * Cap on contained rules kept per intrusion rule group when the caller passes no limit;
     * getDiff uses it only in that case.
     */
    private static final long DEFAULT_RULES_PC_LIMIT = 250;

    /**
     * Reference depth shared by every load and prune here, so the fetched, reloaded and pruned
     * entities are compared at the same depth.
     */
    static final int NUM_REF_LEVELS_TO_LOAD = 1;
    static final EntityTypeResolver ENTITY_TYPE_RESOLVER = new EntityTypeResolver();

    private PendingChangesAnalyzerUtils() {
    }

    /**
     * Returns one list of simple class names per "entitytype" EQUALS criterion, splitting each
     * value on commas, so a value naming two types yields a two-element list. With null criteria
     * the result is a single list holding ConfigEntity's simple name. Non-null criteria with no
     * matching entry give an empty outer list, not that default.
     */
    public static ImmutableList<List<String>> extractEntityTypesFromFilterCriteria(List<FilterCriteria> filterCriteria) {
        List<String> defaultEntityType = Lists.newArrayList(ConfigEntity.class.getSimpleName());
        ImmutableList<List<String>> entityTypes = ImmutableList.of(defaultEntityType);
        if(filterCriteria!=null) {
            entityTypes = FluentIterable.from(filterCriteria)
                    .filter(new Predicate<FilterCriteria>() {
                        @Override
                        public boolean apply(FilterCriteria input) {
                            return input.getKey().equals("entitytype") && input.getOperator().equals(FilterCriteria.Operator.EQUALS);
                        }
                    })
                    .transform(new Function<FilterCriteria, List<String>>() {
                        @Override
                        public List<String> apply(FilterCriteria input) {
                            String[] entityTypes = input.getValue().split(",");
                            List<String> entityTypesSimpleNames = Lists.newArrayList();
                            // converting entity type into simple name
                            for (String entityType : entityTypes) {
                                Class<?> clazz = ENTITY_TYPE_RESOLVER.classFromType(entityType);
                                entityTypesSimpleNames.add(clazz.getSimpleName());
                            }
                            return entityTypesSimpleNames;
                        }
                    })
                    .toList();
        }
        return entityTypes;
    }

    /**
     * Returns the diffs in fetch order; pairs whose analysis shows no create, update or delete are
     * dropped. skip and limit go to the fetcher, and limit is also passed on to cap intrusion rule
     * groups.
     */
    public static List<BaseEntityDiff> analyzeChangesSinceLastDeployment(List<List<String>> entityTypes, Long skip, Long limit,
                                                                         DeploymentRepository deploymentRepository,
                                                                         PendingChangesFetcher pendingChangesFetcher,
                                                                         NgfwTemplate template,
                                                                         EntityDifferenceAnalyser entityDifferenceAnalyser,
                                                                         ReferencePruner referencePruner) {

        // pending changes load only one level of references
        RepositoryParam param = new RepositoryParam().numRefLevels(PendingChangesAnalyzerUtils.NUM_REF_LEVELS_TO_LOAD);

        // fetch all objects modified since last deployment, each as a map of "deployed" and "committed" versions
        Iterable<Map<String, ConfigEntity>> committedToDeployedList = pendingChangesFetcher.
                fetchAllObjectsModifiedSinceLastDeployment(entityTypes,
                        skip,
                        limit,
                        param,
                        getConfigEntitiesToBeIgnored(PendingChangesAnalyserImpl.IGNORED_CLASSES));

        List<BaseEntityDiff> changes = new LinkedList<>();

        for (Map<String, ConfigEntity> committedToDeployed : committedToDeployedList) {

            // don't prune intrusion policies from their references, they are reloaded through the template instead.
            boolean isPruneNeeded = true;

            // Either side may be null: no deployed entry means a newly created entity, and no
            // committed entry means a deleted one.
            ConfigEntity deployed = committedToDeployed.get("deployed");
            ConfigEntity committed = committedToDeployed.get("committed");
            if (IntrusionPolicy.class.isInstance(deployed) || IntrusionPolicy.class.isInstance(committed)) {

                if (deployed != null) { // existing policy
                    // The reloaded policy replaces the fetched one, so the diff sees the policy as
                    // the template loads it at the shared depth.
                    deployed = template.load(IntrusionPolicy.class, deployed.getNodeId(), PendingChangesAnalyzerUtils.NUM_REF_LEVELS_TO_LOAD);
                }
                // Like deployed, committed is reloaded only when present, so a deleted policy
                // keeps a null committed side.
                if (committed != null) {
                    committed = template.load(IntrusionPolicy.class, committed.getNodeId(), PendingChangesAnalyzerUtils.NUM_REF_LEVELS_TO_LOAD);
                }

                // Reloaded policies are compared as loaded, with no pruned copy.
                isPruneNeeded = false;
            }

            EntityDiffAnalyserResult entityDiff = getDiff(deployed, committed, isPruneNeeded, entityDifferenceAnalyser,
                    referencePruner, deploymentRepository, limit);

            // add created/updated/deleted entity to list of changes
            BaseEntityDiff entityChanged = PendingChangesAnalyzerUtils.getEntityChange(entityDiff, committed);
            if (Objects.nonNull(entityChanged)) {
                changes.add(entityChanged);
            }
        }
        return changes;
    }

    @Nullable
    public static BaseEntityDiff getEntityChange(EntityDiffAnalyserResult entityDiff, ConfigEntity committed) {
        if (entityDiff.isDeleted()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getDeleted(), committed);
        } else if (entityDiff.isUpdated()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getUpdated(), committed);
        } else if (entityDiff.isCreated()) {
            return EntityDiffUtil.decorateEntityToHaveRequiredFields(entityDiff.getCreated(), committed);
        }
        return null;
    }


    /**
     * A null deployed side is replaced by the deploying version found by the committed entity's
     * UUID. When pruning is requested, both sides become pruned copies, so the analyser never sees
     * the caller's instances. Returns whatever the analyser reports for the pair.
     */
    public static EntityDiffAnalyserResult getDiff(ConfigEntity deployed, ConfigEntity committed, boolean isPruneNeeded,
                                                  EntityDifferenceAnalyser entityDifferenceAnalyser,
                                                  ReferencePruner referencePruner, DeploymentRepository deploymentRepository,
                                                  Long limit) {

        // when there is no deployed version, look up the deploying version by UUID
        deployed = Objects.isNull(deployed) ? getDeployingEntityByUuid(committed.getUuid(), deploymentRepository) : deployed;


        // The contained-rule sets are captured before pruning and set back on the pruned copies
        // afterwards, so the compared groups carry the captured, capped sets. For example, a group
        // with 400 contained rules and a null limit keeps the first 250 in the set's iteration
        // order on both sides.
        if (isPruneNeeded) {
            // For Rule Group objects keep only a limited number of contained rules across pruning
            if (IntrusionRuleGroup.class.isAssignableFrom(committed.getClass())) {
                // if no limit, then use the default limit
                limit = Objects.isNull(limit) ? DEFAULT_RULES_PC_LIMIT : limit;

                Set<String> cacheDeployedContainedRule = Objects.isNull(deployed) ?
                        null :
                        limitContainedRules(IntrusionRuleGroup.class.cast(deployed), limit);
                Set<String> cacheCommittedContainedRule = limitContainedRules(IntrusionRuleGroup.class.cast(committed), limit);
                deployed = pruneEntity(deployed, referencePruner);
                committed = pruneEntity(committed, referencePruner);
                if (!Objects.isNull(deployed)) {
                    IntrusionRuleGroup.class.cast(deployed).setContainedRules(cacheDeployedContainedRule);
                }
                IntrusionRuleGroup.class.cast(committed).setContainedRules(cacheCommittedContainedRule);
            } else {
                deployed = pruneEntity(deployed, referencePruner);
                committed = pruneEntity(committed, referencePruner);
            }
        }

        return entityDifferenceAnalyser.findChangesOfEntity(deployed, committed);
    }

    /**
     * Loads the deploying object at the shared reference depth; whatever the repository returns,
     * including null, becomes the deployed side of the diff.
     */
    public static ConfigEntity getDeployingEntityByUuid(String uuid, DeploymentRepository deploymentRepository) {

        RepositoryParam loadParam = new RepositoryParam().numRefLevels(PendingChangesAnalyzerUtils.NUM_REF_LEVELS_TO_LOAD);
        return deploymentRepository.getDeployingObjectByUuid(ConfigEntity.class, uuid, loadParam);
    }

    /**
     * Returns a pruned copy only when the entity's class has reference fields; otherwise the same
     * instance comes back unchanged, and a null entity stays null.
     */
    public static ConfigEntity pruneEntity(ConfigEntity entity, ReferencePruner referencePruner) {
        // prune references if the state has entity references
        if (isEntityClassHasEntityReferences(entity)) {
            // creates a copy of the entity, so we don't change any entity in memory,
            // be careful - the returned entity is a copy of the entity !!
            return referencePruner.createCopyWithPrunedReferences(entity, PendingChangesAnalyzerUtils.NUM_REF_LEVELS_TO_LOAD, false);
        }
        return entity;
    }

    /**
     * The lookup uses the exact runtime class, so a class counts as having references only if it
     * is a key in the reflection map with a non-empty field set.
     */
    public static boolean isEntityClassHasEntityReferences(ConfigEntity entity) {
        // entity may be null
        if (entity == null) {
            return false;
        }
        Class<? extends ConfigEntity> entityClass = entity.getClass();

        Map<Class<? extends Entity>, Set<Field>> entityClassToEntityReferences = PendingChangesReflectionsHelper.getEntityClassToEntityReferencesMap();
        return entityClassToEntityReferences.containsKey(entityClass) && !entityClassToEntityReferences.get(entityClass).isEmpty();
    }

    /**
     * Scans every ConfigEntity subtype known to the models reflections and keeps those annotated
     * with NoPendingChangesDiff or assignable to any of the given classes. An empty collection
     * leaves only the annotated classes.
     */
    public static Set<Class<? extends ConfigEntity>> getConfigEntitiesToBeIgnored(final Collection<Class> ignoredClasses) {
        Predicate<Class> isConfigEntityStateToBeIgnored = configEntityClass -> configEntityClass.isAnnotationPresent(NoPendingChangesDiff.class);
        Predicate<Class> isClassExtendsIgnoredClasses = configEntityClass -> ignoredClasses.stream().anyMatch(ignoredClass -> ignoredClass.isAssignableFrom(configEntityClass));
        Set<Class<? extends ConfigEntity>> returnedClasses =
                ReflectionsProvider.getModelsReflections().getSubTypesOf(ConfigEntity.class).stream()
                        .filter(isConfigEntityStateToBeIgnored.or(isClassExtendsIgnoredClasses))
                        .collect(Collectors.toSet());
        return returnedClasses;
    }

    /**
     * Stream.limit keeps at most limit elements in the set's iteration order, so which rules
     * survive depends on that order; a negative limit makes Stream.limit throw
     * IllegalArgumentException.
     */
    private static Set<String> limitContainedRules(IntrusionRuleGroup group, Long limit) {
        return group.getContainedRules().stream().limit(limit).collect(Collectors.toSet());
    }
}
