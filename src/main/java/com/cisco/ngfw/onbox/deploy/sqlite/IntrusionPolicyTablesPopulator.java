/*
 * Writes the intrusion-policy data of a deployment into a sqlite file. populateTables reads the
 * rule-update state and the default policy, then caches the referenced and deploying policies
 * through formIntrusionPolicyReferenceMaps. extractIntrusionPoliciesFromDeployRuntime turns that
 * cache into the policy set and removes it, so the two must run in that order. Next, either the
 * previous database's intrusion rows are copied over, or each policy is exported as a layer, a
 * flowbit-resolved PDL and a policies row in one transaction. Last, the rule and revisions tables
 * are filled from the collected rule ids and policies, by file path, after the connection is
 * closed.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.ExporterFactory;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.IntrusionLayerExporter;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.IntrusionPDLExporter;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.ObjectExporterBase;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableBase;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableNetworkGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariablePortGroup;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariableType;
import com.cisco.ngfw.onbox.models.sru.models.IPSVariables;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.snortdeployutil.GenericSnortTablePopulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton bean used as one of the table populators; the collaborators below are injected,
 * and the recycler is the only field reassigned per run.
 */
@Component
public class IntrusionPolicyTablesPopulator implements GenericSnortTablePopulator {

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;
    @Autowired
    IntrusionLayerExporter intrusionLayerExporter;
    @Autowired
    IntrusionPDLExporter intrusionPDLExporter;
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;
    @Autowired
    IntrusionRuleRepository intrusionRuleRepository;
    @Autowired
    IntrusionRuleTablePopulator intrusionRuleTablePopulator;
    @Autowired
    IntrusionRevisionsTablePopulator intrusionRevisionsTablePopulator;

    @Autowired
    ExporterFactory exporterFactory;

    /**
     * Replaced at each populateTables call with a recycler tied to the previous database and the
     * new connection. shouldWeRecycle treats null or a detached recycler as "do not recycle".
     */
    protected IntrusionPolicyRecycler recycler;

