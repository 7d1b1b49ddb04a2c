/*
 * Builds intrusion-policy usage statistics and appends them to an SSE message under the key
 * "intrusionUsageStats". populateObject picks the Snort 3 or Snort 2 collector from
 * snortRepository.isSnort3Enabled(). Each collector fills an IntrusionUsageStats tree of
 * PolicyData and IntrusionRuleGroupData, and Jackson turns that tree into a Map through its public
 * getters. Each collector reuses one ServiceParam and replaces its filter list before every query,
 * so criteria from one count never carry into the next. If an NGFWApplicationException is thrown,
 * collection stops, and whatever was gathered up to that point is still appended.
 */
package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring registers this bean as "intrusionUsagePopulator"; all five collaborators arrive through
 * the constructor below.
 */
@Component("intrusionUsagePopulator")
public class IntrusionUsagePopulatorImpl implements IntrusionUsagePopulator {
    /**
     * Snort 3 policy service, chosen by qualifier; only getSnort3Telemetry reads it.
     */
    IntrusionPolicyService intrusionPolicyServiceSnort3;

    /**
     * Shared by both collectors for incoming-reference lookups, and used by the Snort 3 collector
     * to list custom rule groups.
     */
    ConfigurationEntityRepository configurationEntityRepository;

    SnortRepository snortRepository;

    /**
     * Snort 2 policy service, chosen by qualifier; only getSnort2Telemetry reads it.
     */
    IntrusionPolicyService intrusionPolicyServiceSnort2;

    /**
     * Only used for the global custom-rule count at the end of getSnort3Telemetry.
     */
    ConfigurationEntityService configurationEntityService;

    /**
     * The qualifiers are needed because two IntrusionPolicyService beans exist, and they must not
     * be swapped.
     */
    @Autowired
    IntrusionUsagePopulatorImpl(@Qualifier("intrusionPolicyServiceSnort3") IntrusionPolicyService intrusionPolicyServiceSnort3,
                                ConfigurationEntityRepository configurationEntityRepository,
                                SnortRepository snortRepository,
                                @Qualifier("intrusionPolicyServiceSnort2") IntrusionPolicyService intrusionPolicyServiceSnort2,
                                ConfigurationEntityService configurationEntityService) {
        this.intrusionPolicyServiceSnort3 = intrusionPolicyServiceSnort3;
        this.configurationEntityRepository = configurationEntityRepository;
        this.snortRepository = snortRepository;
        this.intrusionPolicyServiceSnort2 = intrusionPolicyServiceSnort2;
        this.configurationEntityService = configurationEntityService;
    }

