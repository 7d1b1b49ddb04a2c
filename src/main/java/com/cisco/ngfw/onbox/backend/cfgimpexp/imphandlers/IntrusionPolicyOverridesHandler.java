/*
 * Applies the intrusion-rule and rule-group overrides from an imported configuration, running
 * before entity validation. Custom rules are imported first. Group security-level overrides and
 * then rule-state overrides are applied next, both read from SQLite-backed lists that the import
 * context caches. Each list is switched to read-only mode and grouped by policy name into batches
 * of a configured row count. Every batch is checked, and any validation message fails the whole
 * import with a ConfigImportFailedException. Passing batches are written through the Snort3 or
 * Snort2 repositories, chosen by whichever engine snortRepository reports as enabled.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.utils.SRUUtils;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidator;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SQLiteBackedIntrusionGroup;
import com.cisco.ngfw.onbox.models.sru.models.SQLiteBackedIntrusionRule;
import com.cisco.ngfw.utils.SqliteBackedList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyOverridesHandler implements CfgImportGlobalHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyOverridesHandler.class);
    /**
     * Prefix that marks a three-part rule name "Snort3:gid:sid" as a Snort3 override; two-part
     * "gid:sid" names are treated as Snort2 overrides.
     */
    private static final String SNORT3 = "Snort3";

    /**
     * Upper bound on rule configs sent in one repository updateRules call in importRulesIntoDb;
     * independent of the import batch size below.
     */
    private final int maxUpdateRulesBatchSize;
    /**
     * Number of cached rule rows, counted across all policies, gathered before importRules is
     * called.
     */
    private final int importMaxRuleBatchSize;
    /**
     * Number of cached group rows, counted across all policies, gathered before importGroups is
     * called.
     */
    private final int importMaxGroupBatchSize;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3;
    private final SRUUtils sruUtils;
    private final IntrusionPolicyRepository intrusionPolicyRepository;
    private final SnortRepository snortRepository;
    private final IntrusionPolicyValidator intrusionPolicyValidator;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    private final CustomIntrusionRuleCfgImporter customIntrusionRuleCfgImporter;

    /**
     * All three int settings are injected from properties, and the validator parameter is bound to
     * the bean named "intrusionPolicyValidator".
     */
    @Autowired
    public IntrusionPolicyOverridesHandler(IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                           @Qualifier("intrusionPolicyValidator") IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3,
                                           SRUUtils sruUtils,
                                           SnortRepository snortRepository,
                                           IntrusionPolicyValidator intrusionPolicyValidator,
                                           IntrusionPolicyRepository intrusionPolicyRepository,
                                           IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
                                           CustomIntrusionRuleCfgImporter customIntrusionRuleCfgImporter,
                                           @Value("${ips.import.maxRuleBatchSize}") int importMaxRuleBatchSize,
                                           @Value("${ips.import.maxGroupBatchSize}") int importMaxGroupBatchSize,
                                           @Value("${updateRules.maxBatchSize}") int maxBatchSize)
    {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionPolicyValidatorSnort3 = intrusionPolicyValidatorSnort3;
        this.sruUtils = sruUtils;
        this.snortRepository = snortRepository;
        this.intrusionPolicyValidator = intrusionPolicyValidator;
        this.intrusionPolicyRepository = intrusionPolicyRepository;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.customIntrusionRuleCfgImporter = customIntrusionRuleCfgImporter;
        this.importMaxRuleBatchSize = importMaxRuleBatchSize;
        this.importMaxGroupBatchSize = importMaxGroupBatchSize;
        this.maxUpdateRulesBatchSize = maxBatchSize;
    }

    /**
     * Nothing to prepare before entities are imported.
     */
    @Override
    public void beforeImportAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    @Override
    public void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        // Import the custom rules before the overrides
        customIntrusionRuleCfgImporter.importCustomIntrusionRules(cfgImportContext);
        // Groups are processed before rules, and each step throws on failure, so a rejected group
        // batch stops rule overrides from being read at all.
        batchImportGroups(cfgImportContext);
        batchImportRules(cfgImportContext);
    }

    /**
     * Import rules from the temp db in batches after updating their overrides
     */
    private void batchImportRules(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

        // Unchecked cast of the list cached under "SQLITE_BACKED_RULES"; a null or empty list
        // returns early and leaves that cache entry in place.
        SqliteBackedList<SQLiteBackedIntrusionRule> sqliteBackedIntrusionRules =
                (SqliteBackedList<SQLiteBackedIntrusionRule>) cfgImportContext
                        .getCachedData("SQLITE_BACKED_RULES");

        if (sqliteBackedIntrusionRules == null || sqliteBackedIntrusionRules.size() == 0) {
            LOGGER.info("No intrusion-rule override was found in the input file");
            return;
        }

        // Read-only mode is entered before iterating the rows.
        if (sqliteBackedIntrusionRules.isReadOnlyMode()) {
            LOGGER.info("DB is already in readOnlyMode");
        } else {
            LOGGER.info("DB is not in readOnlyMode.. attempting to set to readOnlyMode");
            sqliteBackedIntrusionRules.enterReadOnlyMode();
        }

        int batchSize = 0;
        // Keys are policy names, so one batch holds at most importMaxRuleBatchSize keys; the
        // capacity is sized from that bound.
        Map<String, List<IntrusionRule>> policyRules = new HashMap<>(importMaxRuleBatchSize * 2);

        Iterator<SQLiteBackedIntrusionRule> iterator = sqliteBackedIntrusionRules.iterator();
        try {
            while (iterator.hasNext()) {
                SQLiteBackedIntrusionRule sqLiteBackedIntrusionRule = iterator.next();
                IntrusionRule rule = new IntrusionRule();
                rule.setName(sqLiteBackedIntrusionRule.getName());
                rule.setOverrideState(sqLiteBackedIntrusionRule.getOverrideState());
                // Each row keeps only its name and override state, filed under its policy name so
                // one batch can span several policies.
                policyRules.computeIfAbsent(sqLiteBackedIntrusionRule.getPolicyName(), k -> new ArrayList<>())
                        .add(rule);
                batchSize ++;
                // Example: with importMaxRuleBatchSize 500 and 1200 rows, importRules runs after
                // rows 500 and 1000, and the final 200 go through the check after the loop.
                // Because the count is per row rather than per policy, one policy's rules may be
                // split across batches.
                if (batchSize >= importMaxRuleBatchSize) {
                    importRules(policyRules, cfgImportContext);
                    policyRules.clear();
                    batchSize = 0;
                }
            }

            if (batchSize > 0) {
                importRules(policyRules, cfgImportContext);
                policyRules.clear();
            }
        } finally {
            try {
                sqliteBackedIntrusionRules.destroy();
                cfgImportContext.putCachedData("SQLITE_BACKED_RULES", null);
            } catch (SQLException e) {
                LOGGER.error("error destroying SQLite backed list of rules", e);
            }
        }
    }

    /**
     * Import a batch of rules after updating their overrides
     */
    private void importRules(Map<String, List<IntrusionRule>> policyRules, CfgImportContext cfgImportContext)
            throws ConfigImportFailedException
    {
        // Messages from every policy in the batch are collected and thrown together at the end, so
        // nothing from this batch is written if any entry fails.
        List<MessageData> validationMessages = new ArrayList<>();
        Map<String, List<IntrusionRuleConfig>> finalRuleImportMap = new HashMap<>();
        for (String policyName : policyRules.keySet()) {
            Map<String, IntrusionRuleState> snort2RuleOverrides = new HashMap<>();
            Map<String, IntrusionRuleState> snort3RuleOverrides = new HashMap<>();
            // A policy name that does not resolve adds a not-found message, and all its rules are
            // skipped.
            IntrusionPolicy policy = sruUtils.getIntrusionPolicySnort2v3ByName(policyName, (RepositoryParam)cfgImportContext.getImportParam());
            if (policy == null) {
                validationMessages.add(new MessageData(
                        "VAL.entityNotFoundWithName",
                        new String[] {IntrusionPolicy.class.getSimpleName(),
                                policyName }));
                continue;
            }
            for (IntrusionRule rule: policyRules.get(policyName)) {
                // Snort2 rules can only have 2 elements - gid and sid whereas Snort3 rules have gid, sid as well as snort version
                String[] names = rule.getName().split(":");
                if (names.length == 2) {
                    snort2RuleOverrides.put(rule.getName(), rule.getOverrideState());
                }
                else if (names.length == 3 && StringUtils.equals(SNORT3, names[0])) {
                    snort3RuleOverrides.put(String.format("%s:%s", names[1], names[2]), rule.getOverrideState());
                }
                else {
                    LOGGER.error("Invalid rule name: " + rule.getName());
                    validationMessages.add(new MessageData(
                            "VAL.entityNotFoundWithName",
                            new String[]{IntrusionRule.class.getSimpleName(),
                                    rule.getName()}));
                }
            }

            // Keyed by rule UUID; holds the overrides that survive conversion and lookup for this
            // policy.
            Map<String, IntrusionRuleState> rulesToImportMap = new HashMap<>();
            //Snort3 is enabled on this device
            if (snortRepository.isSnort3Enabled()) {
                //Convert Snort2 overrides to Snort3 overrides
                if (MapUtils.isNotEmpty(snort2RuleOverrides)) {
                    // Snort2 overrides are converted through sruUtils and merged as returned.
                    // Snort3 entries added afterwards for the same key replace them.
                    rulesToImportMap.putAll(sruUtils.getSnort3OverridesFromSnort2Overrides(snort2RuleOverrides));
                }
                // Resolves all Snort3 gid:sid keys in one lookup; a key with no UUID yields a
                // not-found message naming it with its "Snort3:" prefix.
                Map<String, String> snort3GidSidToUuidMap = intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromGidSid(snort3RuleOverrides.keySet());
                snort3RuleOverrides.forEach((gidsid, state) -> {
                    String uuid = snort3GidSidToUuidMap.get(gidsid);
                    if (null != uuid) {
                        rulesToImportMap.put(uuid, state);
                    } else {
                        LOGGER.error("Invalid rule name: " + SNORT3 + ":" + gidsid);
                        validationMessages.add(new MessageData(
                                "VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(),
                                        String.format("%s:%s", SNORT3, gidsid)}));
                    }
                });
            }
            //Snort2 is enabled on this device
            else if (!snortRepository.isSnort3Enabled()) {
                //We cannot import Snort3 overrides on Snort2
                if (MapUtils.isNotEmpty(snort3RuleOverrides)) {
                    snort3RuleOverrides.forEach((gidsid, state) -> {
                        LOGGER.error("Invalid rule name: " + SNORT3 + ":" + gidsid);
                        validationMessages.add(new MessageData(
                                "VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(),
                                        String.format("%s:%s", SNORT3, gidsid)}));
                    });
                }
                //Migrate only Snort2 overrides
                Map<String, String> snort2GidSidToUuid = intrusionPolicyRepository.getRulesByGidSids(snort2RuleOverrides.keySet());
                snort2RuleOverrides.forEach((gidsid, state) -> {
                    String uuid = snort2GidSidToUuid.get(gidsid);
                    if (null != uuid) {
                        rulesToImportMap.put(uuid, state);
                    } else {
                        LOGGER.error("Invalid rule name: " + gidsid);
                        validationMessages.add(new MessageData(
                                "VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(), gidsid}));
                    }
                });
            }
            List<IntrusionRuleConfig> rulesConfigToImport = new ArrayList<>();
            // Each surviving override becomes an IntrusionRuleConfig of UUID and state, with the
            // third argument null.
            rulesToImportMap.forEach((k, v) -> rulesConfigToImport.add(new IntrusionRuleConfig(k, v, null)));

            // Validate the rules that we are going to import
            validationMessages.addAll(intrusionPolicyValidator.validateRuleConfigs(policy, rulesConfigToImport, (RepositoryParam)cfgImportContext.getImportParam()));
            // Keyed by policy UUID. A policy whose rules span several import batches is written
            // once per batch.
            finalRuleImportMap.put(policy.getUuid(), rulesConfigToImport);
        }
        // Messages are concatenated with no separator into the exception text.
        if (CollectionUtils.isNotEmpty(validationMessages)) {
            StringBuilder sb = new StringBuilder();
            validationMessages.forEach(t -> sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }
        // Set only after the batch has passed validation and just before its first write; once set
        // it stays true for the rest of the import.
        if (!cfgImportContext.getForceDiscardPendingChangesUponFailure()) {
            LOGGER.info("Setting to force discard pending changes on failure of import.");
            cfgImportContext.setForceDiscardPendingChangesUponFailure(true);
        }
        importRulesIntoDb(finalRuleImportMap, (RepositoryParam)cfgImportContext.getImportParam());
    }

    /**
     * Splits each policy's configs into chunks of maxUpdateRulesBatchSize. Example: 250 configs
     * with a maximum of 100 become chunks of 100, 100 and 50. Policies with an empty list are
     * skipped.
     */
    private void importRulesIntoDb(Map<String, List<IntrusionRuleConfig>> rulesToImportMap, RepositoryParam<?> param) throws ConfigImportFailedException {
        for (Map.Entry<String, List<IntrusionRuleConfig>> entry : rulesToImportMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                List<IntrusionRuleConfig> rulesToUpdate = entry.getValue();
                Iterator<IntrusionRuleConfig> iterator = rulesToUpdate.iterator();
                List<IntrusionRuleConfig> ruleBatch = new ArrayList<>();
                while (iterator.hasNext()) {
                    ruleBatch.add(iterator.next());
                    // With a maximum of zero or less, the check is true after every add, so each
                    // rule is sent alone.
                    if (ruleBatch.size() >= maxUpdateRulesBatchSize) {
                        // The policy is re-read by UUID for every chunk, so each update carries
                        // the version read just before that chunk rather than one read once per
                        // policy.
                        IntrusionPolicy policy = sruUtils.getIntrusionPolicySnort2v3ByUuid(entry.getKey(), param);
                        IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
                        ruleUpdate.setUuid(policy.getUuid());
                        ruleUpdate.setVersion(policy.getVersion());
                        ruleUpdate.setRuleConfigs(ruleBatch);
                        // Snort3 takes a rule-update object holding UUID, version and configs,
                        // while Snort2 takes the policy and the chunk directly.
                        if (snortRepository.isSnort3Enabled()) {
                            intrusionPolicyRepositorySnort3.updateRules(ruleUpdate, param);
                        } else {
                            intrusionPolicyRepository.updateRules(policy, ruleBatch, param);
                        }
                        // A new list is created instead of clearing, leaving the list handed to
                        // the previous update unchanged.
                        ruleBatch = new ArrayList<>();
                    }
                }
                // Sends the remainder smaller than a full chunk, repeating the same policy re-read
                // and engine choice.
                if (CollectionUtils.isNotEmpty(ruleBatch)) {
                    IntrusionPolicy policy = sruUtils.getIntrusionPolicySnort2v3ByUuid(entry.getKey(), param);
                    IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
                    ruleUpdate.setUuid(policy.getUuid());
                    ruleUpdate.setVersion(policy.getVersion());
                    ruleUpdate.setRuleConfigs(ruleBatch);
                    if (snortRepository.isSnort3Enabled()) {
                        intrusionPolicyRepositorySnort3.updateRules(ruleUpdate, param);
                    } else {
                        intrusionPolicyRepository.updateRules(policy, ruleBatch, param);
                    }
                }
            }
        }
    }

    /**
     * Mirrors batchImportRules for the rows cached under "SQLITE_BACKED_GROUPS", batching by
     * importMaxGroupBatchSize and grouping by policy name.
     */
    private void batchImportGroups(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        SqliteBackedList<SQLiteBackedIntrusionGroup> sqliteBackedIntrusionGroups =
                (SqliteBackedList<SQLiteBackedIntrusionGroup>) cfgImportContext
                        .getCachedData("SQLITE_BACKED_GROUPS");
        // A null or empty list returns early and leaves the cache entry untouched.
        if (sqliteBackedIntrusionGroups == null || sqliteBackedIntrusionGroups.size() == 0) {
            LOGGER.info("No intrusion-rule-group override was found in the input file");
            return;
        }

        // Read-only mode is entered before iterating the rows.
        if (sqliteBackedIntrusionGroups.isReadOnlyMode()) {
            LOGGER.info("DB is already in readOnlyMode");
        } else {
            LOGGER.info("DB is not in readOnlyMode.. attempting to set to readOnlyMode");
            sqliteBackedIntrusionGroups.enterReadOnlyMode();
        }

        int batchSize = 0;
        Map<String, List<IntrusionRuleGroup>> policyGroups = new HashMap<>(importMaxGroupBatchSize * 2);

        Iterator<SQLiteBackedIntrusionGroup> iterator = sqliteBackedIntrusionGroups.iterator();
        try {
            while (iterator.hasNext()) {
                SQLiteBackedIntrusionGroup sqliteBackedIntrusionGroup = iterator.next();
                IntrusionRuleGroup group = new IntrusionRuleGroup();
                group.setName(sqliteBackedIntrusionGroup.getName());
                // Each row keeps only its group name and override security level.
                group.setOverrideSecurityLevel(sqliteBackedIntrusionGroup.getOverrideSecurityLevel());

                policyGroups.computeIfAbsent(sqliteBackedIntrusionGroup.getPolicyName(), k -> new ArrayList<>())
                            .add(group);

                batchSize ++;
                // Rows are counted across policies; a full batch is imported and the map reset,
                // and any remainder is handled after the loop.
                if (batchSize >= importMaxGroupBatchSize) {
                    importGroups(policyGroups, cfgImportContext);
                    policyGroups.clear();
                    batchSize = 0;
                }
            }

            if (batchSize > 0) {
                importGroups(policyGroups, cfgImportContext);
                policyGroups.clear();
            }
        } finally {
            // Runs whether or not a batch threw. A destroy failure is logged, not rethrown, and
            // then the cache key is not cleared.
            try {
                sqliteBackedIntrusionGroups.destroy();
                cfgImportContext.putCachedData("SQLITE_BACKED_GROUPS", null);
            } catch (SQLException e) {
                LOGGER.error("error destroying SQLite backed list of groups", e);
            }
        }
    }

    /**
     * Unlike importRules, this writes each policy as soon as it passes. Policies earlier in the
     * batch may therefore already be updated when a later one fails and the exception is thrown.
     */
    public void importGroups(Map<String, List<IntrusionRuleGroup>> policyGroups, CfgImportContext cfgImportContext)
            throws ConfigImportFailedException
    {
        // Shared by every policy in the batch: once any message exists, later policies are neither
        // validated further nor written, though they can still add not-found or system-defined
        // messages.
        List<MessageData> validationMessages = new ArrayList<>();
        for (String policyName: policyGroups.keySet()) {
            // Policies are looked up only through the Snort3 repository, regardless of which
            // engine is enabled.
            IntrusionPolicy policy = intrusionPolicyRepositorySnort3.getObjectByName(policyName, (RepositoryParam)cfgImportContext.getImportParam());
            if (policy == null) {
                validationMessages.add(new MessageData(
                        "VAL.entityNotFoundWithName",
                        new String[] {IntrusionPolicy.class.getSimpleName(),
                                policyName }));
                continue;
            }

            // A system-defined policy yields messages here, which blocks its groups from being
            // validated or written.
            validationMessages.addAll(intrusionPolicyValidatorSnort3.validatePolicyIsNotSystemDefined(policy));
            // Raised for each policy found, before its groups are validated, unlike the rules
            // path, which raises it only after the whole batch passes.
            if (!cfgImportContext.getForceDiscardPendingChangesUponFailure()) {
                LOGGER.info("Setting to force discard pending changes on failure of import.");
                cfgImportContext.setForceDiscardPendingChangesUponFailure(true);
            }
            List<IntrusionRuleGroup> groups = policyGroups.get(policyName);
            if (CollectionUtils.isEmpty(validationMessages)) {
                validationMessages.addAll(
                        intrusionPolicyValidatorSnort3.validateRuleGroups(groups, (RepositoryParam)cfgImportContext.getImportParam(), true));
            }
            if (CollectionUtils.isEmpty(validationMessages)) {
                // convert the list to a map so we can look up by name
                Map<String, IntrusionRuleGroup> groupsInDb = intrusionPolicyRepositorySnort3.getAllRuleGroups(policy.getUuid(), Collections.emptyList(), -1L, -1L, (RepositoryParam)cfgImportContext.getImportParam()).getEntities()
                                            .stream().collect(Collectors.toMap(IntrusionRuleGroup::getName, existingGroup -> existingGroup));

                List<IntrusionRuleGroupConfig> configs = new ArrayList<>();
                for (IntrusionRuleGroup group : groups) {
                    IntrusionRuleGroup groupInDb = groupsInDb.get(group.getName());
                    // Pairs the stored group's UUID with the imported security level; the
                    // looked-up group is used without a null check.
                    configs.add(new IntrusionRuleGroupConfig(groupInDb.getUuid(), group.getOverrideSecurityLevel()));
                }
                // All groups of this policy in the batch are written in one call.
                intrusionPolicyRepositorySnort3.updateRuleGroups(policy.getUuid(), configs, (RepositoryParam)cfgImportContext.getImportParam());
            }
        }
        // Thrown after every policy in the batch has been visited, with the messages concatenated
        // without a separator.
        if (CollectionUtils.isNotEmpty(validationMessages)) {
            StringBuilder sb = new StringBuilder();
            validationMessages.forEach(t -> sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }
    }

    /**
     * Nothing to do after validation succeeds.
     */
    @Override
    public void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    /**
     * Nothing to do after validation fails.
     */
    @Override
    public void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }
}
