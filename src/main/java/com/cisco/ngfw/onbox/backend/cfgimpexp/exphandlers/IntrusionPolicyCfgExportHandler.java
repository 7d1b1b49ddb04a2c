/*
 * Turns each user-defined intrusion policy into a list of export entries: one EDIT entry per
 * overridden rule, one per overridden rule group when Snort 3 is enabled, and finally a trimmed
 * copy of the policy itself. The policy is also stored in the export context under
 * CURRENT_INTRUSION_POLICY. IntrusionRuleCfgExportHandler and IntrusionRuleGroupCfgExportHandler
 * read that cached policy in updateParamMapForExport, so those handlers depend on this handler
 * having run first. The rule override lookup goes through the Snort 2 or Snort 3 override handler,
 * picked on each call by the repository's Snort 3 flag.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyCfgExportHandler extends ConfigExportHandlerBase<IntrusionPolicy> {
    /**
     * Context cache key for the policy being exported; each non-system policy overwrites it, so it
     * holds the most recently processed one.
     */
    public static final String CURRENT_INTRUSION_POLICY = "currentIntrusionPolicy";
    private final IntrusionRuleOverrideExportHandlerImplSnort2 intrusionOverridesExportHandlerSnort2;
    private final IntrusionRuleOverrideExportHandlerImplSnort3 intrusionOverridesExportHandlerSnort3;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final SnortRepository snortRepository;

    @Autowired
    public IntrusionPolicyCfgExportHandler(IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                           IntrusionRuleOverrideExportHandlerImplSnort2 intrusionOverridesExportHandlerSnort2,
                                           IntrusionRuleOverrideExportHandlerImplSnort3 intrusionOverridesExportHandlerSnort3,
                                           SnortRepository snortRepository) {
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionOverridesExportHandlerSnort2 = intrusionOverridesExportHandlerSnort2;
        this.intrusionOverridesExportHandlerSnort3 = intrusionOverridesExportHandlerSnort3;
        this.snortRepository = snortRepository;
    }

    /**
     * Returns null for a system-defined policy, which skips it. Otherwise it returns override
     * rules first, then rule groups, and the policy entry last.
     */
    @Override
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(IdEntityExportEntry<IntrusionPolicy> idEntityEntry,
                                                                CfgExportContext exportContext) {
        List<IdEntityExportEntry> newEntries = new ArrayList<>();
        IntrusionPolicy ipsPolicy = idEntityEntry.getIdEntity();
        if (ipsPolicy.getIsSystemDefined()) {
            // skip this system-defined policy
            return null;
        }
        // Cached before any entries are built, so the rule and group handlers can resolve their
        // parent policy.
        exportContext.putCachedData(CURRENT_INTRUSION_POLICY, ipsPolicy);
        // A null override map counts as size 0, so getRuleConfigs is only called when overrides
        // exist.
        if (getIntrusionRuleOverrideExportHandler().getOverriddenSignaturesSize(ipsPolicy) != 0) {
            List<IntrusionRuleConfig> ruleConfigs = getIntrusionRuleOverrideExportHandler().getRuleConfigs(ipsPolicy);
            for (IntrusionRuleConfig ruleConfig : ruleConfigs) {
                IntrusionRule intrusionRule = new IntrusionRule();
                intrusionRule.setName(ruleConfig.getName());
                intrusionRule.setOverrideState(ruleConfig.getState());
                // Composite uuid "policyUuid:ruleUuid", for example "p1" and "r7" give "p1:r7", so
                // the same rule overridden in two policies yields two distinct uuids.
                intrusionRule.setUuid(String.join(":", ipsPolicy.getUuid(), ruleConfig.getUuid()));
                // Always exported with action "EDIT", whatever the policy's own action; only the
                // state is copied from the policy entry.
                IdEntityExportEntry newEntry = new IdEntityExportEntry(
                        intrusionRule,
                        "EDIT",
                        idEntityEntry.getState());
                newEntries.add(newEntry);
            }
        }

        // Rule groups are added only under Snort 3 and only when the policy has at least one
        // overridden rule group.
        if (snortRepository.isSnort3Enabled() && MapUtils.isNotEmpty(ipsPolicy.getOverridenRuleGroups())) {
            RepositoryParam param = RepositoryParam.internal();
            // The query is narrowed by a criterion on the overridesecuritylevel field, compared
            // against "null" with operator "!".
            param.setFilterCriterias(Collections.singletonList(new FilterCriteria("overridesecuritylevel", "null", "!")));
            Collection<IntrusionRuleGroup> ruleGroups = intrusionPolicyRepositorySnort3.getAllRuleGroups(
                    ipsPolicy.getUuid(),
                    Collections.emptyList(),
                    -1L,
                    -1L,
                    param).getEntities();
            for (IntrusionRuleGroup ruleGroup : ruleGroups) {
                // Mutates the fetched group's uuid to "policyUuid:groupUuid".
                // IntrusionRuleGroupCfgExportHandler splits on ":" and takes index 1 to recover
                // the group uuid.
                ruleGroup.setUuid(ipsPolicy.getUuid() + ":" + ruleGroup.getUuid());
                IdEntityExportEntry entry = new IdEntityExportEntry(
                        ruleGroup,
                        "EDIT", idEntityEntry.getState());
                newEntries.add(entry);
            }
        }

        // Copies only name, uuid, description, inspection mode, nodeId, version and base policy;
        // the override maps are not copied because they were emitted above as separate entries.
        IntrusionPolicy intrusionPolicyToExport = new IntrusionPolicy();
        intrusionPolicyToExport.setName(ipsPolicy.getName());
        intrusionPolicyToExport.setUuid(ipsPolicy.getUuid());
        intrusionPolicyToExport.setDescription(ipsPolicy.getDescription());
        intrusionPolicyToExport.setInspectionMode(ipsPolicy.getInspectionMode());
        intrusionPolicyToExport.setNodeId(ipsPolicy.getNodeId());
        intrusionPolicyToExport.setVersion(ipsPolicy.getVersion());
        intrusionPolicyToExport.setBasePolicy(ipsPolicy.getBasePolicy());
        // Unlike the rule and group entries, the policy keeps the action of the incoming entry.
        IdEntityExportEntry newIntrusionPolicyEntry = new IdEntityExportEntry(
                intrusionPolicyToExport,
                idEntityEntry.getAction(),
                idEntityEntry.getState());
        newEntries.add(newIntrusionPolicyEntry);
        return newEntries;
    }

    /**
     * get proper IntrusionRuleOverrideExportHandler impl object based on snort version
     *
     * @return the Snort 3 handler when Snort 3 is enabled, otherwise the Snort 2 handler
     */
    private IntrusionRuleOverrideExportHandler getIntrusionRuleOverrideExportHandler() {
        // Evaluated on every call, so a change in the Snort version is picked up without
        // rebuilding the handler.
        if (snortRepository.isSnort3Enabled()) {
            return intrusionOverridesExportHandlerSnort3;
        }
        return intrusionOverridesExportHandlerSnort2;
    }
}