    /**
     * Shared by every repository call in this class, so all lookups run as "system-user".
     */
    RepositoryParam param = new RepositoryParam().userName("system-user");

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyTablesPopulator.class);
    private static final String DEFAULT_POLICY_NAME = "Balanced Security and Connectivity";
    private static final String DEFAULT_POLICY_UUID = "abba00a0-cf29-425c-9d75-49699aadc898";

    /**
     * Its nine placeholders are filled by the exporter, not here. Because of OR REPLACE, writing a
     * second row for an existing key overwrites the first rather than failing.
     */
    private static final String POLICY_INSERT_STATEMENT = "INSERT OR REPLACE INTO policies (uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";

    // entity types whose references mark an intrusion policy as in use
    private static List<Class<? extends ConfigEntity>> sourceTypesUsingIntrusion = new ArrayList<Class<? extends ConfigEntity>>(2);

    static {
        sourceTypesUsingIntrusion.add(AccessRule.class);
        sourceTypesUsingIntrusion.add(AccessPolicy.class);
    }

    @Override
    public int getOrder() {
        // Fixed position key reported to whatever sequences the table populators.
        return 30;
    }

    @Override
    public void populateTables(String sqliteFile, DeployRuntime deployRuntime) throws SQLException {
        logger.info("populateTables() - Starts");

        AtomicBoolean isDefaultPolicyReferenced = new AtomicBoolean(false);

        logger.info("Start - Populate sqlite with IntrusionPolicy entries.");
        // When true, populatePolicyTable stamps every policy as changed, even if neither the
        // policy nor its settings are deploying.
        boolean isSruVersionUpdated = false;
        SRUVersion sruVersion = (SRUVersion) configurationEntityRepository.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", param);
        // The SRUVersion is fetched by a fixed uuid; its DEPLOYING state alone decides the flag.
        if (sruVersion.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("The Rule Update Version is being deployed, forcing all policies to regenerate");
            isSruVersionUpdated = true;
        }

        // Obtain Intrusion Policy from (Balanced Security and Connectivity)
        String defaultIntrusionPolicyUuid = intrusionPolicyRepository.getAssociatedIntrusionPolicyUuid(DEFAULT_POLICY_UUID, param);
        // Fails before any sqlite connection is opened, because every later step needs the default
        // intrusion policy uuid.
        if (StringUtils.isBlank(defaultIntrusionPolicyUuid)) {
            logger.error("Failed to obtain an IntrusionPolicy associated with the default Policy "
                    + DEFAULT_POLICY_NAME);
            throw new ApplicationException("VAL.NoAssociatedIPSFound", new String[] { DEFAULT_POLICY_UUID});
        }

        // Must run before the extraction below, which reads the two cache entries filled here and
        // then removes them.
        formIntrusionPolicyReferenceMaps(deployRuntime);

        logger.info("Gathering IntrusionPolicies referenced by AccessRules.");
        // isDefaultPolicyReferenced acts as an out parameter that the extraction sets. The
        // returned map is keyed by node id.
        Map<Long, IntrusionPolicy> intrusionPolicyMap = extractIntrusionPoliciesFromDeployRuntime(param, deployRuntime, defaultIntrusionPolicyUuid, isDefaultPolicyReferenced);
        if (null != intrusionPolicyMap && 0 != intrusionPolicyMap.size()) {
            logger.info("Found " + intrusionPolicyMap.size() + " distinct IntrusionPolicies. " + intrusionPolicyMap);
        } else {
            logger.info("No intrusionPolicies found in AccessRules.");
        }
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);

        // Built even when recycling will not be attempted, so that detach below can be called on
        // every path.
        recycler = new IntrusionPolicyRecycler(deployRuntime.getPreviousDbLocation(), connection);
        // reuse the intrusion data of the previous database when nothing relevant changed
        if (shouldWeRecycle(intrusionPolicyMap, deployRuntime, isDefaultPolicyReferenced.get())) {

            // Both tables are prepared on the same connection before the copy, so the copy and its
            // single commit or rollback cover them too.
            intrusionRuleTablePopulator.prepareTables(connection);
            intrusionRevisionsTablePopulator.prepareTables(connection);
            boolean itRecycled = recycler.copyAllIntrusionRelatedThings();
            if (itRecycled) {
                logger.info("recycling intrusion policies succeeded, committing");
                connection.commit();
                // The recycler is detached before close. The return skips the full export and the
                // rule and revisions tables, whose data came with the copy.
                recycler.detach();

                connection.close();
                logger.info("recycling intrusion policies committed, exiting populator");
                return;
            } else {
                logger.error("recycling intrusion policies failed, exporting normally");
                // Undoes any partial copy, then falls through to the full export on the same
                // connection.
                connection.rollback();
            }
        }

        recycler.detach();

        // Union of the rule ids kept by every policy after flowbit processing; it later decides
        // which rules go into the ips_rule table.
        Set<Long> completeEnabledIntrusionRulesSet = new HashSet<>();

        boolean success = false;
        try {
            // Turns off auto-commit so the per-policy rows form one transaction, which the finally
            // block commits or rolls back.
            connection.setAutoCommit(false);
            if (intrusionPolicyMap.size() > 0) {
                logger.info("Processing each IntrusionPolicy for generating sqllite tables.");
            }

            // Cache Rule Id to uuid map.
            Map<Long, String> ruleIdToUuidMap = intrusionRuleRepository.getRuleIdToUuidMap();
            logger.info("Generated mapping from rule ID to UUID. RuleCount: " + ruleIdToUuidMap.size());

            // Prepare variables related to flow bit in rule. Flowbit modified by rule, flowbit read by rule etc.
            Map<Long, List<String>> ruleToReaderFlowbitMap = new HashMap<>();
            Map<String, List<Long>> flowbitToModifierRuleMap = new HashMap<>();
            intrusionRuleRepository.getRuleToFlowBitMaps(ruleToReaderFlowbitMap, flowbitToModifierRuleMap, param);

            // Go through each IntrusionPolicy.
            for (Map.Entry<Long, IntrusionPolicy> intrusionPolicyEntryMap : intrusionPolicyMap.entrySet()) {
                IntrusionPolicy intrusionPolicy = intrusionPolicyEntryMap.getValue();
                logger.info("Processing IntrusionPolicy: " + intrusionPolicy.getName() + " uuid:" + intrusionPolicy.getUuid());

                // A fresh per-policy map of rule id to metadata. The flowbit step below mutates
                // it.
                Map<Long, IntrusionRuleMetaData> intermediateTempIntrusionRuleMap = intrusionPolicyRepository.getRuleMetaData(intrusionPolicy, param);
                logger.info("Generating IntrusionLayer object.");
                // The layer is exported before flowbit processing, so it sees the policy's own
                // rule states, disabled rules included.
                populateIntrusionLayerObject(connection, intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, deployRuntime);

                // Enable the flowbit modifying rules needed by the enabled rules and drop the disabled ones.
                logger.info("Process Intrusion Rule Map.");
                // Returns the same map after enabling flowbit modifiers and dropping every rule
                // still DISABLED, so the PDL sees only active rules.
                intermediateTempIntrusionRuleMap = processIntrusionRuleMap(ruleToReaderFlowbitMap, flowbitToModifierRuleMap, intermediateTempIntrusionRuleMap, ruleIdToUuidMap);
                logger.info("Generating IntrusionPDL object.");
                populateIntrusionPDLObject(connection, intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, deployRuntime);
                logger.info("Creating Intrusion Rule set.");

                // Copies the key set so that clearing the map at the end of the loop does not
                // empty the union.
                completeEnabledIntrusionRulesSet.addAll(new HashSet<Long>(intermediateTempIntrusionRuleMap.keySet()));

                logger.info("Generating an entry in the policy table...");
                // The default policy always gets a row under DEFAULT_POLICY_UUID. It gets a second
                // row under its own uuid only when an access rule references it; unreferenced, its
                // single row carries DEFAULT_POLICY_UUID.
                if (intrusionPolicy.getUuid().equals(defaultIntrusionPolicyUuid)) {
                    if (isDefaultPolicyReferenced.get()) {
                        populatePolicyTable(connection, intrusionPolicy, deployRuntime, isSruVersionUpdated);
                    }
                    IntrusionPolicy customDefaultIntrusionPolicy = new IntrusionPolicy();
                    // Copies into a new object so that changing the uuid leaves the entity in the
                    // map untouched for the revisions table.
                    BeanUtils.copyProperties(intrusionPolicy, customDefaultIntrusionPolicy);
                    customDefaultIntrusionPolicy.setUuid(DEFAULT_POLICY_UUID);
                    populatePolicyTable(connection, customDefaultIntrusionPolicy, deployRuntime, isSruVersionUpdated);
                } else {
                    populatePolicyTable(connection, intrusionPolicy, deployRuntime, isSruVersionUpdated);
                }
                // Releases the per-policy rule data before the next policy is loaded.
                intermediateTempIntrusionRuleMap.clear();
            }
            success = true;
        } finally {
            try {
                // success is set only after the loop finishes, so any exception thrown inside it
                // ends in a rollback; close runs even if commit or rollback throws.
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                connection.close();
            }
        }

        // Runs after the connection is closed and works by file path, with the rule ids gathered
        // across all policies.
        createIPSRuleTable(sqliteFile, completeEnabledIntrusionRulesSet);

        // Receives the whole extracted map, including the default and no-rules-active policies.
        createRevisionsTable(sqliteFile, intrusionPolicyMap);
        
        logger.info("populateTables() - Ends");
    }

    /**
     * Builds two uuid-keyed maps and stores them in the deploy runtime cache: policies referenced
     * by access rules or access policies, and policies in DEPLOYING state. For each deploy entry,
     * a referenced uuid's value is replaced by the entry's deploying-or-deployed entity, so
     * referenced values come from the deploy entries wherever one exists.
     */
    protected void formIntrusionPolicyReferenceMaps(DeployRuntime deployRuntime) {

        // we track existing policies to ensure we retain them if we reuse any of them
        logger.debug("looking for intrusion policies in use");
        Map<String, IntrusionPolicy> referencedIntrusionPolicyMap =
            deployRuntime.getDeploymentRepository().findAllOfTypeWithIncomingRelationshipFromTypesForDeployment(
                IntrusionPolicy.class, sourceTypesUsingIntrusion);

        Map<String, IntrusionPolicy> deployingIntrusionPolicyMap = new HashMap<String, IntrusionPolicy>(4);
        Iterator<ConfigEntityDeployEntry> entries =
            deployRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByLeafType(IntrusionPolicy.class);
        while (entries.hasNext()) {
            ConfigEntityDeployEntry entry = entries.next();
            IntrusionPolicy entity = (IntrusionPolicy) entry.getDeployingOrDeployedEntity();
            if (ObjectState.DEPLOYING.equals(entity.getObjectState())) {
                deployingIntrusionPolicyMap.put(entity.getUuid(), entity);
            }
            if (referencedIntrusionPolicyMap.containsKey(entity.getUuid())) {
                referencedIntrusionPolicyMap.put(entity.getUuid(), entity);
            }
        }
        // These two keys are the contract with extractIntrusionPoliciesFromDeployRuntime, which
        // reads them and then removes them.
        deployRuntime.putCachedData("REFERRED_INTRUSION_POLICY", referencedIntrusionPolicyMap);
        deployRuntime.putCachedData("DEPLOYING_INTRUSION_POLICY", deployingIntrusionPolicyMap);
        logger.debug("done checking for intrusion policies in use");
    }

    /**
     * Decides whether the previous database's intrusion data can be reused. Any of these makes the
     * answer false: a missing or detached recycler, any SRUVersion in DEPLOYING, any extracted
     * policy in DEPLOYING, or changed settings. Otherwise the answer depends on whether every
     * expected policy uuid already exists in the old database.
     */
    protected boolean shouldWeRecycle(Map<Long, IntrusionPolicy> intrusionPolicyMap, DeployRuntime deployRuntime, boolean isDefaultPolicyReferenced) {
        if (null == recycler || !recycler.isAttached()) {
            return false;
        }

        // Checks every SRUVersion in DEPLOYING rather than the single one read by populateTables;
        // any hit forces a full export.
        Collection<SRUVersion> sruVersions =
            configurationEntityRepository.getObjsByState(SRUVersion.class, ObjectState.DEPLOYING, param);
        if (null != sruVersions && !sruVersions.isEmpty()) {
            logger.info("Rule Update Version has changed, exporting intrusion policies.");
            return false;
        }

        List<String> intrusionPolicyUuids = new ArrayList<String>(4);
        // settingsChanged is called for only the first policy visited, with the rule-update flag
        // false because that case was already ruled out above.
        boolean settingsChangeChecked = false;
        for (Map.Entry<Long, IntrusionPolicy> entry : intrusionPolicyMap.entrySet()) {
            IntrusionPolicy policyScrutinized = entry.getValue();
            if (ObjectState.DEPLOYING.equals(policyScrutinized.getObjectState())) {
                logger.info("intrusion policy " + policyScrutinized.getName() + " was changed, reexport all intrusion policies");
                return false;
            }
            if (!settingsChangeChecked) {
                settingsChangeChecked = true;
                if (settingsChanged(policyScrutinized, deployRuntime, false)) {
                    logger.info("intrusion settings have changed, reexport all intrusion policies");
                    return false;
                }
            }
            // check Default Policy UUID // if user didn't use Default Policy
            if (policyScrutinized.getSRUIntrusionPolicy() != null
                && DEFAULT_POLICY_UUID.equals(policyScrutinized.getSRUIntrusionPolicy().getUuid())
                && !isDefaultPolicyReferenced) {
                intrusionPolicyUuids.add(DEFAULT_POLICY_UUID);
            } else {
                intrusionPolicyUuids.add(policyScrutinized.getUuid());

            }
        }
        // For example, with policies P1, P2 and an unreferenced default, the list is [P1, P2,
        // DEFAULT_POLICY_UUID]; one missing uuid means re-export.
        return recycler.areAllIntrusionPolicyUuidsInOldDb(intrusionPolicyUuids);
    }
    
    /*
     * Add to the intrusionRuleMap, the flow bit modified rules to enabled rules.
     */
    public Map<Long, IntrusionRuleMetaData> processIntrusionRuleMap(Map<Long, List<String>> ruleToReaderFlowbitMap, Map<String, List<Long>> flowbitToModifierRuleMap,
                                                                    Map<Long, IntrusionRuleMetaData> ruleMap, Map<Long, String> ruleIdToUuidMap) {
        // Shared across the whole pass for this policy, so each flowbit is resolved at most once,
        // whichever enabled rule reads it first.
        Set<String> processedFlowbits = new HashSet<>();

        // Iterate through each enabled rule and enable the rules modifying the flowbits it reads.
        // Rules enabled this way are marked "enabledDueToDependency" and set to ALERT.
        Iterator<Map.Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        while (ruleIterator.hasNext()) {
            Map.Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();
            if (mapPair.getValue().getState().equals(IntrusionRuleState.DISABLED))
                continue;
            enableFlowbitDependentRules(ruleMap, mapPair.getKey(), ruleToReaderFlowbitMap, flowbitToModifierRuleMap, ruleIdToUuidMap, processedFlowbits);
        }

        // Iterate and remove the rules that are still disabled.
        ruleIterator = ruleMap.entrySet().iterator();
        while (ruleIterator.hasNext()) {
            Map.Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();
            if (mapPair.getValue().getState().equals(IntrusionRuleState.DISABLED))
				ruleIterator.remove();
        }

        logger.info("Total number of rules added to PDL: " + ruleMap.size());
        return ruleMap;
    }

    /*
     * First parameter  -> intrusionRuleMap of currently used IntrusionPolicy (Passed by reference.)
     * Second parameter -> id of the rule whose read flowbits are processed
     * Third parameter  -> Mapping from rule to list of all flowbits read by the rule
     * Fourth parameter -> Mapping from flowbit to list of all rules that can modify it.
     * Fifth parameter  -> Mapping of rule id to it's uuid
     * Sixth parameter  -> For checking if the flowbit is already processed for this intrusionPolicy
     */
    private void enableFlowbitDependentRules(Map<Long, IntrusionRuleMetaData> ruleMap, Long ruleId, Map<Long, List<String>> ruleToReaderFlowbitMap,
                                             Map<String, List<Long>> flowbitToModifierRuleMap, Map<Long, String> ruleIdToUuidMap, Set<String> processedFlowbits) {

        // Get all the flowbit read by enabled/alert rule read from ruleToReaderFlowbitMap.
        List<String> fbReadList = ruleToReaderFlowbitMap.get(ruleId);
        // Rules that read no flowbit need nothing enabled.
        if (fbReadList == null || fbReadList.isEmpty())
            return;

        // For each flowbit.
        for (String flowBitReadByRule : fbReadList) {
            // Check if flowbit is preprocessed then continue to next iteration..
            if (processedFlowbits.contains(flowBitReadByRule))
                continue;

            // Marked before any recursion, so a cycle ends. If rule A reads x and its modifier B
            // also reads x, the recursive call for B skips x.
            processedFlowbits.add(flowBitReadByRule);
            List<Long> modifyingRuleIdsList = flowbitToModifierRuleMap.get(flowBitReadByRule);
            if (modifyingRuleIdsList == null || modifyingRuleIdsList.isEmpty()) {
                logger.warn("FlowBit with reader but no modifier. flowbit: " + flowBitReadByRule);
                continue;
            }

            // Example: reader R reads x, modifier M1 is DISABLED, and M2 is ALERT but also reads
            // x. M2 does not count, so M1 is enabled. A modifier that was itself only
            // dependency-enabled does not count either.
            Boolean noEnabledModifier = true;
            for (Long modifyingRuleId : modifyingRuleIdsList) {
                IntrusionRuleMetaData ruleMetaData = ruleMap.get(modifyingRuleId);
                List<String> flowBitsRead = ruleToReaderFlowbitMap.get(modifyingRuleId);

                // A modifier counts only if enabled on its own and not itself reading the same flow bit.
                if (!ruleMetaData.getState().equals(IntrusionRuleState.DISABLED)
                        && !ruleMetaData.getEnabledDueToDependency()
                        && (flowBitsRead == null || !flowBitsRead.contains(flowBitReadByRule))) {
                    noEnabledModifier = false;
                    break;
                }
            }

            // If any one rule modifying flowbit is already present in enabled/alarm state of the intrusionPolicy,
            // then we don't need to do anything.
            List<String> modifyingRuleUuidList = new ArrayList<>();
            // All disabled modifiers are enabled, not just one. Modifiers already active on their
            // own are skipped, and logged uuids come from ruleIdToUuidMap.
            if (noEnabledModifier) {
                for (Long modifyingRuleId : modifyingRuleIdsList) {
                    IntrusionRuleMetaData ruleMetaData = ruleMap.get(modifyingRuleId);
                    // If that modifying rule is not enabled, enable it and all other flowbit dependent rules enabled by it.
                    if (!ruleMetaData.getState().equals(IntrusionRuleState.DISABLED))
                        continue;
                    ruleMap.get(modifyingRuleId).setEnabledDueToDependency(Boolean.TRUE);
                    ruleMap.get(modifyingRuleId).setState(IntrusionRuleState.ALERT);
                    modifyingRuleUuidList.add(ruleIdToUuidMap.get(modifyingRuleId));
                    enableFlowbitDependentRules(ruleMap, modifyingRuleId, ruleToReaderFlowbitMap, flowbitToModifierRuleMap, ruleIdToUuidMap, processedFlowbits);

                }
                logger.info("Processing rule \"" + ruleIdToUuidMap.get(ruleId) + "\" - Enabled all modifyingRules " +
                        modifyingRuleUuidList.toString() + " of flowbit: \"" + flowBitReadByRule + "\"");
            }
        }

    }
    
    /**
     * Returns the policies to export, keyed by node id. For each referenced policy: if DEPLOYED,
     * its deploying version when one exists, otherwise itself; if DEPLOYING, itself; any other
     * state adds nothing. The default policy is added if no access rule references it, and the
     * no-rules-active policy is always added. The cache entries are consumed, so a second call
     * finds both maps missing.
     */
    public Map<Long, IntrusionPolicy> extractIntrusionPoliciesFromDeployRuntime(RepositoryParam param, DeployRuntime deployRuntime, String defaultIntrusionPolicyUuid, AtomicBoolean isDefaultPolicyReferenced) {
    	
        Map<Long, IntrusionPolicy> referredIntrusionPolicyMap = new HashMap<>();

        Map<String, IntrusionPolicy> deployingIntrusionPolicyMap = (Map<String, IntrusionPolicy>) deployRuntime.getCachedData("DEPLOYING_INTRUSION_POLICY");
        Map<String, IntrusionPolicy> accessRuleReferredIntrusionPolicyMapFromCache = (Map<String, IntrusionPolicy>) deployRuntime.getCachedData("REFERRED_INTRUSION_POLICY");

        // Resets the out parameter, so a stale true from an earlier call cannot leak through.
        isDefaultPolicyReferenced.set(false);
        String policyUuid = "";
        if (null != accessRuleReferredIntrusionPolicyMapFromCache) {
            //iterate through the set of referenced intrusion policies from access rule
            for (Map.Entry<String, IntrusionPolicy> referredIntrusionPolicyEntryMap : accessRuleReferredIntrusionPolicyMapFromCache.entrySet()) {
                IntrusionPolicy referredIntrusionPolicy = referredIntrusionPolicyEntryMap.getValue();
                //deployed object: prefer its deploying version if there is one
                if (ObjectState.DEPLOYED == referredIntrusionPolicy.getObjectState()) {
                    if (null != deployingIntrusionPolicyMap) {
                        IntrusionPolicy relatedDeployingIntrusionPolicy = deployingIntrusionPolicyMap.get(referredIntrusionPolicy.getUuid());
                        if (null != relatedDeployingIntrusionPolicy) {
                            // Keyed by the deploying version's node id, which the surrounding
                            // comment separates from the deployed object's original node id.
                            referredIntrusionPolicyMap.put(relatedDeployingIntrusionPolicy.getNodeId(), relatedDeployingIntrusionPolicy);
                            policyUuid = relatedDeployingIntrusionPolicy.getUuid();
                        }
                        // Else retain the object but put it in the map using it's original node id.
                        else {
                            referredIntrusionPolicyMap.put(referredIntrusionPolicy.getNodeId(), referredIntrusionPolicy);
                            policyUuid = referredIntrusionPolicy.getUuid();
                        }
                    }
                }
                //else if it is a new object, keep it as is
                else if (ObjectState.DEPLOYING == referredIntrusionPolicy.getObjectState()) {
                    referredIntrusionPolicyMap.put(referredIntrusionPolicy.getNodeId(), referredIntrusionPolicy);
                    policyUuid = referredIntrusionPolicy.getUuid();
                }
                // Compares the uuid last put into the map against the default; a match anywhere in
                // the loop marks the default as referenced.
                if (policyUuid.equals(defaultIntrusionPolicyUuid)) {
                    isDefaultPolicyReferenced.set(true);
                }
            }
        }

        //Get the node Id of the referenced default policy (Balanced Security and Connectivity) if available.
        if (!isDefaultPolicyReferenced.get() && StringUtils.isNotBlank(defaultIntrusionPolicyUuid)) { //if DefaultPolicy was not found in referenced policy, get the default from Deploying thing
            // The default is looked up first among deploying entities, then among deployed ones;
            // it throws when neither has it, since every export needs the default.
            IntrusionPolicy customDefaultIntrusionPolicy = deployingIntrusionPolicyMap.get(defaultIntrusionPolicyUuid);
            if (null == customDefaultIntrusionPolicy) {
                customDefaultIntrusionPolicy = (IntrusionPolicy) deployRuntime.getDeployedEntityByUuid(defaultIntrusionPolicyUuid);
                if (null == customDefaultIntrusionPolicy) {
                    logger.error("Failed to obtain an IntrusionPolicy associated with the default Policy " + DEFAULT_POLICY_NAME);
                    throw new ApplicationException("VAL.NoAssociatedIPSFound", new String[] { DEFAULT_POLICY_UUID});
                }
            }
            referredIntrusionPolicyMap.put(customDefaultIntrusionPolicy.getNodeId(), customDefaultIntrusionPolicy);
        }

        //Preparing an IntrusionPolicyMap which is having all rules disabled.
        // This is needed for the access rules which are disabling the IPS by selecting none in the IntrusionPolicy list.
        String noRulesIntrusionPolicyUuid = intrusionPolicyRepository.getAssociatedIntrusionPolicyUuid("abba416e-3127-11da-9f4c-d463d19aa744", param);
        // Looked up through a fixed uuid; a blank association stops the deployment with that uuid
        // as the message argument.
        if (StringUtils.isBlank(noRulesIntrusionPolicyUuid)) {
            logger.error("Failed to obtain an IntrusionPolicy associated with the no-rules-active");
            throw new ApplicationException("VAL.NoAssociatedIPSFound",
                    new String[] { "abba416e-3127-11da-9f4c-d463d19aa744" });
        }

        //Get the no-rules-active policy from the deploying or deployed entities.
        IntrusionPolicy customNoRulesIntrusionPolicy = deployingIntrusionPolicyMap.get(noRulesIntrusionPolicyUuid);
        if (null == customNoRulesIntrusionPolicy) {
            customNoRulesIntrusionPolicy = (IntrusionPolicy) deployRuntime.getDeployedEntityByUuid(noRulesIntrusionPolicyUuid);
            if (null == customNoRulesIntrusionPolicy) {
                logger.error("Failed to obtain an IntrusionPolicy associated with no-rules-active");
                throw new ApplicationException("VAL.NoAssociatedIPSFound", new String[] { "abba416e-3127-11da-9f4c-d463d19aa744" });
            }
        }

        // Overwrites the policy's uuid with the fixed one, so its policies row in populateTables
        // is written under that uuid rather than the associated policy's own.
        customNoRulesIntrusionPolicy.setUuid("abba416e-3127-11da-9f4c-d463d19aa744");

        referredIntrusionPolicyMap.put(customNoRulesIntrusionPolicy.getNodeId(), customNoRulesIntrusionPolicy);
        // Removed so the cached maps do not outlive this extraction.
        deployRuntime.removeCachedData("DEPLOYING_INTRUSION_POLICY");
        deployRuntime.removeCachedData("REFERRED_INTRUSION_POLICY");

        return referredIntrusionPolicyMap;
    }

    /**
     * Delegates with the file path; the populator works on the rule ids gathered from every
     * policy's PDL map.
     */
    private void createIPSRuleTable(String sqliteFile, Set<Long> completeEnabledIntrusionRulesSet) throws SQLException {
        logger.info("Start - populate IntrusionRule Table");

        intrusionRuleTablePopulator.populateIntrusionRuleTable(completeEnabledIntrusionRulesSet, sqliteFile);

        logger.info("IntrusionRule ips_rule Table populated successfully");
    }

    /**
     * Public and path-based; it is called after the main connection closes and gets every
     * extracted policy.
     */
    public void createRevisionsTable(String sqliteFile, Map<Long, IntrusionPolicy> intrusionPolicyMap) throws SQLException {
        logger.info("Start - populate Revisions Table");

        intrusionRevisionsTablePopulator.populateIntrusionRevisionsTable(intrusionPolicyMap, sqliteFile);

        logger.info("Revisions Table populated successfully");
    }

    /*
     * Add entry to the IntrusionLayer table.
     */
    private void populateIntrusionLayerObject(Connection connection, IntrusionPolicy intrusionPolicy,
                                              Map<Long, IntrusionRuleMetaData> intermediateTempIntrusionRuleMap, Map<Long, String> ruleIdToUuidMap,
                                              DeployRuntime deployRuntime) throws SQLException {
        // The exporter writes on the caller's connection, inside the transaction opened in
        // populateTables.
        intrusionLayerExporter.exportObject(connection, intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, deployRuntime);
    }

    /*
     * Add entry to the IntrusionPDL table.
     */
    private void populateIntrusionPDLObject(Connection connection, IntrusionPolicy intrusionPolicy, Map<Long, IntrusionRuleMetaData> intermediateTempIntrusionRuleMap,
                                            Map<Long, String> ruleIdToUuidMap, DeployRuntime deployRuntime) throws SQLException {
        // Receives the map after flowbit processing, so only the rules kept active are exported.
        intrusionPDLExporter.exportObject(connection, intrusionPolicy, intermediateTempIntrusionRuleMap, ruleIdToUuidMap, deployRuntime);
    }

    /**
     * 
     * @param configEntity
     *            intrusion policy configuration entity
     * @param connection
     *            connection to sqlite db
     * @throws SQLException
     *             thrown when unexpected SQLException occurs
     */
    public void populatePolicyTable(Connection connection, IntrusionPolicy configEntity,
                                    DeployRuntime deployRuntime, boolean isSruVersionUpdated) throws SQLException {
        if (null == configEntity || null == connection) {
            return;
        }

        PreparedStatement insertPolicyStatement = connection.prepareStatement(POLICY_INSERT_STATEMENT);

        ObjectExporterBase<?> exporter = exporterFactory.get(IntrusionPolicy.class);

        if (settingsChanged(configEntity, deployRuntime, isSruVersionUpdated)) {
            configEntity.setUptodate("false");
            configEntity.setLastChanged(DateTime.now().getMillis());
        }
        else if (ObjectState.DEPLOYING == configEntity.getObjectState()) {
        	configEntity.setLastChanged(DateTime.now().getMillis());
            configEntity.setUptodate("false");
        } else {
            configEntity.setUptodate("true");
        }
        
        // The entity is updated before export so that the uptodate and lastChanged values go into
        // the row.
        exporter.exportObject(configEntity, connection, null, insertPolicyStatement, null, deployRuntime);
    }

    /**
     * determine if the settings have changed based on the deploy runtime, if so, this triggers reset of timestamps on
     * each intrusion policy
     * 
     * @param configEntity
     * @param deployRuntime
     * @param isSruVersionUpdated
     * @return
     */
    protected boolean settingsChanged(IntrusionPolicy configEntity, DeployRuntime deployRuntime, boolean isSruVersionUpdated) {

        if (isSruVersionUpdated) {
            return true;
        }

        // resolve the settings if not already done
        if (configEntity.getIntrusionSettings().getObjectState() == null) {
            configEntity = (IntrusionPolicy) deployRuntime.resolveFirstLevelReferences(configEntity, true);
        }
        IntrusionSettings settings = configEntity.getIntrusionSettings();

        if (settings.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("Intrusion Settings has changed, updating policies");
            return true;
        }

        if (settings.getSyslogServer() != null) {
            // Resolved again so that the syslog server is a full object whose state can be read.
            settings = (IntrusionSettings) deployRuntime.resolveFirstLevelReferences(settings, true);
            if (settings.getSyslogServer().getObjectState() == ObjectState.DEPLOYING) {
                logger.info("Intrusion settings syslog server has changed, updating policies");
                return true;
            }
        }

        // Fetched by a fixed uuid, in its deploying version when one exists, else the deployed
        // one.
        IPSVariables userVariables =
                (IPSVariables) deployRuntime.getDeployingOrDeployedEntityByUuid("76fa83ea-c972-11e2-8be8-8e45bb1343c0");

        // the IPSVariables are required for the deployment
        if(null == userVariables){
            logger.error("Cannot find IPSVariables in the current deploy runtime.");
            throw new ApplicationException("DEPLOY.generalError", new String[]{});
        }

        if (userVariables.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("IPSVariables has changed updating all policies");
            return true;
        }

        // Only NETWORK_GROUP and PORT_GROUP variables are inspected; variables of other types
        // never mark the settings as changed.
        for (IPSVariableBase variableBase : userVariables.getIntrusionVars()) {
            if (variableBase.getType().equals(IPSVariableType.NETWORK_GROUP)) {
                IPSVariableNetworkGroup vnog = (IPSVariableNetworkGroup) variableBase;
                for (NetworkObjectBase nob : vnog.getIncludedNetworks()) {
                    if (recursiveDeployingNOBSearch(nob, deployRuntime)) {
                        return true;
                    }
                }
                for (NetworkObjectBase nob : vnog.getExcludedNetworks()) {
                    if (recursiveDeployingNOBSearch(nob, deployRuntime)) {
                        return true;
                    }
                }
            } else if (variableBase.getType().equals(IPSVariableType.PORT_GROUP)) {
                IPSVariablePortGroup vpog = (IPSVariablePortGroup) variableBase;
                for (PortObjectBase pob : vpog.getIncludedPorts()) {
                    if (recursiveDeployingPOBSearch(pob, deployRuntime)) {
                        return true;
                    }
                }
                for (PortObjectBase pob : vpog.getExcludedPorts()) {
                    if (recursiveDeployingPOBSearch(pob, deployRuntime)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * iterates down the tree to find deploying objects
     * 
     * @param portObjectBase
     * @param deployRuntime
     * @return
     */
    private boolean recursiveDeployingPOBSearch(PortObjectBase portObjectBase, DeployRuntime deployRuntime) {
        if (portObjectBase.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("Found object under IPSVariables deploying " + portObjectBase);
            return true;
        }
        // if a group, check its children
        if (PortObjectGroup.class.isAssignableFrom(portObjectBase.getClass())) {
            PortObjectGroup portObjectGroup =
                (PortObjectGroup) deployRuntime.resolveFirstLevelReferences(portObjectBase, true);
            for (PortObjectBase childPOB : portObjectGroup.getPortObjects()) {
                if (recursiveDeployingPOBSearch(childPOB, deployRuntime)) {
                    return true;
                }
            }
        }
        // not a deploying object, nor is there one under it
        return false;
    }

    /**
     * iterates down the tree to find deploying objects
     * 
     * @param networkObjectBase
     * @param deployRuntime
     * @return
     */
    private boolean recursiveDeployingNOBSearch(NetworkObjectBase networkObjectBase, DeployRuntime deployRuntime) {
        if (networkObjectBase.getObjectState() == ObjectState.DEPLOYING) {
            logger.info("Found object under IPSVariables deploying " + networkObjectBase);
            return true;
        }
        // if a group, check its children
        if (NetworkObjectGroup.class.isAssignableFrom(networkObjectBase.getClass())) {
            NetworkObjectGroup networkObjectGroup =
                (NetworkObjectGroup) deployRuntime.resolveFirstLevelReferences(networkObjectBase, true);
            for (NetworkObjectBase childNOB : networkObjectGroup.getNetworkObjects()) {
                if (recursiveDeployingNOBSearch(childNOB, deployRuntime)) {
                    return true;
                }
            }
        }
        // not a deploying object, nor is there one under it
        return false;
    }

}
