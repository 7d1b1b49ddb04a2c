/*
 * Applies intrusion-rule-group overrides and intrusion-rule overrides during a config import,
 * before the other entities are validated. The overrides come from SQLite-backed lists kept in the
 * import context cache. Each list is read in batches grouped by policy name, and each batch is
 * checked before any of it is written. Groups always go before rules, and both paths set the
 * context's force-discard flag before they write. Each cached list is destroyed, and its cache
 * entry cleared, once it has been read.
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
import com.cisco.ngfw.onbox.models.ConfigEntity;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyOverridesHandler implements CfgImportGlobalHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyOverridesHandler.class);

    /**
     * Used only in log text; the parsing at the split below compares against its own literal
     * "Snort3".
     */
    private static final String SNORT3 = "Snort3";

    /**
     * Largest number of rule configs sent in one repository update call for a single policy.
     */
    private final int maxUpdateRulesBatchSize;
    /**
     * Number of rule rows, counted across all policies, that are gathered before one batch is
     * validated and written.
     */
    private final int importMaxRuleBatchSize;
    /**
     * Number of group rows, counted across all policies, that are gathered before one batch is
     * validated and written.
     */
    private final int importMaxGroupBatchSize;

    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3;
    private final SRUUtils sruUtils;

    private final IntrusionPolicyRepository intrusionPolicyRepository;
    private final SnortRepository snortRepository;
    private final IntrusionPolicyValidator intrusionPolicyValidator;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    /**
     * The three batch sizes are read from Spring properties, so a missing property stops the bean
     * from being created.
     */
    @Autowired
    public IntrusionPolicyOverridesHandler(final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
            @Qualifier("intrusionPolicyValidator") final IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3,
            final SRUUtils sruUtils,
            final SnortRepository snortRepository,
            final IntrusionPolicyValidator intrusionPolicyValidator,
            final IntrusionPolicyRepository intrusionPolicyRepository,
            final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
            @Value("${ips.import.maxRuleBatchSize}") final int importMaxRuleBatchSize,
            @Value("${ips.import.maxGroupBatchSize}") final int importMaxGroupBatchSize,
            @Value("${updateRules.maxBatchSize}") final int maxBatchSize) {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionPolicyValidatorSnort3 = intrusionPolicyValidatorSnort3;
        this.sruUtils = sruUtils;
        this.snortRepository = snortRepository;
        this.intrusionPolicyValidator = intrusionPolicyValidator;
        this.intrusionPolicyRepository = intrusionPolicyRepository;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;

        this.importMaxRuleBatchSize = importMaxRuleBatchSize;
        this.importMaxGroupBatchSize = importMaxGroupBatchSize;
        this.maxUpdateRulesBatchSize = maxBatchSize;
    }

    /**
     * we do not need to do anything before import all entities
     */
    @Override
    public void beforeImportAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException { }

    /**
     * Imports the rule group overrides and then the rule overrides before the other entities are validated.
     */
    @Override
    public void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        // Each step destroys its cached list and sets the cache entry to null, so a second call
        // with the same context finds nothing left to import.
        batchImportGroups(cfgImportContext);
        batchImportRules(cfgImportContext);
    }

    /**
     * Streams the cached rule rows and buckets them by policy name, then hands each full bucket
     * map to importRules.
     */
    private void batchImportRules(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        SqliteBackedList<SQLiteBackedIntrusionRule> sqliteBackedIntrusionRules
                = (SqliteBackedList<SQLiteBackedIntrusionRule>) cfgImportContext.getCachedData("SQLITE_BACKED_RULES");

        // This return comes before the try block, so an empty list is left as it is and is not
        // destroyed.
        if (sqliteBackedIntrusionRules == null || sqliteBackedIntrusionRules.size() == 0) {
            LOGGER.info("No intrusion-rule override was found in the input file");
            return;
        }

        // set sqlite DB to be in READ_ONLY policy mode
        if (sqliteBackedIntrusionRules.isReadOnlyMode()) {
            LOGGER.info("DB is already in readOnlyMode");
        } else {
            LOGGER.info("DB is not in readOnlyMode.. attempting to set to readOnlyMode");
            sqliteBackedIntrusionRules.enterReadOnlyMode();
        }

        int batchSize = 0;
        // Sized at twice the batch size so that a batch of single-rule policies does not make the
        // map grow.
        Map<String, List<IntrusionRule>> policyRules = new HashMap<>(importMaxRuleBatchSize * 2);
        Iterator<SQLiteBackedIntrusionRule> iterator = sqliteBackedIntrusionRules.iterator();
        try {
            while (iterator.hasNext()) {
                SQLiteBackedIntrusionRule sqLiteBackedIntrusionRule = iterator.next();

                IntrusionRule rule = new IntrusionRule();
                rule.setName(sqLiteBackedIntrusionRule.getName());
                rule.setOverrideState(sqLiteBackedIntrusionRule.getOverrideState());

                // Rows for the same policy share one list, and the batch counter still counts each
                // row. For example, with a batch size of 1000 and 2500 rows, importRules runs at
                // 1000 and at 2000, and then once more for the last 500.
                policyRules.computeIfAbsent(sqLiteBackedIntrusionRule.getPolicyName(), k -> new ArrayList<>()).add(rule);

                batchSize++;

                // The map is cleared after each import, so a policy whose rows cross a batch
                // boundary is validated and written once for each batch it appears in.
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
            // Destroy errors are caught and logged, so an SQLException here cannot replace a
            // ConfigImportFailedException that is already leaving the try block.
            try {
                sqliteBackedIntrusionRules.destroy();
                cfgImportContext.putCachedData("SQLITE_BACKED_RULES", null);
            } catch (SQLException e) {
                LOGGER.error("error destroying SQLite backed list of rules", e);
            }
        }
    }

    /**
     * Turns rule names into rule UUIDs per policy for the active Snort mode and validates them. It
     * throws if any message was gathered, and otherwise writes every policy in the batch. Nothing
     * in a batch is written unless the whole batch passes.
     */
    private void importRules(Map<String, List<IntrusionRule>> policyRules, CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        List<MessageData> validationMessages = new ArrayList<>();

        /*
         * key in this map is policy UUID, value is list of rules to be imported
         */
        Map<String, List<IntrusionRuleConfig>> finalRuleImportMap = new HashMap<>();

        for (String policyName : policyRules.keySet()) {
            Map<String, IntrusionRuleState> snort2RuleOverrides = new HashMap<>();
            Map<String, IntrusionRuleState> snort3RuleOverrides = new HashMap<>();
            // A missing policy does not stop the loop; it adds a message, and the whole batch then
            // fails at the throw below.
            IntrusionPolicy policy = sruUtils.getIntrusionPolicySnort2v3ByName(policyName,
                    (RepositoryParam) cfgImportContext.getImportParam());

            if (policy == null) {
                validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                        new String[]{IntrusionPolicy.class.getSimpleName(), policyName}));
                continue;
            }

            for (IntrusionRule rule : policyRules.get(policyName)) {
                // For example, "1:1000" splits into two parts and is treated as a Snort 2 key.
                // "Snort3:1:1000" splits into three parts and is stored as "1:1000" in the Snort 3
                // map. Any other shape is reported as not found.
                String[] names = rule.getName().split(":");

                /*
                 * If the length is 2, rule is belong to snort2.
                 * Else, rule should belong to snort3, with rule name formatted as Snort3:<GID>:<SID>
                 */
                if (names.length == 2) {
                    snort2RuleOverrides.put(rule.getName(), rule.getOverrideState());
                } else if (names.length == 3 && StringUtils.equals("Snort3", names[0])) {
                    snort3RuleOverrides.put(String.format("%s:%s", names[1], names[2]), rule.getOverrideState());
                } else {
                    LOGGER.error("Invalid rule name: " + rule.getName());
                    validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                            new String[]{IntrusionRule.class.getSimpleName(), rule.getName()}));
                }
            }

            Map<String, IntrusionRuleState> rulesToImportMap = new HashMap<>();

            // With Snort 3 on, Snort 2 style keys are converted through sruUtils, and Snort 3
            // gid:sid keys are looked up as UUIDs. Any key with no UUID becomes a validation
            // message.
            if (snortRepository.isSnort3Enabled()) {
                if (MapUtils.isNotEmpty(snort2RuleOverrides)) {
                    rulesToImportMap.putAll(sruUtils.getSnort3OverridesFromSnort2Overrides(snort2RuleOverrides));
                }
                Map<String, String> snort3GidSidToUuidMap = intrusionRuleRepositorySnort3.getGidSidToUuidMappingFromGidSid(snort3RuleOverrides.keySet());

                snort3RuleOverrides.forEach((gidsid, state) -> {
                    String uuid = snort3GidSidToUuidMap.get(gidsid);
                    if (null != uuid) {
                        rulesToImportMap.put(uuid, state);
                    } else {
                        LOGGER.error("Invalid rule name: " + SNORT3+":"+gidsid);
                        validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(), String.format("Snort3:%s", gidsid)}));
                    }
                });
            } else if (!snortRepository.isSnort3Enabled()) {
                if (MapUtils.isNotEmpty(snort3RuleOverrides)) {
                    snort3RuleOverrides.forEach((rule, state) -> {
                        LOGGER.error("Invalid rule name: " + SNORT3+":"+rule);
                        validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(), String.format("Snort3:%s", rule)}));

                    });
                }
                Map<String, String> snort2GidSidToUuid = intrusionPolicyRepository.getRulesByGidSids(snort2RuleOverrides.keySet());

                snort2RuleOverrides.forEach((gidsid, state) -> {
                    String uuid = snort2GidSidToUuid.get(gidsid);
                    if (null != uuid) {
                        rulesToImportMap.put(uuid, state);
                    } else {
                        LOGGER.error("Invalid rule name: " + gidsid);
                        validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                                new String[]{IntrusionRule.class.getSimpleName(), gidsid}));
                    }
                });

            }

            // convert rulesToImportMap to List<IntrusionRuleConfig> before calling validator
            List<IntrusionRuleConfig> rulesConfigToImport = new ArrayList<>();
            // The map is keyed by UUID, so a rule that is listed twice for a policy, or that
            // resolves to the same UUID twice, keeps only its last state.
            rulesToImportMap.forEach((k, v) -> rulesConfigToImport.add(new IntrusionRuleConfig(k, v, null)));

            validationMessages.addAll(intrusionPolicyValidator.validateRuleConfigs(policy, rulesConfigToImport,
                    (RepositoryParam) cfgImportContext.getImportParam()));

            // A policy whose rules all failed to resolve still gets an entry here, even if its
            // list is empty; importRulesIntoDb skips empty lists.
            finalRuleImportMap.put(policy.getUuid(), rulesConfigToImport);
        }

        if (CollectionUtils.isNotEmpty(validationMessages)) {
            StringBuilder sb = new StringBuilder();
            // Messages are joined with no separator into the exception text.
            validationMessages.forEach(t -> sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }

        // set force-discard flag to true if it was false
        if (!cfgImportContext.getForceDiscardPendingChangesUponFailure()) {
            LOGGER.info("Setting to force discard pending changes on failure of import.");
            cfgImportContext.setForceDiscardPendingChangesUponFailure(true);
        }

        // all rule lists are validated, import them now
        importRulesIntoDb(finalRuleImportMap, (RepositoryParam) cfgImportContext.getImportParam());
    }

    /**
     * Writes each policy's configs in chunks of at most maxUpdateRulesBatchSize. For example, 250
     * configs with a size of 100 are sent as 100, then 100, then 50. The policy is read again
     * before each chunk, so each update carries the version stored at that moment.
     */
    private void importRulesIntoDb(final Map<String, List<IntrusionRuleConfig>> rulesToImportMap, RepositoryParam<?> param)
            throws ConfigImportFailedException {
        for (Map.Entry<String, List<IntrusionRuleConfig>> entry : rulesToImportMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                List<IntrusionRuleConfig> rulesToUpdate = entry.getValue();
                Iterator<IntrusionRuleConfig> iterator = rulesToUpdate.iterator();
                List<IntrusionRuleConfig> ruleBatch = new ArrayList<>();
                while (iterator.hasNext()) {
                    ruleBatch.add(iterator.next());
                    if (ruleBatch.size() >= maxUpdateRulesBatchSize) {
                        IntrusionPolicy policy = sruUtils.getIntrusionPolicySnort2v3ByUuid(entry.getKey(), param);
                        IntrusionPolicyRuleUpdate ruleUpdate = new IntrusionPolicyRuleUpdate();
                        ruleUpdate.setUuid(policy.getUuid());
                        ruleUpdate.setVersion(policy.getVersion());

                        ruleUpdate.setRuleConfigs(ruleBatch);
                        // The Snort 3 repository takes an update object with UUID, version and
                        // configs, while the Snort 2 repository takes the policy and the chunk
                        // directly.
                        if (snortRepository.isSnort3Enabled()) {
                            intrusionPolicyRepositorySnort3.updateRules(ruleUpdate, param);
                        } else {
                            intrusionPolicyRepository.updateRules(policy, ruleBatch,param);
                        }
                        // A new list is started instead of clearing this one, which leaves the
                        // list already handed to the update untouched.
                        ruleBatch = new ArrayList<>();
                    }
                }
                // Sends the final partial chunk, which is smaller than the limit. It is also the
                // only chunk when a policy has fewer configs than the limit.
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
     * Follows the same read, batch and destroy steps as the rule path, but for group override rows
     * under "SQLITE_BACKED_GROUPS".
     */
    private void batchImportGroups(CfgImportContext cfgImportContext) throws ConfigImportFailedException {
        SqliteBackedList<SQLiteBackedIntrusionGroup> sqliteBackedIntrusionGroups =
                (SqliteBackedList<SQLiteBackedIntrusionGroup>) cfgImportContext.getCachedData("SQLITE_BACKED_GROUPS");

        if (sqliteBackedIntrusionGroups == null || sqliteBackedIntrusionGroups.size() == 0) {
            LOGGER.info("No intrusion-rule-group override was found in the input file");
            return;
        }

        // set sqlite DB to be in READ_ONLY policy mode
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
                group.setOverrideSecurityLevel(sqliteBackedIntrusionGroup.getOverrideSecurityLevel());

                // Each group keeps only its name and its override security level; the group's UUID
                // is resolved later against the groups stored for the policy.
                policyGroups.computeIfAbsent(sqliteBackedIntrusionGroup.getPolicyName(), k -> new ArrayList<>()).add(group);

                batchSize++;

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
            try {
                sqliteBackedIntrusionGroups.destroy();
                cfgImportContext.putCachedData("SQLITE_BACKED_GROUPS", null);
            } catch (SQLException e) {
                LOGGER.error("error destroying SQLite backed list of groups", e);
            }
        }
    }

    /**
     * Looks up each named policy through the Snort 3 repository and validates its groups, then
     * writes group configs policy by policy. It throws at the end if anything failed.
     */
    public void importGroups(Map<String, List<IntrusionRuleGroup>> policyGroups, CfgImportContext cfgImportContext)
            throws ConfigImportFailedException {
        List<MessageData> validationMessages = new ArrayList<>();

        for (String policyName : policyGroups.keySet()) {
            IntrusionPolicy policy = intrusionPolicyRepositorySnort3.getObjectByName(policyName,
                    (RepositoryParam) cfgImportContext.getImportParam());
            if (policy == null) {
                validationMessages.add(new MessageData("VAL.entityNotFoundWithName",
                        new String[]{IntrusionPolicy.class.getSimpleName(), policyName}));
                continue;
            }

            // The message list is shared across every policy in the batch. Once any policy adds a
            // message, the later policies are neither validated nor written, and the method throws
            // after the loop. Policies already written before that stay written.
            validationMessages.addAll(intrusionPolicyValidatorSnort3.validatePolicyIsNotSystemDefined(policy));

            // The flag is set as soon as any named policy is found, before its groups are
            // validated or written.
            if (!cfgImportContext.getForceDiscardPendingChangesUponFailure()) {
                LOGGER.info("Setting to force discard pending changes on failure of import.");
                cfgImportContext.setForceDiscardPendingChangesUponFailure(true);
            }

            List<IntrusionRuleGroup> groups = policyGroups.get(policyName);

            if (CollectionUtils.isEmpty(validationMessages)) {
                validationMessages.addAll(intrusionPolicyValidatorSnort3.validateRuleGroups(groups, (RepositoryParam) cfgImportContext.getImportParam(), true));
            }

            if (CollectionUtils.isEmpty(validationMessages)) {
                // -1 start and end: fetch all groups of the policy
                Map<String, IntrusionRuleGroup> groupsInDb = intrusionPolicyRepositorySnort3.getAllRuleGroups(policy.getUuid(), Collections.emptyList(), -1L, -1L, (RepositoryParam) cfgImportContext.getImportParam())
                        .getEntities()
                        .stream()
                        .collect(Collectors.toMap(ConfigEntity::getName, group -> group));

                List<IntrusionRuleGroupConfig> configs = new ArrayList<>();
                for (IntrusionRuleGroup group : groups) {
                    IntrusionRuleGroup groupInDb = groupsInDb.get(group.getName());
                    // The config pairs the stored group's UUID with the security level from the
                    // file.
                    configs.add(new IntrusionRuleGroupConfig(groupInDb.getUuid(), group.getOverrideSecurityLevel()));
                }

                // All groups of one policy go in a single update call, with no chunking.
                intrusionPolicyRepositorySnort3.updateRuleGroups(policy.getUuid(),
                        configs, (RepositoryParam) cfgImportContext.getImportParam());
            }

        }

        if (CollectionUtils.isNotEmpty(validationMessages)) {
            StringBuilder sb = new StringBuilder();
            validationMessages.forEach(t -> sb.append(t.getMessage()));
            throw new ConfigImportFailedException(sb.toString());
        }
    }

    /**
     * No work is needed after validation succeeds, because the overrides were already written
     * before validation.
     */
    @Override
    public void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException { }

    /**
     * No cleanup is done here; any rollback depends on the force-discard flag that was set in the
     * context.
     */
    @Override
    public void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException { }

}