    /**
     * Collects the stats for the active Snort version and attaches them as a plain map, so the
     * message builder never sees the inner classes.
     */
    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        final IntrusionUsageStats intrusionUsageStats = snortRepository.isSnort3Enabled() ? getSnort3Telemetry() : getSnort2Telemetry();
        // convertValue serializes through the public getters, so the getter names become the map
        // keys. With a default ObjectMapper, Long fields that were never set are kept as null
        // entries.
        final ObjectMapper objectMapper = new ObjectMapper();
        // convertValue with the raw Map.class yields an untyped Map, so the cast to Map<String,
        // Object> is unchecked.
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = objectMapper.convertValue(intrusionUsageStats, Map.class);
        messageBuilder.append("intrusionUsageStats", map);
    }


    /**
     * Snort 2 path: counts every policy from getAll, then records reference and override counts
     * only for policies that something refers to.
     */
    private IntrusionUsageStats getSnort2Telemetry() {
        IntrusionUsageStats intrusionUsageStats = new IntrusionUsageStats();
        try {
            final ServiceParam param = new ServiceParam();
            //policies
            EntityList<IntrusionPolicy> policyEntityList = intrusionPolicyServiceSnort2.getAll(param);
            // No filter is applied here, so every policy getAll returns is counted, not just those
            // in use.
            intrusionUsageStats.setCustomIntrusionPolicyCount(policyEntityList.getCount());
            for (IntrusionPolicy policy : policyEntityList.getEntities()) {
                // Clears any criteria so the reference lookup below runs without filters.
                param.setFilterCriterias(new ArrayList<>());
                // Counts the config entities that point at this policy's node. For example, a
                // policy referenced by three entities gives usedByAcRuleCount = 3.
                long count = configurationEntityRepository.getAllIncomingConfigEntityUuids(IntrusionPolicy.class, Arrays.asList(policy.getNodeId()), param).size();
                // Unreferenced policies still count in customIntrusionPolicyCount but get no
                // PolicyData entry.
                if (0L == count) {
                    continue;
                }
                PolicyData policyData = new PolicyData();
                // The Snort 2 path records the policy's own name, whereas Snort 3 records its base
                // policy's name.
                policyData.setBasePolicyName(policy.getName());
                policyData.setUsedByAcRuleCount(count);
                //overrides
                param.setFilterCriterias(new ArrayList<>());
                // Counts only rules whose overridestate is not "null", which is the same override
                // criterion the Snort 3 path uses.
                param.getFilterCriterias().add(new FilterCriteria("overridestate", "null", "!"));
                // Only the total count of the returned list is used, so the 0L and 1L arguments
                // just keep the fetched page small.
                count = this.intrusionPolicyServiceSnort2.getAllRules(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setRulesOverridden(count);
                intrusionUsageStats.getPolicyInUse().add(policyData);
            }
        } catch (NGFWApplicationException e) {
            // Only the message is logged, not the stack trace; the partly filled stats are
            // returned, and populateObject sends them as they are.
            LoggerFactory.getLogger(IntrusionUsagePopulator.class).error(e.getMessage());
        }
        return intrusionUsageStats;
    }


    /**
     * Snort 3 path: gives per-policy counts of rule and rule-group changes, then global counts of
     * custom rules and custom rule groups.
     */
    private IntrusionUsageStats getSnort3Telemetry() {
        IntrusionUsageStats intrusionUsageStats = new IntrusionUsageStats();
        // These literals are the filter values shared by all the queries below.
        String disabledStr = "DISABLED";
        String trueStr = "TRUE";
        String falseStr = "FALSE";
        try {
            final ServiceParam param = new ServiceParam();
            param.setFilterCriterias(new ArrayList<>());
            // Limits the policy list, and so customIntrusionPolicyCount, to policies that are not
            // system defined.
            param.getFilterCriterias().add(new FilterCriteria("isSystemDefined", "false", ":"));
            //policies
            EntityList<IntrusionPolicy> policyEntityList = intrusionPolicyServiceSnort3.getAll(param);
            intrusionUsageStats.setCustomIntrusionPolicyCount(policyEntityList.getCount());
            for (IntrusionPolicy policy : policyEntityList.getEntities()) {
                // Drops the isSystemDefined policy filter before the unfiltered reference lookup.
                param.setFilterCriterias(new ArrayList<>());
                long count = configurationEntityRepository.getAllIncomingConfigEntityUuids(IntrusionPolicy.class, Arrays.asList(policy.getNodeId()), param).size();
                if (0L == count) {
                    continue;
                }
                PolicyData policyData = new PolicyData();
                // Takes the name from the base policy, so getBasePolicy() must not be null for a
                // referenced policy.
                policyData.setBasePolicyName(policy.getBasePolicy().getName());
                policyData.setUsedByAcRuleCount(count);
                //overrides
                param.setFilterCriterias(new ArrayList<>());
                // Overrides on system-defined rules only; custom-rule overrides are counted
                // separately below.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", trueStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("overridestate", "null", "!"));
                count = this.intrusionPolicyServiceSnort3.getAllRules(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setRulesOverridden(count);
                //groupAdded
                param.setFilterCriterias(new ArrayList<>());
                // A group is "added" when it is system defined, disabled by default, and has an
                // override level set.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", trueStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("defaultSecurityLevel", disabledStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("overrideSecurityLevel", "null", "!"));
                count = this.intrusionPolicyServiceSnort3.getAllRuleGroups(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setRuleGroupsAdded(count);
                //groupRemoved
                param.setFilterCriterias(new ArrayList<>());
                // A group is "removed" when it is enabled by default but overridden to DISABLED.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", trueStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("defaultSecurityLevel", disabledStr, "!"));
                param.getFilterCriterias().add(new FilterCriteria("overrideSecurityLevel", disabledStr, ":"));
                count = this.intrusionPolicyServiceSnort3.getAllRuleGroups(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setRuleGroupsRemoved(count);
                //groupOverridden
                param.setFilterCriterias(new ArrayList<>());
                // A group counts as "overridden" only when it is enabled by default. So a group
                // that is disabled by default and overridden to LEVEL2 counts as added, not
                // overridden.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", trueStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("defaultSecurityLevel", disabledStr, "!"));
                // The four levels go in as one comma-separated value on a single ":" criterion.
                param.getFilterCriterias().add(new FilterCriteria("overrideSecurityLevel", "LEVEL1,LEVEL2,LEVEL3,LEVEL4", ":"));
                count = this.intrusionPolicyServiceSnort3.getAllRuleGroups(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setRuleGroupsOverridden(count);
                //customrules
                param.setFilterCriterias(new ArrayList<>());
                // Custom (non-system) rules in this policy that carry an override state.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", falseStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("overridestate", "null", "!"));
                count = this.intrusionPolicyServiceSnort3.getAllRules(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setCustomRulesOverridden(count);
                //customrules enabled
                param.setFilterCriterias(new ArrayList<>());
                // Custom rules whose current state in this policy is anything other than DISABLED.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", falseStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("currentstate", disabledStr, "!"));
                count = this.intrusionPolicyServiceSnort3.getAllRules(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setCustomRulesEnabled(count);
                //customgroup enabled
                param.setFilterCriterias(new ArrayList<>());
                // Custom groups whose current security level in this policy is anything other than
                // DISABLED.
                param.getFilterCriterias().add(new FilterCriteria("issystemdefined", falseStr, ":"));
                param.getFilterCriterias().add(new FilterCriteria("currentsecuritylevel", disabledStr, "!"));
                count = this.intrusionPolicyServiceSnort3.getAllRuleGroups(policy.getUuid(), null, 0L, 1L, param).getCount();
                policyData.setCustomGroupsEnabled(count);
                intrusionUsageStats.getPolicyInUse().add(policyData);
            }
            // The list must be reset here because param still holds the last loop query's
            // criteria, or the policy filter if no policy was processed.
            param.setFilterCriterias(new ArrayList<>());
            param.getFilterCriterias().add(new FilterCriteria("issystemdefined", falseStr, ":"));

            //custom rules
            long count = this.configurationEntityService.getAll(IntrusionRule.class, null, 0L, 1L, param).getCount();
            // This count covers all custom rules, whatever policy uses them, unlike the per-policy
            // counts above.
            intrusionUsageStats.setCustomIntrusionRuleCount(count);

            //custom rule Groups
            param.setFilterCriterias(new ArrayList<>());
            param.getFilterCriterias().add(new FilterCriteria("issystemdefined", falseStr, ":"));
            // Replaces the list created by the field initializer, so only groups added below
            // appear in the output.
            intrusionUsageStats.setRuleGroupsData(new ArrayList<>());
            // Fetches the full entities instead of just a count, because each group's rule count
            // is needed.
            EntityList<IntrusionRuleGroup> allCustomGroups = this.configurationEntityRepository.getAll(IntrusionRuleGroup.class, param);
            intrusionUsageStats.setCustomIntrusionRuleGroupCount(allCustomGroups.getCount());
            // Adds one entry per custom group. CollectionUtils.size returns 0 for a null rule
            // collection, so groups holding four rules and no rules give numberOfRules values 4
            // and 0.
            allCustomGroups.getEntities().forEach(
                    ruleGroup -> intrusionUsageStats.getRuleGroupsData().add(new IntrusionRuleGroupData(Long.valueOf(CollectionUtils.size(ruleGroup.getContainedRules()))))
            );

        } catch (NGFWApplicationException e) {
            // Same handling as the Snort 2 path: sections not reached before the failure stay null
            // or empty.
            LoggerFactory.getLogger(IntrusionUsagePopulator.class).error(e.getMessage());
        }
        return intrusionUsageStats;
    }


    /**
     * Root of the serialized telemetry. The getters set the JSON keys, so renaming one changes the
     * emitted key.
     */
    class IntrusionUsageStats {
        /**
         * These three counts stay null unless set; the Snort 2 path only sets
         * customIntrusionPolicyCount.
         */
        Long customIntrusionPolicyCount;
        Long customIntrusionRuleGroupCount;
        Long customIntrusionRuleCount;
        /**
         * Both lists start non-null so collectors can call add on the getters directly.
         */
        List<IntrusionRuleGroupData> ruleGroupsData = new ArrayList<>();
        List<PolicyData> policyInUse = new ArrayList<>();

        public Long getCustomIntrusionPolicyCount() {
            return this.customIntrusionPolicyCount;
        }

        public void setCustomIntrusionPolicyCount(Long customIntrusionPolicyCount) {
            this.customIntrusionPolicyCount = customIntrusionPolicyCount;
        }

        public List<PolicyData> getPolicyInUse() {
            return this.policyInUse;
        }

        public void setPolicyInUse(List<PolicyData> policyInUse) {
            this.policyInUse = policyInUse;
        }

        public Long getCustomIntrusionRuleGroupCount() {
            return this.customIntrusionRuleGroupCount;
        }

        public void setCustomIntrusionRuleGroupCount(Long customIntrusionRuleGroupCount) {
            this.customIntrusionRuleGroupCount = customIntrusionRuleGroupCount;
        }

        public List<IntrusionRuleGroupData> getRuleGroupsData() {
            return this.ruleGroupsData;
        }

        public void setRuleGroupsData(List<IntrusionRuleGroupData> ruleGroupsData) {
            this.ruleGroupsData = ruleGroupsData;
        }

        public Long getCustomIntrusionRuleCount() {
            return customIntrusionRuleCount;
        }

        public void setCustomIntrusionRuleCount(Long customIntrusionRuleCount) {
            this.customIntrusionRuleCount = customIntrusionRuleCount;
        }
    }

    /**
     * One entry per custom rule group, holding only its rule count; no group name or id is
     * emitted.
     */
    class IntrusionRuleGroupData {
        Long numberOfRules;

        public IntrusionRuleGroupData(Long numberOfRules) {
            this.numberOfRules = numberOfRules;
        }

        public Long getNumberOfRules() {
            return this.numberOfRules;
        }

        public void setNumberOfRules(Long numberOfRules) {
            this.numberOfRules = numberOfRules;
        }
    }


    /**
     * Per-policy entry in policyInUse. The Snort 2 path sets only basePolicyName,
     * usedByAcRuleCount and rulesOverridden, so the other fields serialize as null there.
     */
    class PolicyData {
        String basePolicyName;
        /**
         * Number of config entities that refer to the policy; because unreferenced policies are
         * skipped, it is at least 1.
         */
        Long usedByAcRuleCount;
        Long rulesOverridden;
        Long ruleGroupsAdded;
        Long ruleGroupsRemoved;
        Long ruleGroupsOverridden;
        Long customRulesOverridden;
        Long customGroupsEnabled;
        Long customRulesEnabled;

        /**
         * Like IntrusionUsageStats, these getters set the JSON property names produced by
         * convertValue.
         */
        public String getBasePolicyName() {
            return this.basePolicyName;
        }

        public void setBasePolicyName(String basePolicyName) {
            this.basePolicyName = basePolicyName;
        }

        public Long getUsedByAcRuleCount() {
            return this.usedByAcRuleCount;
        }

        public void setUsedByAcRuleCount(Long usedByAcRuleCount) {
            this.usedByAcRuleCount = usedByAcRuleCount;
        }

        public Long getRulesOverridden() {
            return this.rulesOverridden;
        }

        public void setRulesOverridden(Long rulesOverridden) {
            this.rulesOverridden = rulesOverridden;
        }

        public Long getRuleGroupsAdded() {
            return this.ruleGroupsAdded;
        }

        public void setRuleGroupsAdded(Long ruleGroupsAdded) {
            this.ruleGroupsAdded = ruleGroupsAdded;
        }

        public Long getRuleGroupsRemoved() {
            return this.ruleGroupsRemoved;
        }

        public void setRuleGroupsRemoved(Long ruleGroupsRemoved) {
            this.ruleGroupsRemoved = ruleGroupsRemoved;
        }

        public Long getRuleGroupsOverridden() {
            return this.ruleGroupsOverridden;
        }

        public void setRuleGroupsOverridden(Long ruleGroupsOverridden) {
            this.ruleGroupsOverridden = ruleGroupsOverridden;
        }

        public Long getCustomRulesOverridden() {
            return this.customRulesOverridden;
        }

        public void setCustomRulesOverridden(Long customRulesOverridden) {
            this.customRulesOverridden = customRulesOverridden;
        }

        public Long getCustomGroupsEnabled() {
            return this.customGroupsEnabled;
        }

        public void setCustomGroupsEnabled(Long customGroupsEnabled) {
            this.customGroupsEnabled = customGroupsEnabled;
        }

        public Long getCustomRulesEnabled() {
            return this.customRulesEnabled;
        }

        public void setCustomRulesEnabled(Long customRulesEnabled) {
            this.customRulesEnabled = customRulesEnabled;
        }
    }
}
