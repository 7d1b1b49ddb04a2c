package com.cisco.ngfw.onbox.sru.service;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleUuidToIdCache;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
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
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Imports SRU intrusion policies and layers from an objects directory.
 */
@Component
public class PolicyFilesProcessor {
    private static Logger logger = LoggerFactory.getLogger(PolicyFilesProcessor.class);
    private final long POLICY_UPDATE_TIMEOUT = 480000;

    /**
     * The value is used as the batch size for saving relations. It has to be positive, because the
     * batches only flush once the count reaches it.
     */
    @Value("${sruImporter.ruleRelationPage.size}")
    public Long ruleRelationPageSize;

    @Autowired
    PerlHashParser perlHashParser;

    @Autowired
    SRUIntrusionPolicyService sruIntrusionPolicyService;

    @Autowired
    IntrusionPolicyService intrusionPolicyService;

    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;

    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;

    @Autowired
    IntrusionRuleUuidToIdCache intrusionRuleUuidToIdCache;

    @Autowired
    ConfigurationEntityService configEntityService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The whole import runs under one write lock. Large rule sets need to finish within
     * POLICY_UPDATE_TIMEOUT, which is 480000.
     */
    @WriteLock(timeout = POLICY_UPDATE_TIMEOUT)
    public void processDirectory(File objectsDirectory, SRUUpdateType updateType) throws NGFWApplicationException {
        // Both entries are expected to be directories named exactly IntrusionLayer and
        // IntrusionPolicy. Only their existence is checked here.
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
    }

