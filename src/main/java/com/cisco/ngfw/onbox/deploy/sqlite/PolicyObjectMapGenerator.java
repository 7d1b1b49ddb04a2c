/*
 * Works out which configuration objects the deploying access, identity and SSL policies and their
 * rules reach, as policy-to-object pairs. Once at startup, initializeTypesToFind reads every
 * PolicyObjectMapFeatureInfo subtype and walks model field types breadth-first from their root
 * classes to fill the static class sets. On its first call for a deploy, findAllMappingEntries
 * caches the policies and rule node ids in the DeployRuntime, then each call handles one page of
 * up to 100 rules of each kind. For each page, the inherited findReferenceDescendantsOfTypes finds
 * the objects those policies and rules reach, rule results are folded into their policies, and the
 * entities are loaded to build PolicyObjectMapEntry pairs. A ThreadLocal holds the runtime during
 * a call so the helpers can reach it.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.backend.util.ReferenceGraphWalker;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.utils.DeviceLogSettingsExporterUtils;
import com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap.PolicyObjectMapFeatureInfo;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.utils.ReflectionsProvider;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates a map of policies (access policy, rules, identity policy,
 * identity rules, etc) and the sub-objects they use.
 */
@Component
public class PolicyObjectMapGenerator extends ReferenceGraphWalker {
    // perl export classes are the union of all the classes, and their subclasses, that are referenced by the
    // {@link PolicyObjectMapFeatureInfo} classes, minus the excluded and ignored ones
    public static Set<Class<? extends ConfigEntity>> PERL_EXPORT_CLASSES = null;

    /**
     * Classes from each feature info's getClassesForExclusion. The startup walk never scans their
     * fields and never adds them to PERL_EXPORT_CLASSES, and findAllMappingEntries passes them to
     * the reference walk as the types to exclude.
     */
    public static Set<Class<? extends ConfigEntity>> COMPLETELY_EXCLUDE = null;

    // the roots, which are referenced by the feature info classes
    public static Set<Class<? extends ConfigEntity>> ROOT_ENTITIES = null;

    // ROOT_ENTITIES that are top level, i.e. things users deal with directly. these are marked "true" in the
    // feature info classes
    public static Set<Class<? extends ConfigEntity>> TOP_LEVEL_ENTITIES = null;

