/*
 * Imports intrusion rule update content from an unpacked directory: for each layer file under
 * IntrusionLayer it parses the same-named file under IntrusionPolicy with the Perl hash parser,
 * merges the pair into an SRU intrusion policy, creates or updates that record and its linked
 * intrusion policy, then creates or updates the per-rule state relations. Policy and rule relation
 * writes run under a LockManager write lock acquired with a two-minute timeout, and rule relation
 * writes are flushed in pages of the configured size. HA update types persist the policy straight
 * through the repository and never write rule overrides. Once every file has been processed,
 * intrusion policies flagged system defined are deleted.
 */
package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.SRUIntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.sru.parser.PerlHashParser;
import com.cisco.ngfw.onbox.sru.parser.models.IntrusionLayer;
import com.cisco.ngfw.onbox.sru.parser.models.PackageIntrusionRuleConfig;
import com.cisco.ngfw.onbox.sru.parser.models.ParserIntrusionPolicy;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PolicyFilesProcessor {

    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), passed to every acquireWriteLock call;
     * a null lock from that call is treated as an import failure.
     */
    private final long POLICY_UPDATE_TIMEOUT = 2 * 60 * 1000;

    private static Logger logger = LoggerFactory.getLogger(PolicyFilesProcessor.class);

    /**
     * Batch threshold for rule relations: the first-time path in createOrUpdateRuleRelations and
     * checkAndCommitUpdateMaps both flush once this many entries have accumulated.
     */
    @Value("${sruImporter.ruleRelationPage.size}")
    public Long ruleRelationPageSize;
    @Autowired
    PerlHashParser perlHashParser;

    @Autowired
    SRUIntrusionPolicyService sruIntrusionPolicyService;

    /**
     * The qualifier selects the bean registered as intrusionPolicyServiceSnort2; it supplies
     * policy lookup by name and the per-rule metadata used to diff relations.
     */
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort2")
    IntrusionPolicyService intrusionPolicyService;

    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;

    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;

    /**
     * Resolves a rule UUID to the node id needed to build the IntrusionRule shells that key
     * relation updates.
     */
    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    @Autowired
    ConfigurationEntityService configEntityService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    LockManager lockManager;

    /**
     * Both subdirectories are checked before any parsing, so a missing one aborts with
     * VAL.sruImportError before anything is written. deleteSystemDefinedIntrusionPolicies runs
     * only if parseSRUPolicies finishes without throwing.
     */
    public void processDirectory(File objectsDirectory, SRUUpdateType updateType) throws NGFWApplicationException {
        File intrusionLayerFile = new File(objectsDirectory.getAbsolutePath() + "/IntrusionLayer");
        File intrusionPolicyFile = new File(objectsDirectory.getAbsolutePath() + "/IntrusionPolicy");
        if (!intrusionLayerFile.exists()) {
            logger.error("Unable to find Intrusion layer in " + objectsDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        if (!intrusionPolicyFile.exists()) {
            logger.error("Unable to find Intrusion policy in " + objectsDirectory.getAbsolutePath());
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        parseSRUPolicies(intrusionLayerFile, intrusionPolicyFile, updateType);
        deleteSystemDefinedIntrusionPolicies();
    }

    private void parseSRUPolicies(File intrusionLayerFiles, File intrusionPolicyFiles, SRUUpdateType updateType) throws NGFWApplicationException {
        ServiceParam param = new ServiceParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        // Each layer file is paired by name with a policy file. Files are handled in listFiles
        // order, and an error on one stops the loop, so policies from earlier files stay written.
        for (File singleLayerFile : intrusionLayerFiles.listFiles()) {
            File singlePolicyFile = new File(intrusionPolicyFiles.getAbsolutePath() + "/" + singleLayerFile.getName());
            if (!singlePolicyFile.exists()) {
                logger.error("Unable to find associated intrusion policy with intrusion layer " + singleLayerFile.getName());
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            IntrusionLayer intrusionLayer = null;
            ParserIntrusionPolicy intrusionPolicy = null;

            try {
                // Both files are parsed before either result is checked; an IOException from
                // either aborts the whole import.
                intrusionLayer = perlHashParser.parseFile(singleLayerFile.toURI(), IntrusionLayer.class);
                intrusionPolicy = perlHashParser.parseFile(singlePolicyFile.toURI(), ParserIntrusionPolicy.class);
            } catch (IOException ioe) {
                logger.error("Unable to parse intrusion layer and policy " + singleLayerFile.getName(), ioe);
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            // A parse that returns null is treated the same as a parse failure.
            if ((null == intrusionLayer) || (null == intrusionPolicy)) {
                logger.error("Missing intrusion policy or intrusion layer");
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            SRUIntrusionPolicy sruPolicy = transformParsedPolicies(intrusionPolicy, intrusionLayer);
            // The returned IntrusionPolicy carries the SRU policy, which the rule relation step
            // below reads back through getSRUIntrusionPolicy.
            IntrusionPolicy policy = createOrUpdatePolicies(sruPolicy, updateType, param);

            // The "no-rules-active" policy has no rule relations, so creating them is skipped.
            if (!singleLayerFile.getName().equals("no-rules-active")) {
                // Rule configs come from the layer file's data, one relation candidate per map
                // value.
                createOrUpdateRuleRelations(policy, policy.getSRUIntrusionPolicy(), intrusionLayer.getData().getRule_configs().values(), updateType, param);
            }
        }
    }

    /**
     * Looks up the existing intrusion policy by name, not UUID. If none exists it creates the SRU
     * record and then a new intrusion policy with freshly generated layer and PDL UUIDs. Otherwise
     * it refreshes the SRU record, relinks it and saves the existing policy.
     */
    private IntrusionPolicy createOrUpdatePolicies(SRUIntrusionPolicy parsedSRUPolicy, SRUUpdateType updateType, ServiceParam param)
            throws NGFWApplicationException {

        // Released in the finally block on every path, including exceptions thrown by the service
        // calls.
        Object lock = lockManager.acquireWriteLock(POLICY_UPDATE_TIMEOUT, 4);
        if (null == lock) {
            logger.error("Unable to obtain a lock to update the policy");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }

        try {
            IntrusionPolicy oldPolicy = intrusionPolicyService.getObjectByName(parsedSRUPolicy.getName(), param);
            if (oldPolicy == null) {
                SRUIntrusionPolicy createdSRUPolicy = createOrUpdateSRUIntrusionPolicy(parsedSRUPolicy, param);
                logger.info("Rule Update policy created with name " + createdSRUPolicy.getName() + " uuid:" + createdSRUPolicy.getUuid());
                // create the shell of intrusion policy
                IntrusionPolicy modifiablePolicy = new IntrusionPolicy();
                modifiablePolicy.setDescription(createdSRUPolicy.getDescription());
                modifiablePolicy.setName(createdSRUPolicy.getName());
                modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
                modifiablePolicy.setLayerUuid(UUIDUtils.generateUuid());
                modifiablePolicy.setPdlUuid(UUIDUtils.generateUuid());
                modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
                // The SRU policy is set again after create so the returned object holds
                // createdSRUPolicy whatever create returns.
                modifiablePolicy = configEntityService.create(IntrusionPolicy.class, modifiablePolicy, param);
                logger.info("Intrusion policy created with name " + modifiablePolicy.getName() + " uuid:" + modifiablePolicy.getUuid());
                modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
                return modifiablePolicy;
            } else {
                SRUIntrusionPolicy oldSRUPolicy = createOrUpdateSRUIntrusionPolicy(parsedSRUPolicy, param);
                oldPolicy.setSRUIntrusionPolicy(oldSRUPolicy);
                // An existing policy loses its base policy link on every SRU update.
                oldPolicy.setBasePolicy(null);
                // Description and UUIDs are rewritten only when no layer UUID is stored; policies
                // that already have one keep their description and UUIDs.
                if (oldPolicy.getLayerUuid() == null || (oldPolicy.getLayerUuid().isEmpty())) {
                    logger.info("Updating the shell of policy from upgrade " + oldPolicy.getName());
                    oldPolicy.setDescription(oldSRUPolicy.getDescription());
                    oldPolicy.setLayerUuid(UUIDUtils.generateUuid());
                    oldPolicy.setPdlUuid(UUIDUtils.generateUuid());
                }
                // HA update types persist through the repository directly; other types go through
                // the service's update.
                if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE) || updateType.equals(SRUUpdateType.HA_FORCED_SRU_UPDATE)) {
                    configurationEntityRepository.persist(IntrusionPolicy.class, oldPolicy, (RepositoryParam) param);
                } else {
                    configEntityService.update(IntrusionPolicy.class, oldPolicy, param);
                }
                return oldPolicy;
            }
        } finally {
            lockManager.releaseWriteLock(lock);
        }
    }


    /**
     * Matches on the UUID from the parsed policy file. A new record is created from the parsed
     * object as is; an existing one has its advanced config, name, description, layer UUID and PDL
     * UUID overwritten and is then saved through the service.
     */
    private SRUIntrusionPolicy createOrUpdateSRUIntrusionPolicy(SRUIntrusionPolicy parsedSRUPolicy, ServiceParam param) throws NGFWApplicationException {
        SRUIntrusionPolicy sruPolicy = sruIntrusionPolicyService.getObjectByUuid(parsedSRUPolicy.getUuid(), param);
        if (null == sruPolicy) {
            sruPolicy = sruIntrusionPolicyService.create(SRUIntrusionPolicy.class, parsedSRUPolicy, param);
        } else {
            sruPolicy.setAdvancedConfig(parsedSRUPolicy.getAdvancedConfig());
            sruPolicy.setName(parsedSRUPolicy.getName());
            sruPolicy.setDescription(parsedSRUPolicy.getDescription());
            sruPolicy.setLayerUuid(parsedSRUPolicy.getLayerUuid());
            sruPolicy.setPdlUuid(parsedSRUPolicy.getPdlUuid());
            sruPolicy = sruIntrusionPolicyService.update(sruPolicy, param);
        }
        return sruPolicy;
    }

    /**
     * An empty metadata map for the policy selects a first-time bulk insert through the service.
     * Otherwise each rule is diffed against its stored metadata and sorted into new relations,
     * relation updates and override removals, written through the repositories.
     */
    private void createOrUpdateRuleRelations(IntrusionPolicy policy, SRUIntrusionPolicy sruPolicy,
                                             Collection<PackageIntrusionRuleConfig> configList, SRUUpdateType updateType, ServiceParam param) throws NGFWApplicationException {
        logger.info("Begin updating rule relations");
        Object lock = lockManager.acquireWriteLock(POLICY_UPDATE_TIMEOUT, 4);
        if (null == lock) {
            logger.error("Unable to obtain a lock to update the policy");
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        try {
            Map<String, IntrusionRuleState> uuidToRuleStateAddMap = new HashMap<>();
            Map<String, IntrusionRuleMetaData> metaDataMap = intrusionPolicyService.getRuleMetaDataByUuid(policy, param);
            // first time creation, save the relations one page at a time
            if (metaDataMap.isEmpty()) {
                // Counter trace with a page size of 500 and 1200 configs: addRules fires at 500
                // and 1000, and the final call writes the remaining 200. With exactly 1000 configs
                // the final call receives an empty map.
                int counter = 0;
                for (PackageIntrusionRuleConfig config : configList) {
                    counter++;
                    uuidToRuleStateAddMap.put(config.getUuid(), config.getState());
                    if (counter >= ruleRelationPageSize) {
                        counter = 0;
                        logger.trace("start saving 500 rule relations");
                        sruIntrusionPolicyService.addRules(sruPolicy, uuidToRuleStateAddMap, param);
                        uuidToRuleStateAddMap.clear();
                    }
                }
                sruIntrusionPolicyService.addRules(sruPolicy, uuidToRuleStateAddMap, param);
                // The finally block still releases the lock on this early return.
                return;
            }
            // Keys are IntrusionRule shells carrying only a node id, filled from the UUID cache.
            Map<IntrusionRule, IntrusionRuleState> uuidToRuleStateUpdateMap = new HashMap<>();
            // Collects configs that reset an overridden rule to its default state; written to the
            // intrusion policy only for non-HA update types.
            List<IntrusionRuleConfig> ruleConfigList = new ArrayList<>();
            boolean didWeCommit = false;
            for (PackageIntrusionRuleConfig config : configList) {
                // The check runs before each config is handled, so a page filled during one
                // iteration is flushed at the start of the next, and entries added in the last
                // iteration are flushed after the loop.
                didWeCommit = checkAndCommitUpdateMaps(uuidToRuleStateUpdateMap, uuidToRuleStateAddMap, ruleConfigList, sruPolicy, policy, updateType, param);
                if (didWeCommit) {
                    //release the lock we grabbed and acquire a new one
                    lockManager.releaseWriteLock(lock);
                    logger.info("Refreshing write lock during policy default action update");
                    // Releasing and reacquiring between pages lets other waiting writers in; a
                    // null lock here aborts with the earlier pages already committed.
                    lock = lockManager.acquireWriteLock(POLICY_UPDATE_TIMEOUT, 4);
                    if (null == lock) {
                        logger.error("Unable to obtain a lock to update the policy");
                        throw new ApplicationException("VAL.sruImportError", new String[0]);
                    }
                    // Metadata is reloaded because the pages just committed changed stored rule
                    // states.
                    metaDataMap = intrusionPolicyService.getRuleMetaDataByUuid(policy, param);
                }
                // Trace with default D, current state S and SRU state N. If N equals D the rule is
                // skipped. If N differs from D but equals S, an override removal back to D is
                // queued and the relation below is updated to N. If N differs from both, only the
                // relation is updated.
                IntrusionRuleMetaData oldMetaData = metaDataMap.get(config.getUuid());
                if (oldMetaData != null && oldMetaData.getDefaultState() != null) {
                    // skip rules whose state in the SRU equals the existing default state
                    if (config.getState().equals(oldMetaData.getDefaultState())) {
                        continue;
                    } else if (oldMetaData.getState() != null && oldMetaData.getState().equals(config.getState())) {
                        IntrusionRuleConfig removeOverrideConfig = new IntrusionRuleConfig();
                        // remove the override
                        removeOverrideConfig.setState(oldMetaData.getDefaultState());
                        removeOverrideConfig.setUuid(config.getUuid());
                        ruleConfigList.add(removeOverrideConfig);
                        logger.info("deleting override on " + config.getUuid());
                    }
                }
                // Rules with stored metadata and a default state get relation updates; all others
                // get new relations.
                if (oldMetaData != null && oldMetaData.getDefaultState() != null) {
                    //create a dummy rule object for uuid update.
                    IntrusionRule updateRuleShell = new IntrusionRule();
                    Long nodeId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(config.getUuid());
                    // rules not present in the cache are skipped
                    if (nodeId == null)
                        continue;
                    updateRuleShell.setNodeId(nodeId);
                    uuidToRuleStateUpdateMap.put(updateRuleShell, config.getState());
                } else {
                    // no existing relation for this rule, create one
                    uuidToRuleStateAddMap.put(config.getUuid(), config.getState());
                }
            }
            logger.info("For policy " + sruPolicy.getName() + " we are creating " + uuidToRuleStateAddMap.size() + " relations and updating " + uuidToRuleStateUpdateMap.size());
            // save the override changes to the intrusion policy
            if (updateType != SRUUpdateType.HA_SRU_UPDATE && updateType != SRUUpdateType.HA_FORCED_SRU_UPDATE) {
                intrusionPolicyRepository.updateRules(policy, ruleConfigList, (RepositoryParam) param);
            }
            // Flushes whatever partial pages remain after the loop.
            sruIntrusionPolicyRepository.createRuleRelations(sruPolicy, uuidToRuleStateAddMap, (RepositoryParam) param);
            sruIntrusionPolicyRepository.updateRuleRelations(sruPolicy, uuidToRuleStateUpdateMap, (RepositoryParam) param);
        } finally {
            // Releases whichever lock is current, including one reacquired inside the loop.
            lockManager.releaseWriteLock(lock);
            logger.info("Finish updating rule relations");
        }
    }


    /**
     * Flushes the add map and the update map independently once either reaches
     * ruleRelationPageSize, and returns true if either was written so the caller refreshes its
     * lock and metadata. For non-HA types the pending override removals are written and cleared
     * along with each flush; for HA types ruleConfigList is left untouched.
     */
    private boolean checkAndCommitUpdateMaps(Map<IntrusionRule, IntrusionRuleState> uuidToRuleStateUpdateMap,
                                             Map<String, IntrusionRuleState> uuidToRuleStateAddMap, List<IntrusionRuleConfig> ruleConfigList,
                                             SRUIntrusionPolicy sruPolicy, IntrusionPolicy policy, SRUUpdateType updateType, RepositoryParam param) {
        boolean didWeCommit = false;

        // At or above the page size, so a map at exactly 500 with a page size of 500 is flushed.
        if (uuidToRuleStateAddMap.size() >= ruleRelationPageSize) {

            logger.info("For policy " + sruPolicy.getName() + " we are creating " + uuidToRuleStateAddMap.size() + " rules");
            if (updateType != SRUUpdateType.HA_SRU_UPDATE && updateType != SRUUpdateType.HA_FORCED_SRU_UPDATE) {
                intrusionPolicyRepository.updateRules(policy, ruleConfigList, param);
                ruleConfigList.clear();
            }
            sruIntrusionPolicyRepository.createRuleRelations(sruPolicy, uuidToRuleStateAddMap, param);
            uuidToRuleStateAddMap.clear();
            didWeCommit = true;
        }
        if (uuidToRuleStateUpdateMap.size() >= ruleRelationPageSize) {

            logger.info("For policy " + sruPolicy.getName() + " we are updating " + uuidToRuleStateUpdateMap.size() + " rules");
            if (updateType != SRUUpdateType.HA_SRU_UPDATE && updateType != SRUUpdateType.HA_FORCED_SRU_UPDATE) {
                intrusionPolicyRepository.updateRules(policy, ruleConfigList, param);
                ruleConfigList.clear();
            }
            sruIntrusionPolicyRepository.updateRuleRelations(sruPolicy, uuidToRuleStateUpdateMap, param);
            uuidToRuleStateUpdateMap.clear();
            didWeCommit = true;
        }
        return didWeCommit;
    }

    /**
     * Merges the two parsed files: the UUID and name come from the policy file, the description
     * and advanced config from the layer file. The advanced config is stored as the toString form
     * of the parsed structure.
     */
    private SRUIntrusionPolicy transformParsedPolicies(ParserIntrusionPolicy parsedPolicy, IntrusionLayer parsedLayer) {
        SRUIntrusionPolicy createdPolicy = new SRUIntrusionPolicy();
        createdPolicy.setUuid(parsedPolicy.getUuid());
        createdPolicy.setName(parsedPolicy.getData().getName());

        createdPolicy.setDescription(parsedLayer.getData().getDesc());
        createdPolicy.setAdvancedConfig(parsedLayer.getData().getAdvanced_configs().toString());

        return createdPolicy;
    }

    /**
     * Cleanup policies that were marked system defined.
     *
     * @throws NGFWApplicationException
     */
    private void deleteSystemDefinedIntrusionPolicies() throws NGFWApplicationException {
        // Filters on isSystemDefined equal to true, using the ":" operator.
        List<FilterCriteria> fcList = new ArrayList<FilterCriteria>(Arrays.asList(
                new FilterCriteria("isSystemDefined", String.valueOf(true), ":")));
        ServiceParam param = new ServiceParam().numRefLevels(1);
        param.setFilterCriterias(fcList);
        Collection<IntrusionPolicy> policies = configEntityService.getAll(IntrusionPolicy.class, param).getEntities();
        for (IntrusionPolicy policy : policies) {
            // Each match is deleted through the repository with an internal RepositoryParam rather
            // than through the service layer.
            configurationEntityRepository.delete(IntrusionPolicy.class, policy, RepositoryParam.internal());
        }
    }
}