    //intrusionLayerFiles and intrusionPolicyFiles are directories.
    //for each layer file in the layer directory, we find the policy file with the same name in the policy directory.
    //if an associated policy file cannot be found, the import fails
    private void parseSRUPolicies(File intrusionLayerFiles, File intrusionPolicyFiles, SRUUpdateType updateType)
            throws NGFWApplicationException {
        // One ServiceParam, marked as not coming from a client request, is shared by every service
        // and repository call in this import.
        ServiceParam param = (ServiceParam) new ServiceParam().fromClientRequest(false);
        //Listing all files under layer directory
        for (File singleLayerFile : intrusionLayerFiles.listFiles()) {
            // Get the associated policy and layer file
            File singlePolicyFile =
                    new File(intrusionPolicyFiles.getAbsolutePath() + "/" + singleLayerFile.getName());
            if (!singlePolicyFile.exists()) {
                logger.error("Unable to find associated intrusion policy with intrusion layer " +
                        singleLayerFile.getName());
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            IntrusionLayer intrusionLayer;
            ParserIntrusionPolicy intrusionPolicy;

            try {
                // A parse failure in any pair stops the whole import. Pairs handled before it stay
                // imported.
                intrusionLayer = perlHashParser.parseFile(singleLayerFile.toURI(), IntrusionLayer.class);
                intrusionPolicy = perlHashParser.parseFile(singlePolicyFile.toURI(), ParserIntrusionPolicy.class);
            } catch (IOException ioe) {
                // need to fail import if we can't parse the files
                logger.error("Unable to parse intrusion layer and policy " + singleLayerFile.getName(), ioe);
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }

            // The parser can return null without throwing an IOException, and a null result is
            // treated as a failed import.
            if (null == intrusionLayer || null == intrusionPolicy) {
                logger.error("Missing intrusion policy or intrusion layer");
                throw new ApplicationException("VAL.sruImportError", new String[0]);
            }
            SRUIntrusionPolicy sruPolicy = transformParsedPolicies(intrusionPolicy, intrusionLayer);

            IntrusionPolicy policy = createOrUpdatePolicies(sruPolicy, updateType, param);
            //Skip creating relations for the no-rules-active file
            if (!singleLayerFile.getName().equals("no-rules-active")) {
                createOrUpdateRuleRelations(policy, policy.getSRUIntrusionPolicy(),
                        intrusionLayer.getData().getRule_configs().values(), updateType, param);
            }
        }
    }

    //Creates the SRU policy and its intrusion policy if no policy with that name exists,
    //otherwise updates both. For HA updates the intrusion policy is only persisted to the repository.
    private IntrusionPolicy createOrUpdatePolicies(SRUIntrusionPolicy parsedSRUPolicy,
                                                               SRUUpdateType updateType, ServiceParam param)
            throws NGFWApplicationException {
        //Getting the intrusion settings for policy creation
        EntityList<IntrusionSettings> intrusionSettingsList = configEntityService.getAll(IntrusionSettings.class, param);
        // Exactly one IntrusionSettings entity must exist. Zero or several fail the import.
        if (intrusionSettingsList.getCount() != 1) {
            logger.error("Unable to find intrusion settings in database " + intrusionSettingsList.getCount());
            throw new ApplicationException("VAL.sruImportError", new String[0]);
        }
        IntrusionSettings intrusionSettings = intrusionSettingsList.getEntities().iterator().next();

        // An existing policy is matched by name, but its SRU policy is loaded by the parsed uuid.
        // Both have to refer to the same policy.
        IntrusionPolicy oldPolicy = intrusionPolicyService.getObjectByName(parsedSRUPolicy.getName(), param);
        if (oldPolicy == null) {
            SRUIntrusionPolicy createdSRUPolicy = sruIntrusionPolicyService.create(SRUIntrusionPolicy.class,
                    parsedSRUPolicy, param);
            logger.info("Rule Update policy created with name " + createdSRUPolicy.getName() +
                    " uuid:" + createdSRUPolicy.getUuid());

            //build the new intrusion policy manually around the created SRU policy
            IntrusionPolicy modifiablePolicy = new IntrusionPolicy();
            modifiablePolicy.setDescription(createdSRUPolicy.getDescription());
            modifiablePolicy.setName(createdSRUPolicy.getName());
            modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
            modifiablePolicy.setLayerUuid(UUIDUtils.generateUuid());
            modifiablePolicy.setPdlUuid(UUIDUtils.generateUuid());
            modifiablePolicy.setIntrusionSettings(intrusionSettings);
            modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
            modifiablePolicy = intrusionPolicyService.create(modifiablePolicy, param);
            logger.info("Intrusion policy created with name " + modifiablePolicy.getName() +
                    " uuid:" + modifiablePolicy.getUuid());

            //point it back to the newly created SRUIntrusionPolicy
            modifiablePolicy.setSRUIntrusionPolicy(createdSRUPolicy);
            return modifiablePolicy;
        } else {
            SRUIntrusionPolicy oldSRUPolicy = sruIntrusionPolicyService.getObjectByUuid(parsedSRUPolicy.getUuid(), param);

            //update SRU policy with the parsed values
            oldSRUPolicy.setAdvancedConfig(parsedSRUPolicy.getAdvancedConfig());
            oldSRUPolicy.setName(parsedSRUPolicy.getName());
            oldSRUPolicy.setDescription(parsedSRUPolicy.getDescription());
            oldSRUPolicy.setLayerUuid(parsedSRUPolicy.getLayerUuid());
            oldSRUPolicy.setPdlUuid(parsedSRUPolicy.getPdlUuid());

            oldSRUPolicy = sruIntrusionPolicyService.update(oldSRUPolicy, param);
            oldPolicy.setSRUIntrusionPolicy(oldSRUPolicy);

            //a policy without a layer uuid is only a shell, so fill it in
            if (null == oldPolicy.getLayerUuid() || oldPolicy.getLayerUuid().isEmpty()) {
                logger.info("Updating the shell of policy from upgrade " + oldPolicy.getName());
                oldPolicy.setDescription(oldSRUPolicy.getDescription());
                oldPolicy.setLayerUuid(UUIDUtils.generateUuid());
                oldPolicy.setPdlUuid(UUIDUtils.generateUuid());
                oldPolicy.setIntrusionSettings(intrusionSettings);
            }

            // For HA updates the policy is written straight to the repository. Other update types
            // go through the service update.
            if (updateType.equals(SRUUpdateType.HA_SRU_UPDATE)) {
                configurationEntityRepository.persist(IntrusionPolicy.class, oldPolicy, (RepositoryParam) param);
            } else {
                intrusionPolicyService.update(oldPolicy, param);
            }

            return oldPolicy;
        }
    }

    // *************************** INTERNAL METHODS **************************
    private void createOrUpdateRuleRelations(IntrusionPolicy policy, SRUIntrusionPolicy sruPolicy,
                                             Collection<PackageIntrusionRuleConfig> configList,
                                             SRUUpdateType updateType, ServiceParam param)
            throws NGFWApplicationException {

        Map<String, IntrusionRuleState> uuidToRuleStateAddMap = new HashMap<>();
        // Rule metadata keyed by rule uuid decides the path. An empty map means every config
        // becomes a new relation, and a non-empty map means existing relations are diffed.
        Map<String, IntrusionRuleMetaData> metaDataMap = intrusionPolicyService.
                getRuleMetaDataByUuid(policy, param);

        //policy with no rule metadata: add all rules as new relations
        if (metaDataMap.isEmpty()) {
            int counter = 0;
            for (PackageIntrusionRuleConfig config : configList) {
                counter++;
                uuidToRuleStateAddMap.put(config.getUuid(), config.getState());
                //add relations in batches of ruleRelationPageSize
                if (counter >= ruleRelationPageSize) {
                    counter = 0; // reset the counter back to 0
                    logger.trace("start saving 500 rule relations");
                    sruIntrusionPolicyService.addRules(sruPolicy, uuidToRuleStateAddMap, param);
                    uuidToRuleStateAddMap.clear(); // reset the map
                }
            }
            //save the remaining relations
            sruIntrusionPolicyService.addRules(sruPolicy, uuidToRuleStateAddMap, param);
            return;
        }
        //Policy with rule metadata exists. We need to create or update relations and remove overrides on rules

        Map<IntrusionRule, IntrusionRuleState> uuidToRuleStateUpdateMap = new HashMap<>();
        List<IntrusionRuleConfig> ruleConfigList = new ArrayList<>();
        for (PackageIntrusionRuleConfig config : configList) {
            // The maps are flushed before the current config is looked at, so a page filled by the
            // previous config is only written on the next pass. The last partial page is written
            // after the loop instead.
            checkAndCommitUpdateMaps(uuidToRuleStateUpdateMap, uuidToRuleStateAddMap, ruleConfigList, sruPolicy, policy,
                    updateType, (RepositoryParam) param);

            //rules whose state differs from the old default state get their relation updated.
            //an existing override is removed when it equals the new state or when the new state is disabled.
            IntrusionRuleMetaData oldMetaData = metaDataMap.get(config.getUuid());
            // A rule counts as already related only if it has metadata with a default state.
            // Metadata without a default state sends the rule to the add map as a new relation.
            if (null != oldMetaData && null != oldMetaData.getDefaultState()) {

                //state unchanged from the old default, nothing to do
                if (config.getState().equals(oldMetaData.getDefaultState())) {
                    continue;
                }

                // An override is removed by writing the old default state back as the rule state.
                // This happens when the override already matches the new package state, or when
                // the new state is DISABLED.
                if (null != oldMetaData.getState() &&
                        (oldMetaData.getState().equals(config.getState()) || config.getState() == IntrusionRuleState.DISABLED)) {
                    // It runs into override removal conditions
                    IntrusionRuleConfig removeOverrideConfig = new IntrusionRuleConfig();
                    removeOverrideConfig.setState(oldMetaData.getDefaultState());
                    removeOverrideConfig.setUuid(config.getUuid());
                    ruleConfigList.add(removeOverrideConfig);
                    logger.info("deleting override on " + config.getUuid());
                }

                //the relation update only needs the node id of the rule, taken from the cache
                IntrusionRule updateRuleShell = new IntrusionRule();
                // If the cache has no node id, the rule is skipped. Any override removal queued
                // above for it is still applied.
                Long nodeId = intrusionRuleUuidToIdCache.getRuleNodeIdByUuid(config.getUuid());
                //rules unknown to the cache are skipped in this import
                if (null == nodeId) {
                    continue;
                }

                updateRuleShell.setNodeId(nodeId);
                // IntrusionRule is used as a map key. How duplicates collapse depends on
                // IntrusionRule's equals and hashCode, which this code does not define.
                uuidToRuleStateUpdateMap.put(updateRuleShell, config.getState());
            } else {//Totally new rules that do not have prior association with policy
                uuidToRuleStateAddMap.put(config.getUuid(), config.getState());
            }
        }

        //for remaining operations that did not reach the page size
        logger.info("For policy " + sruPolicy.getName() + " we are creating " + uuidToRuleStateAddMap.size() +
                " relations and updating " + uuidToRuleStateUpdateMap.size());
        //rule overrides are only updated outside HA updates
        if (updateType != SRUUpdateType.HA_SRU_UPDATE) {
            // Rule overrides are written before the relation changes. HA updates never write
            // overrides.
            intrusionPolicyRepository.updateRules(policy, ruleConfigList, (RepositoryParam) param);
        }

        sruIntrusionPolicyRepository.createRuleRelations(sruPolicy, uuidToRuleStateAddMap, (RepositoryParam) param);
        sruIntrusionPolicyRepository.updateRuleRelations(sruPolicy, uuidToRuleStateUpdateMap, (RepositoryParam) param);
    }

    //flushes pending rule relation changes once a batch is full
    private void checkAndCommitUpdateMaps(Map<IntrusionRule, IntrusionRuleState> uuidToRuleStateUpdateMap,
                                          Map<String, IntrusionRuleState> uuidToRuleStateAddMap,
                                          List<IntrusionRuleConfig> ruleConfigList,
                                          SRUIntrusionPolicy sruPolicy, IntrusionPolicy policy,
                                          SRUUpdateType updateType, RepositoryParam param) {
        //commit when either map reaches ruleRelationPageSize
        if (uuidToRuleStateAddMap.size() >= ruleRelationPageSize) {
            logger.info("For policy " + sruPolicy.getName() + " we are creating " + uuidToRuleStateAddMap.size() + " rules");
            if (updateType != SRUUpdateType.HA_SRU_UPDATE) {
                // Override removals pending in ruleConfigList are written together with whichever
                // relation map filled first. For HA updates the list is never cleared, so it keeps
                // growing and is dropped at the end.
                intrusionPolicyRepository.updateRules(policy, ruleConfigList, param);
                ruleConfigList.clear();
            }
            sruIntrusionPolicyRepository.createRuleRelations(sruPolicy, uuidToRuleStateAddMap, param);
            uuidToRuleStateAddMap.clear();
        }

        // Both checks can fire on the same call. The second one then writes ruleConfigList again
        // after it was already cleared.
        if (uuidToRuleStateUpdateMap.size() >= ruleRelationPageSize) {
            logger.info("For policy " + sruPolicy.getName() + " we are updating " + uuidToRuleStateUpdateMap.size() + " rules");
            if (updateType != SRUUpdateType.HA_SRU_UPDATE) {
                intrusionPolicyRepository.updateRules(policy, ruleConfigList, param);
                ruleConfigList.clear();
            }
            sruIntrusionPolicyRepository.updateRuleRelations(sruPolicy, uuidToRuleStateUpdateMap, param);
            uuidToRuleStateUpdateMap.clear();
        }
    }

    /**
     * transform parsed objects into SRUIntrusionPolicy
     * @param parsedPolicy parsed intrusion policy
     * @param parsedLayer parsed intrusion layer
     * @return SRUIntrusionPolicy object
     */
    private SRUIntrusionPolicy transformParsedPolicies(ParserIntrusionPolicy parsedPolicy, IntrusionLayer parsedLayer) {
        SRUIntrusionPolicy createdPolicy = new SRUIntrusionPolicy();
        createdPolicy.setUuid(parsedPolicy.getUuid());
        createdPolicy.setName(parsedPolicy.getData().getName());
        createdPolicy.setDescription(parsedLayer.getData().getDesc());
        // The advanced configs map is stored as its toString text.
        createdPolicy.setAdvancedConfig(parsedLayer.getData().getAdvanced_configs().toString());

        return createdPolicy;
    }
}