    /**
     * A pair is added only when one feature info's roots include both a ContainedObject subtype
     * and a ContainerObject subtype. If a feature info has several roots of one kind, the last one
     * seen in its map's iteration order is kept.
     */
    public static Map<Class<?>, Class<?>> ROOT_CONTAINED_TO_CONTAINER_MAP = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyObjectMapGenerator.class);

    //number of rules of each kind handled per page
    protected static final int PAGE_SIZE = 100;

    //keys for storing data in the DeployRuntime cache
    private static final String IDENTITY_POLICY_KEY = "policyobjectmap_IdentityPolicy";
    private static final String ACCESS_POLICY_KEY = "policyobjectmap_AccessPolicy";
    private static final String SSL_POLICY_KEY = "policyobjectmap_SSLPolicy";

    /**
     * The rule keys hold lists of node ids built from sets, so each id appears once and the order
     * is the HashSet's, not the rule order.
     */
    private static final String IDENTITY_RULES_KEY = "policyobjectmap_IdentityRules";
    private static final String ACCESS_RULES_KEY = "policyobjectmap_AccessRules";
    private static final String SSL_RULES_KEY = "policyobjectmap_SSLRules";

    /**
     * Expands the policy and rule types into their leaf classes, so that deploy entries can be
     * looked up by concrete type.
     */
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Set at the start of findAllMappingEntries. initializePolicyAndRulesInCache reads the runtime
     * from here, not from its parameter, so it must run while this is set. Because the value is
     * per thread, deploys running on different threads do not see each other's runtime.
     */
    private ThreadLocal<DeployRuntime> deployRuntimeHolder = new ThreadLocal<DeployRuntime>();

    @SuppressWarnings("unchecked")
    @PostConstruct
    protected void initializeTypesToFind() {
        // Classes whose declared fields have already been scanned. This stops cycles between model
        // classes, for example a class with a field of its own type.
        final Set<Class> seenClasses = new HashSet<>();
        final Queue<Class> classesToScan;
        final Set<Class<? extends IdEntity>> classesAsRoots;

        // the resulting set of classes are ones for which we -do- want to create map entries
        PERL_EXPORT_CLASSES = new HashSet<>();
        // Scanning by the package name of PolicyObjectMapFeatureInfo limits the search to feature
        // info classes under that package.
        final Package policyObjectMapPkg = PolicyObjectMapFeatureInfo.class.getPackage();
        final Reflections policyObjectMapFeatureInfoReflections =
                new Reflections(policyObjectMapPkg.getName(), new Scanner[0]);
        final Set<Class<?>> classesToCompletelyExclude = new HashSet<>(1);
        // the resulting set of classes are ones for which we may -not- want to create map entries
        final Set<Class<?>> classesToExcludeFromMapTable = new HashSet<>(6);
        classesAsRoots = new HashSet<>(6);
        final Set<Class<?>> classesToExplicitlyInclude = new HashSet<>(3);

        TOP_LEVEL_ENTITIES = new HashSet<>();
        ROOT_CONTAINED_TO_CONTAINER_MAP = new HashMap<>();

        // Each subtype is instantiated with its no-argument constructor, so every feature info
        // class needs an accessible one.
        final Set<Class<? extends PolicyObjectMapFeatureInfo>> featureInfoClzSet = policyObjectMapFeatureInfoReflections.getSubTypesOf(
                PolicyObjectMapFeatureInfo.class);
        for (Class<? extends PolicyObjectMapFeatureInfo> featureInfoClz : featureInfoClzSet) {
            PolicyObjectMapFeatureInfo featureInfo;
            try {
                featureInfo = featureInfoClz.newInstance();
                classesToExplicitlyInclude.addAll(featureInfo.getAdditionalRequiredClasses());
                classesToCompletelyExclude.addAll(featureInfo.getClassesForExclusion());
                classesToExcludeFromMapTable.addAll(featureInfo.getClassesToIgnore());
                classesAsRoots.addAll(featureInfo.getClassesForRoots().keySet());
                // if feature info file contains a container/contained entity, remember those roots
                Class<?> containedClz = null;
                Class<?> containerClz = null;
                for (Map.Entry<Class<? extends IdEntity>, Boolean> entry : featureInfo.getClassesForRoots().entrySet()) {
                    // A true value marks a root the user works with directly. Every root, whether
                    // true or false, still goes into classesAsRoots.
                    if (entry.getValue()) {
                        TOP_LEVEL_ENTITIES.add((Class<? extends ConfigEntity>) entry.getKey());
                    }
                    // ContainedObject is tested first, so a class that implements both interfaces
                    // is treated as contained.
                    if (ContainedObject.class.isAssignableFrom(entry.getKey())) {
                        containedClz = entry.getKey();
                    } else if (ContainerObject.class.isAssignableFrom(entry.getKey())) {
                        containerClz = entry.getKey();
                    }
                }
                // For example, roots {X: a ContainedObject, Y: a ContainerObject} give X -> Y. A
                // feature info with only one of the two adds nothing.
                if (null != containedClz && null != containerClz) {
                    LOGGER.info("found a container " + containerClz.getSimpleName() + " with contained " +
                                containedClz.getSimpleName());
                    ROOT_CONTAINED_TO_CONTAINER_MAP.put(containedClz, containerClz);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                LOGGER.error(
                        "failed to get class information from feature info class " + featureInfoClz.getSimpleName());
                LOGGER.error(e.getMessage());
                LOGGER.error(ExceptionUtils.getStackTrace(e));
            }
        }

        ROOT_ENTITIES = new HashSet<>(classesAsRoots.size());
        classesAsRoots.stream().forEach(t -> ROOT_ENTITIES.add((Class<? extends ConfigEntity>) t));

        // The queue is seeded with the roots. A root enters PERL_EXPORT_CLASSES only if some
        // scanned field reaches it or it is listed as explicitly included, because only field
        // types are added below.
        classesToScan = new LinkedList<>();
        classesToScan.addAll(classesAsRoots);

        COMPLETELY_EXCLUDE = new HashSet<>(classesToCompletelyExclude.size());
        classesToCompletelyExclude.stream().forEach(t -> COMPLETELY_EXCLUDE.add((Class<? extends ConfigEntity>) t));

        // The model Reflections is used to find every subtype of a field's type, so a field
        // declared with a base type also brings in its concrete subclasses.
        Reflections modelReflections = ReflectionsProvider.getModelsReflections();

        Class clz;
        // breadth-first walk over the field types reachable from the roots
        while (!classesToScan.isEmpty()) {
            clz = classesToScan.poll();

            // A class can be queued more than once before it is scanned, so repeats are dropped
            // here. Excluded classes are dropped without scanning, so nothing reachable only
            // through them is found.
            if (seenClasses.contains(clz) || classesToCompletelyExclude.contains(clz)) {
                continue;
            }

            seenClasses.add(clz);

            // getDeclaredFields returns only this class's own fields. Inherited fields are read
            // only when the superclass itself is dequeued.
            Field[] fields = clz.getDeclaredFields();

            for (Field field : fields) {
                Class fieldClz = field.getType();

                // field is a list and has parameterized types, for example List<NatRule>
                if (Collection.class.isAssignableFrom(fieldClz)) {
                    // Takes the first type argument as the element class, so a field typed
                    // List<NatRule> is treated as NatRule. This depends on the field being
                    // declared with a concrete class as its type argument.
                    ParameterizedType parameterizedType = (ParameterizedType) (field.getGenericType());
                    Type[] actualTypes = parameterizedType.getActualTypeArguments();
                    fieldClz = (Class) actualTypes[0];
                }

                Set<Class> subTypesOfField = modelReflections.getSubTypesOf(fieldClz);
                subTypesOfField.add(fieldClz);
                // Removing classes that were already scanned keeps them out of the queue.
                // Unscanned classes may still be queued twice, and the check at the head of the
                // loop handles that.
                subTypesOfField.removeAll(seenClasses);

                for (Class subType : subTypesOfField) {
                    // Types not assignable to Entity, such as String, are neither walked nor
                    // exported.
                    if (Entity.class.isAssignableFrom(subType)) {
                        classesToScan.add(subType);
                        // A subtype is exported only if it is a ConfigEntity, not an
                        // ExportToSqlite, not excluded, and its Class.toString does not end in
                        // "Base". For example, a class named CountryBase fails the last test and
                        // is skipped, though it is still walked.
                        if (ConfigEntity.class.isAssignableFrom(subType) &&
                            !ExportToSqlite.class.isAssignableFrom(subType) &&
                            !classesToCompletelyExclude.contains(subType) && !subType.toString().endsWith("Base")) {
                            PERL_EXPORT_CLASSES.add(subType);
                        }
                    }
                }
            }
        }

        // Explicit inclusions skip the checks above. Ignored classes are removed last, so a class
        // that is both included and ignored ends up excluded.
        classesToExplicitlyInclude.stream().forEach(t -> PERL_EXPORT_CLASSES.add((Class<? extends ConfigEntity>) t));
        PERL_EXPORT_CLASSES.removeAll(classesToExcludeFromMapTable);
    }

    /**
     * Stores the policies and the id's of all the incoming rules in the cache
     * to be used later when performing the actual lookup in the new object map.
     */
    @SuppressWarnings("unchecked")
    private void initializePolicyAndRulesInCache(DeployRuntime deployRuntime) {
        // The six base types are expanded to their leaf classes because deploy entries are looked
        // up by their concrete model class.
        Set<Class<? extends IdEntity>> leafClasses = idEntityClassNameUtil.getAllLeafClasses(
                AccessPolicy.class,
                IdentityPolicy.class,
                SSLPolicy.class,
                AccessRule.class,
                IdentityRule.class,
                SSLRule.class);

        // Reads the runtime through deployRuntimeHolder, not the parameter. Calling this while the
        // holder is empty would fail.
        Iterator<ConfigEntityDeployEntry> it = deployRuntimeHolder.get().getConfigEntityDeployEntriesProcessor().
                getEntriesByLeafTypes(leafClasses);

        AccessPolicy accessPolicy = null;
        IdentityPolicy identityPolicy = null;
        SSLPolicy sslPolicy = null;
        
        List<Long> accessRuleNodeIds = null;
        List<Long> identityRuleNodeIds = null;
        List<Long> sslRuleNodeIds = null;
        
        Set<Long> accessRuleNodeIdSet = new HashSet<Long>();
        Set<Long> identityRuleNodeIdSet = new HashSet<Long>();
        Set<Long> sslRuleNodeIdSet = new HashSet<Long>();
        
        while (it.hasNext()) {
            ConfigEntityDeployEntry configEntityDeployEntry = it.next();
            
            // Deleted entries are skipped, so removed policies and rules are neither cached nor
            // used as walk sources.
            if (configEntityDeployEntry.getAction() == ActionType.DEL_CONTAINED || 
                    configEntityDeployEntry.getAction() == ActionType.DEL) {
                continue;
            }
            
            Class<?> modelClass = configEntityDeployEntry.getModelClass();
            
            // If more than one entry of the same policy type passes, the last one in iterator
            // order is kept.
            if (AccessPolicy.class.isAssignableFrom(modelClass)) {
                accessPolicy = (AccessPolicy) configEntityDeployEntry.getDeployingOrDeployedEntity();
                
            } else if (IdentityPolicy.class.isAssignableFrom(modelClass)) {
                identityPolicy = (IdentityPolicy) configEntityDeployEntry.getDeployingOrDeployedEntity();
                
            } else if (SSLPolicy.class.isAssignableFrom(modelClass)) {
                sslPolicy = (SSLPolicy) configEntityDeployEntry.getDeployingOrDeployedEntity();
                
            } else if (AccessRule.class.isAssignableFrom(modelClass)) {
                // For rules only the node id is kept; the walk and the later entity load work from
                // ids. The set merges duplicate ids.
                accessRuleNodeIdSet.add(configEntityDeployEntry.getDeployingOrDeployedNodeId());
                
            } else if (IdentityRule.class.isAssignableFrom(modelClass)) {
                identityRuleNodeIdSet.add(configEntityDeployEntry.getDeployingOrDeployedNodeId());
                
            } else if (SSLRule.class.isAssignableFrom(modelClass)) {
                sslRuleNodeIdSet.add(configEntityDeployEntry.getDeployingOrDeployedNodeId());
            }
        }
        
        // Sets are copied to lists so findAllMappingEntries can cut pages with subList. A page
        // therefore follows HashSet order, not rule order.
        accessRuleNodeIds = new ArrayList<Long>(accessRuleNodeIdSet);
        identityRuleNodeIds = new ArrayList<Long>(identityRuleNodeIdSet);
        sslRuleNodeIds = new ArrayList<Long>(sslRuleNodeIdSet);
        
        // A missing policy is cached as null. findAllMappingEntries takes a null access policy to
        // mean the cache is not set up, so without an access policy this method runs again on
        // every call.
        deployRuntimeHolder.get().putCachedData(ACCESS_POLICY_KEY, accessPolicy);
        deployRuntimeHolder.get().putCachedData(IDENTITY_POLICY_KEY, identityPolicy);
        deployRuntimeHolder.get().putCachedData(SSL_POLICY_KEY, sslPolicy);
        deployRuntimeHolder.get().putCachedData(ACCESS_RULES_KEY, accessRuleNodeIds);
        deployRuntimeHolder.get().putCachedData(IDENTITY_RULES_KEY, identityRuleNodeIds);
        deployRuntimeHolder.get().putCachedData(SSL_RULES_KEY, sslRuleNodeIds);
        
        LOGGER.info("access rule count -- " + accessRuleNodeIdSet.size());
        LOGGER.info("identity rule count -- " + identityRuleNodeIdSet.size());
        LOGGER.info("ssl rule count -- " + sslRuleNodeIdSet.size());
        
        accessRuleNodeIds = new ArrayList<Long>(accessRuleNodeIdSet);
        identityRuleNodeIds = new ArrayList<Long>(identityRuleNodeIdSet);
        sslRuleNodeIds = new ArrayList<Long>(sslRuleNodeIdSet);
        
        deployRuntimeHolder.get().putCachedData(ACCESS_POLICY_KEY, accessPolicy);
        deployRuntimeHolder.get().putCachedData(IDENTITY_POLICY_KEY, identityPolicy);
        deployRuntimeHolder.get().putCachedData(SSL_POLICY_KEY, sslPolicy);
        deployRuntimeHolder.get().putCachedData(ACCESS_RULES_KEY, accessRuleNodeIds);
        deployRuntimeHolder.get().putCachedData(IDENTITY_RULES_KEY, identityRuleNodeIds);
        deployRuntimeHolder.get().putCachedData(SSL_RULES_KEY, sslRuleNodeIds);
        
        LOGGER.info("exiting initializePolicyAndRulesInCache");
    }

    /**
     * @param deployRuntime runtime of the current deploy, used for cached policies and rules
     * @param counter index of the page of rules to check; returns null when a page past the first has no rules
     */
    public PolicyObjectMapInfo findAllMappingEntries(DeployRuntime deployRuntime, int counter) {
        PolicyObjectMapInfo mapInfo = new PolicyObjectMapInfo();
        // Must be set before anything else, because initializePolicyAndRulesInCache and the
        // log-settings lookup read the runtime from the holder.
        deployRuntimeHolder.set(deployRuntime);
        
        AccessPolicy accessPolicy = (AccessPolicy) deployRuntimeHolder.get().getCachedData(ACCESS_POLICY_KEY);
        IdentityPolicy identityPolicy = null;
        SSLPolicy sslPolicy = null;
        
        List<Long> accessRuleNodeIds = null;
        List<Long> identityRuleNodeIds = null;
        List<Long> sslRuleNodeIds = null;
        
        // A missing access policy is the only sign that this deploy's cache has not been filled
        // yet.
        if (null == accessPolicy) {
            // if this is the first time being called in deploy runtime,
            // initialize incoming rules in cache
            initializePolicyAndRulesInCache(deployRuntime);
            accessPolicy = (AccessPolicy) deployRuntimeHolder.get().getCachedData(ACCESS_POLICY_KEY);
        }
        
        identityPolicy = (IdentityPolicy) deployRuntimeHolder.get().getCachedData(IDENTITY_POLICY_KEY);
        sslPolicy = (SSLPolicy) deployRuntimeHolder.get().getCachedData(SSL_POLICY_KEY);
        
        accessRuleNodeIds = (List<Long>) deployRuntimeHolder.get().getCachedData(ACCESS_RULES_KEY);
        identityRuleNodeIds = (List<Long>) deployRuntimeHolder.get().getCachedData(IDENTITY_RULES_KEY);
        sslRuleNodeIds = (List<Long>) deployRuntimeHolder.get().getCachedData(SSL_RULES_KEY);
        
        // Each kind stays empty when its rules end before this page starts.
        List<Long> accessRuleIdsToCheck = Collections.EMPTY_LIST;
        List<Long> identityRuleIdsToCheck = Collections.EMPTY_LIST;
        List<Long> sslRuleIdsToCheck = Collections.EMPTY_LIST;
        
        // Example with 250 rule ids and PAGE_SIZE 100. Counter 0 gives [0,100) and counter 1 gives
        // [100,200). Counter 2 gives [200,250), because 250 <= 300. At counter 3, 250 > 300 is
        // false, so the list stays empty. subList returns a view of the cached list.
        if (accessRuleNodeIds.size() > counter * PAGE_SIZE) {
            if (accessRuleNodeIds.size() <= (counter + 1) * PAGE_SIZE) {
                accessRuleIdsToCheck = accessRuleNodeIds.subList(
                        counter * PAGE_SIZE, accessRuleNodeIds.size());
                
            } else {
                accessRuleIdsToCheck = accessRuleNodeIds.subList(
                        counter * PAGE_SIZE, (counter + 1) * PAGE_SIZE);
            }
        }
        
        // Identity rules, and SSL rules below, are paged with the same counter and bounds. Their
        // page numbers line up with the access rules' pages even when the kinds differ in length.
        if (identityRuleNodeIds.size() > counter * PAGE_SIZE) {
            if (identityRuleNodeIds.size() <= (counter + 1) * PAGE_SIZE) {
                identityRuleIdsToCheck = identityRuleNodeIds.subList(
                        counter * PAGE_SIZE, identityRuleNodeIds.size());
                
            } else {
                identityRuleIdsToCheck = identityRuleNodeIds.subList(
                        counter * PAGE_SIZE, (counter + 1) * PAGE_SIZE);
            }
        }
        
        if (sslRuleNodeIds.size() > counter * PAGE_SIZE) {
            if (sslRuleNodeIds.size() <= (counter + 1) * PAGE_SIZE) {
                sslRuleIdsToCheck = sslRuleNodeIds.subList(
                        counter * PAGE_SIZE, sslRuleNodeIds.size());
                
            } else {
                sslRuleIdsToCheck = sslRuleNodeIds.subList(
                        counter * PAGE_SIZE, (counter + 1) * PAGE_SIZE);
            }
        }
        
        // Page 0 never returns null, so the policies are mapped even with no rules at all. A later
        // page returns null only when all three kinds have run past their ends.
        if (accessRuleIdsToCheck.isEmpty() && identityRuleIdsToCheck.isEmpty() && sslRuleIdsToCheck.isEmpty() && (counter > 0)) {
            return null;
        }
        
        // With no access policy the result keeps its empty default collections.
        if(accessPolicy != null) {
            mapInfo.mapEntries = new HashSet<PolicyObjectMapEntry>(2);

            // The policies and the rules of this page are used as sources;
            // descendants found for rules are moved to their policies.
            mapInfo.rootPolicyEntities.add(accessPolicy);
            if (identityPolicy != null) {
                mapInfo.rootPolicyEntities.add(identityPolicy);
            }
            if (sslPolicy != null) {
                mapInfo.rootPolicyEntities.add(sslPolicy);
            }
            // The policies are sources on every page, so their direct references are found again
            // and their entries come back on each page. Within a page, the HashSet made by
            // generateMapEntries merges them.
            List<Long> sourceNodeIds = new ArrayList<Long>();
            sourceNodeIds.add(accessPolicy.getNodeId());
            if (identityPolicy != null) {
                sourceNodeIds.add(identityPolicy.getNodeId());
            }
            if (sslPolicy != null) {
                sourceNodeIds.add(sslPolicy.getNodeId());
            }
            sourceNodeIds.addAll(accessRuleIdsToCheck);
            sourceNodeIds.addAll(identityRuleIdsToCheck);
            sourceNodeIds.addAll(sslRuleIdsToCheck);
            // Passes the startup class sets as the types to find and the types to skip. The result
            // is keyed by source node id, which is how the next step locates the policy and rule
            // keys.
            Map<Long, Set<Long>> rootSourceToDescendants = findReferenceDescendantsOfTypes(sourceNodeIds, PERL_EXPORT_CLASSES, COMPLETELY_EXCLUDE);
            repairSourceToDescendantsMap(rootSourceToDescendants, accessPolicy, identityPolicy, sslPolicy,
                    accessRuleIdsToCheck, identityRuleIdsToCheck, sslRuleIdsToCheck);
            mapInfo.mapEntries = generateMapEntries(rootSourceToDescendants);
            
            // Done only on page 0, so the syslog pair is added once per deploy, not once per page.
            if (counter == 0) {
                //Map the access policy to the syslog server used for file malware event logging.
                DeviceLogSettings deviceLogSettings = DeviceLogSettingsExporterUtils.getApplyingDeviceLogSettingsObject(deployRuntimeHolder.get());
                SyslogServerLogFilter syslogServerFilter = deviceLogSettings.getSyslogServerLogFilter();
                if (syslogServerFilter != null && syslogServerFilter.getFileMalwareLogging() != null && syslogServerFilter.getFileMalwareLogging().getLoggingEnabled()) {
                    SyslogServer fileMalwareSyslogServer = syslogServerFilter.getFileMalwareLogging().getSyslogServer();
                    // This entry is built directly from the log settings, not found by the
                    // reference walk, because the syslog server is linked to the access policy
                    // through device settings rather than through the policy's own references.
                    PolicyObjectMapEntry accessPolicyFileMalwareSyslogServer = new PolicyObjectMapEntry(accessPolicy, fileMalwareSyslogServer);
                    mapInfo.mapEntries.add(accessPolicyFileMalwareSyslogServer);
                }
            }
        }

        // Clears the holder so the runtime is not left attached to a pooled thread after this
        // call.
        deployRuntimeHolder.remove();
        return mapInfo;
    }
    
    /**
     * Folds each rule's descendants into its policies and then drops the rule's key. Access rules
     * go to the access policy; identity and SSL rules go to both their own policy and the access
     * policy. Example: rule 7 -> {20,21} and access policy 1 -> {20} give 1 -> {20,21}, and key 7
     * is removed. Each policy id used as a target must already have a set in the map. When
     * identityPolicy or sslPolicy is null, that kind's rule keys stay in the map.
     */
    private void repairSourceToDescendantsMap(Map<Long, Set<Long>> rootSourceToDescendants,
            AccessPolicy accessPolicy, IdentityPolicy identityPolicy, SSLPolicy sslPolicy,
            List<Long> accessRuleNodeIds, List<Long> identityRuleNodeIds, List<Long> sslRuleNodeIds) {
        
        // Keys are gathered here and removed after the loop, because removing them from a standard
        // map while iterating its keySet would throw ConcurrentModificationException.
        Set<Long> removeKeys = new HashSet<Long>();
        
        for (Long key : rootSourceToDescendants.keySet() ) {
            
            // Access rules are tested first, so an id that appears in two lists is folded as an
            // access rule.
            if (accessRuleNodeIds.contains(key)) {
                Set<Long> valsToMove = rootSourceToDescendants.get(key);
                rootSourceToDescendants.get(accessPolicy.getNodeId()).addAll(valsToMove);
                removeKeys.add(key);
            
            } else if (null != identityPolicy && identityRuleNodeIds.contains(key)) {
                Set<Long> valsToMove = rootSourceToDescendants.get(key);
                rootSourceToDescendants.get(accessPolicy.getNodeId()).addAll(valsToMove);
                rootSourceToDescendants.get(identityPolicy.getNodeId()).addAll(valsToMove);
                removeKeys.add(key);
                
            } else if (null != sslPolicy && sslRuleNodeIds.contains(key)) {
                Set<Long> valsToMove = rootSourceToDescendants.get(key);
                rootSourceToDescendants.get(accessPolicy.getNodeId()).addAll(valsToMove);
                rootSourceToDescendants.get(sslPolicy.getNodeId()).addAll(valsToMove);
                removeKeys.add(key);
            }
        }
        
        for(Long key : removeKeys) {
            rootSourceToDescendants.remove(key);
        }
    }

    /**
     * Loads entities in one batch per root and keeps them in nodeIdToEntityMap, so an object
     * shared by several roots is fetched only once. Each loaded descendant yields one pair with
     * its root. Ids the repository does not return produce no entry.
     */
    private Collection<PolicyObjectMapEntry> generateMapEntries(Map<Long, Set<Long>> rootSourceToDescendants) {
        Collection<PolicyObjectMapEntry> mapEntries = new HashSet<PolicyObjectMapEntry>();

        Map<Long, ConfigEntity> nodeIdToEntityMap = new HashMap<Long, ConfigEntity>();
        // Uuids of the objects referenced by the access policy
        Set<String> objectUuidsByAcPolicy = new HashSet<String>();

        for (Long rootSource: rootSourceToDescendants.keySet()) {
            Set<Long> allNodeIds = new HashSet<Long>(rootSourceToDescendants.get(rootSource));

            // A root with no descendants produces no entries and no query.
            if (allNodeIds.isEmpty()) {
                continue;
            }

            // The root's own id is queried too, because its entity becomes the policy side of each
            // pair. Ids loaded for an earlier root are left out of the query.
            Set<Long> nodeIdsForQuery = new HashSet<Long>(allNodeIds);
            nodeIdsForQuery.add(rootSource);
            nodeIdsForQuery.removeAll(nodeIdToEntityMap.keySet());

            if (nodeIdsForQuery.size() > 0) {
                // Uses an empty user name and numRefLevels 0 for the batch lookup.
                RepositoryParam repoParam = new RepositoryParam().userName("").numRefLevels(0);
                Iterable<ConfigEntity> allConfigEntities = configurationEntityRepository.getObjsByIds(ConfigEntity.class,
                        nodeIdsForQuery, repoParam);
                for (ConfigEntity entity : allConfigEntities) {
                    nodeIdToEntityMap.put(entity.getNodeId(), entity);
                }
            }

            ConfigEntity rootSourceEntity = nodeIdToEntityMap.get(rootSource);
 
            boolean isAcPolicyRoot = rootSourceEntity instanceof AccessPolicy;

            for (Long nodeId : allNodeIds) {
                ConfigEntity entity = nodeIdToEntityMap.get(nodeId);
                if (entity == null) {
                    continue;
                }

                PolicyObjectMapEntry entry = new PolicyObjectMapEntry(rootSourceEntity, entity);
                // A HashSet keyed by the two uuids merges the same policy-object pair, even when
                // it is reached from more than one root.
                mapEntries.add(entry);

                if (isAcPolicyRoot) {
                    objectUuidsByAcPolicy.add(entity.getUuid());
                }
            }
        }
        return mapEntries;
    }

    /**
     * Maps a root policy (access, ssl, identity) to an object it references,
     * with the country or continent code when the object is a country.
     */
    public static class PolicyObjectMapEntry {
        private String policyEntityUuid = null;
        private Class<?> policyEntityClass = null;
        private String objectEntityUuid = null;
        private Class<?> objectEntityClass = null;
        /**
         * Set only when the object entity is a CountryBase, in which case it holds that entity's
         * getCode; otherwise it is null.
         */
        private Integer continentOrCountryCode = null;

        PolicyObjectMapEntry(String policyEntityUuid, Class<?> policyEntityClass, String objectEntityUuid, Class<?> objectEntityClass, Integer continentOrCountryCode) {
            this.policyEntityUuid = policyEntityUuid;
            this.policyEntityClass = policyEntityClass;
            this.objectEntityUuid = objectEntityUuid;
            this.objectEntityClass = objectEntityClass;
            this.continentOrCountryCode = continentOrCountryCode;
        }

        /**
         * Accepts null entities and turns them into null uuid and class fields. The code field is
         * filled only when the object is a CountryBase.
         */
        PolicyObjectMapEntry(ConfigEntity policyEntity, ConfigEntity objectEntity) {
            this((null == policyEntity) ? null : policyEntity.getUuid(),
                 (null == policyEntity) ? null : policyEntity.getClass(),
                 (null == objectEntity) ? null : objectEntity.getUuid(),
                 (null == objectEntity) ? null : objectEntity.getClass(),
                 ((null != objectEntity) && CountryBase.class.isAssignableFrom(objectEntity.getClass())) ? ((CountryBase)objectEntity).getCode() : null);
        }
        
        public String getPolicyEntityUuid() {
            return policyEntityUuid;
        }

        public Class<?> getPolicyEntityClass() {
            return policyEntityClass;
        }

        public String getObjectEntityUuid() {
            return objectEntityUuid;
        }

        public Class<?> getObjectEntityClass() {
            return objectEntityClass;
        }

        public Integer getCountryOrContinentCode() {
            return continentOrCountryCode;
        }
        
        /**
         * Reads the eoType from an EOTypeInfo annotation on the policy class. It returns null when
         * there is no class or the class has no such annotation.
         */
        public String getPolicyEntityEoType() {
            if (null == policyEntityClass) {
                return null;
            }
            
            EOTypeInfo eoInfo = getPolicyEntityClass().getAnnotation(EOTypeInfo.class);
            
            if(eoInfo != null) {
                return eoInfo.eoType();
            }

            return null;
       }

       /**
        * Works the same way as getPolicyEntityEoType, but for the object class.
        */
       public String getObjectEntityEoType() {
           if (null == objectEntityClass) {
               return null;
           }
            
           EOTypeInfo eoInfo = getObjectEntityClass().getAnnotation(EOTypeInfo.class);
            
           if(eoInfo != null) {
               return eoInfo.eoType();
           }

           return null;
       }
        
        /**
         * Compares only the two uuids and ignores the classes and the code, so entries for the
         * same policy-object pair are equal. This is what lets the HashSet in generateMapEntries
         * drop repeats.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof PolicyObjectMapEntry) {
                PolicyObjectMapEntry otherEntry = (PolicyObjectMapEntry)other;
                if (!otherEntry.getPolicyEntityUuid().equals(getPolicyEntityUuid())) {
                    return false;
                } else if (!otherEntry.getObjectEntityUuid().equals(getObjectEntityUuid())) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Hashes the object uuid followed by the policy uuid. Equal entries have equal uuids and
         * therefore equal strings, which keeps this in line with equals.
         */
        @Override
        public int hashCode() {
            String objToHash = getObjectEntityUuid() + getPolicyEntityUuid();
            return objToHash.hashCode();
        }
    }

    /**
     * Result of one findAllMappingEntries page. The fields are package-private so that method can
     * fill them directly. mapEntries starts as an empty list and is replaced by a set once an
     * access policy is found.
     */
    public static class PolicyObjectMapInfo {
        Collection<ConfigEntity> rootPolicyEntities = new ArrayList<ConfigEntity>(1);
        Collection<PolicyObjectMapEntry> mapEntries = new ArrayList<PolicyObjectMapEntry>(0);

        public Collection<ConfigEntity> getRootPolicyEntities() {
            return rootPolicyEntities;
        }

        public Collection<PolicyObjectMapEntry> getMapEntries() {
            return mapEntries;
        }
    }
}
