package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This handler class validates and updates the stored rule signatures for
 * the imported ManualNatRule objects in their ManualNatRuleContainer.
 *
 * @see ManualNatRuleContainer
 *
 */
@Component
public class ManualNatRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<ManualNatRule> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ManualNatRuleCfgImportHandler.class);

    /** Stores in the CfgImportContext the signature maps for the ManualNatRuleContainer that have been imported */
    public static final String MANUAL_NAT_RULE_IMPORT_SIGNATUR_MAPS_KEY = "ManualNatRuleImportSignatureMaps";

    /**
     * The signature map is updated only after the superclass accepts the entity. A false from
     * super skips the signature bookkeeping.
     */
    @Override
    public boolean beforeSaveSanitizedEntity(ManualNatRule sanitizedEntity,
            CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {

        boolean val = super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
        if (!val) {
            return false;
        }

        // Get the signature map for this rule's containing ManualNatRuleContainer, and update it per this rule
        String containerUuid = entityRow.getParamMap().get("parentId");
        Map<String, String> sigMap = getSignatureMap(containerUuid, importContext);
        if (sigMap == null) {
            String msg = "Failed to find ManualNatRuleContainer object with containerUuid: " + containerUuid;
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // A deleted rule drops out of the map, so its signature no longer counts as a conflict.
        // Any other action overwrites the rule's entry, including with a null signature.
        if (entityRow.isDeleteAction()) {
            sigMap.remove(sanitizedEntity.getUuid());
        } else {
            String ruleSignature = sanitizedEntity.getRuleSignature();
            sigMap.put(sanitizedEntity.getUuid(), ruleSignature);
        }

        return true;
    }

    /**
     * Gets the signature map for the ManualNatRuleContainer
     *
     * @param ruleContainerUuid
     *            - The ManualNatRuleContainer that holds the ManualNatRule
     *            objects
     * @param importContext
     *            - the CfgImportContext context
     * @return the signature map for the ManualNatRuleContainer
     */
    @SuppressWarnings("unchecked")
    protected Map<String, String> getSignatureMap(String ruleContainerUuid, CfgImportContext importContext) {

        Map<String, Map<String, String>> sigMaps = (Map<String, Map<String, String>>)importContext.getCachedData(
                MANUAL_NAT_RULE_IMPORT_SIGNATUR_MAPS_KEY);
        if (sigMaps == null) {
            sigMaps = new HashMap<>(2);
            importContext.putCachedData(MANUAL_NAT_RULE_IMPORT_SIGNATUR_MAPS_KEY, sigMaps);
        }

        Map<String, String> sigMap = sigMaps.get(ruleContainerUuid);
        if (sigMap != null) {
            // Returns the map from the cache
            return sigMap;
        }

        // Retrieve the ManualNatRuleContainer for the container UUID from the database
        RepositoryParam param = new RepositoryParam().asDraft(false)
                .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(0)
                .userName("");

        ManualNatRuleContainer ruleContainer = configurationEntityRepository.getObjectByUuid(
                ManualNatRuleContainer.class,
                ruleContainerUuid,
                param);
        if (ruleContainer == null) {
            return null;
        }

        Map<String, String> origSigMap = ruleContainer.getRuleSignatureMap();
        // A copy is taken so the stored container is not touched until beforeValidateAllEntities
        // writes it back after the conflict check.
        sigMap = new HashMap<>(origSigMap);
        sigMaps.put(ruleContainer.getUuid(), sigMap);

        return sigMap;
    }

    /**
     * Before validation, checks every touched container for two rules sharing a signature. If
     * there is no conflict, the updated maps are saved back to the containers. Nothing is written
     * when any conflict exists.
     */
    public void beforeValidateAllEntities(CfgImportContext importContext) throws ConfigImportFailedException {

        // Retrieve the cached data which contains the signatures for the ManualNatRule that have been imported
        @SuppressWarnings("unchecked")
        Map<String, Map<String, String>> sigMaps = (Map<String, Map<String, String>>)importContext.getCachedData(
                MANUAL_NAT_RULE_IMPORT_SIGNATUR_MAPS_KEY);

        if (sigMaps == null || sigMaps.isEmpty()) {
            LOGGER.info("No ManualNatRule has been imported by this job");
            return;
        }

        // Conflicting rules
        List<String[]> conflictRuleUuids = new ArrayList<>();

        for (String containerUuid : sigMaps.keySet()) {
            Map<String, String> uuidToSigMap = sigMaps.get(containerUuid);

            Map<String, String> sigToUuidMap = new HashMap<>(uuidToSigMap.size());
            for (String ruleUuid : uuidToSigMap.keySet()) {
                String ruleSig = uuidToSigMap.get(ruleUuid);
                // The first rule seen with a signature is kept. Each later one is paired with it,
                // so three rules with one signature give two pairs, both naming the first rule.
                // Null signatures collide with each other too.
                if (sigToUuidMap.containsKey(ruleSig)) {
                    conflictRuleUuids.add(new String[] { sigToUuidMap.get(ruleSig), ruleUuid });
                } else {
                    sigToUuidMap.put(ruleSig, ruleUuid);
                }
            }
        }

        // Lookup the rules to get their names and raise an error if there is any rule conflict
        if (conflictRuleUuids.size() > 0) {
            throw makeConflictRuleException(conflictRuleUuids);
        }

        // Store the updated signature map in each ManualNatRuleContainer
        RepositoryParam param = new RepositoryParam().asDraft(false)
                .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(0)
                .userName("");
        for (String containerUuid : sigMaps.keySet()) {
            // The container is read again here. Its existence was already established when its map
            // was cached.
            ManualNatRuleContainer container = configurationEntityRepository.getObjectByUuid(
                    ManualNatRuleContainer.class,
                    containerUuid,
                    param);
            container.setRuleSignatureMap(sigMaps.get(containerUuid));
            configurationEntityRepository.update(ManualNatRuleContainer.class,
                    container,
                    param);
        }
    }

    /**
     * Makes a ConfigImportFailedException for an exception with exception message containing the rule names of the
     * conflict rule signature.
     *
     * @param conflictRuleUuids
     *            - The list of rule UUID pairs that have conflict rule signature
     * @return the ConfigImportFailedException instance
     */
    protected ConfigImportFailedException makeConflictRuleException(List<String[]> conflictRuleUuids) {
        RepositoryParam param = new RepositoryParam().asDraft(false)
                .requestSource(RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                .numRefLevels(0)
                .userName("");

        List<String> uuids = new ArrayList<>(conflictRuleUuids.size() * 2);
        for (String[] uuidPair : conflictRuleUuids) {
            uuids.add(uuidPair[0]);
            uuids.add(uuidPair[1]);
        }

        List<ManualNatRule> natRules = configurationEntityRepository.getObjsAndRefsByUuids(ManualNatRule.class, uuids, param);
        Map<String, ManualNatRule> natRuleMap = new HashMap<>(natRules.size());
        for (ManualNatRule natRule : natRules) {
            // The lookup can return more than one object for a uuid. A committed one wins over the
            // others; otherwise the first one seen is kept.
            if (!natRuleMap.containsKey(natRule.getUuid())) {
                natRuleMap.put(natRule.getUuid(), natRule);
            } else {
                // Ensure we get the ManualNatRule object that is in committed state
                // even there's both the actual and the deleted ones with the same uuid
                if (ObjectState.COMMITTED == natRule.getObjectState()) {
                    natRuleMap.put(natRule.getUuid(), natRule);
                }
            }
        }

        List<String> namePairs = new ArrayList<>(conflictRuleUuids.size());
        for (String[] uuidPair : conflictRuleUuids) {
            ManualNatRule rule0 = natRuleMap.get(uuidPair[0]);
            ManualNatRule rule1 = natRuleMap.get(uuidPair[1]);
            String line = String.format("[%s, %s]",
                    rule0 == null ? null : rule0.getName(),
                    rule1 == null ? null : rule1.getName());
            namePairs.add(line);
        }

        String msg = "The following ManualNatRule pairs have conflicting rule signature: " + String.join(", ", namePairs);
        LOGGER.error(msg);
        return new ConfigImportFailedException(msg);
    }
}
