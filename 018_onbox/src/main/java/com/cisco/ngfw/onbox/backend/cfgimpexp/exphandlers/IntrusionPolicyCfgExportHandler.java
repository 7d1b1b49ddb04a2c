/*
 * Expands one intrusion policy export entry into a list of entries: one per overridden rule, one
 * per rule group with an overridden security level, and a trimmed copy of the policy itself, which
 * is added last. System-defined policies yield null and produce no entries. Before any child entry
 * is built, the policy is stored in the export context under CURRENT_INTRUSION_POLICY.
 * IntrusionRuleCfgExportHandler and IntrusionRuleGroupCfgExportHandler read it back to fill in
 * parent fields, so this handler must run for a policy before its rules and groups are exported.
 * Rule overrides come from a Snort2 or Snort3 helper, chosen on each call by whether Snort3 is
 * enabled.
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

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyCfgExportHandler extends ConfigExportHandlerBase<IntrusionPolicy>
{
    /**
     * Context cache key shared with the rule and rule group handlers, which cast the cached value
     * to IntrusionPolicy.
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
     * Child entries are always action "EDIT", while the policy entry keeps the incoming action;
     * every entry reuses the incoming state.
     */
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(
            final IdEntityExportEntry<IntrusionPolicy> idEntityEntry,
            final CfgExportContext exportContext
    ) 
    {
        List<IdEntityExportEntry> newEntries = new ArrayList<>();
        IntrusionPolicy ipsPolicy = idEntityEntry.getIdEntity();
        if(ipsPolicy.getIsSystemDefined())
        {
            return null; // system defined policies are not exported
        }
        // Each call overwrites the cached value, so child handlers see the policy most recently
        // passed through here.
        exportContext.putCachedData(CURRENT_INTRUSION_POLICY, ipsPolicy);

        // get all the rule overrides
        if(getIntrusionRuleOverrideExportHandler().getOverriddenSignaturesSize(ipsPolicy) != 0)
        {
            // The size check above and this call each choose the helper again; both query the same
            // Snort mode.
            List<IntrusionRuleConfig> ruleConfigs = getIntrusionRuleOverrideExportHandler().getRuleConfigs(ipsPolicy);

            for(IntrusionRuleConfig ruleConfig : ruleConfigs)
            {
                IntrusionRule intrusionRule = new IntrusionRule();
                intrusionRule.setName(ruleConfig.getName());
                intrusionRule.setOverrideState(ruleConfig.getState());
                // Builds a composite uuid such as "p1:r7" from policy "p1" and rule "r7". Rules
                // shared by several policies therefore still get distinct export entries.
                intrusionRule.setUuid(String.join(":", ipsPolicy.getUuid(), ruleConfig.getUuid()));
                IdEntityExportEntry newEntry = new IdEntityExportEntry(intrusionRule, "EDIT", idEntityEntry.getState());
                newEntries.add(newEntry);
            }
        }

        // get the rule groups with an overridden security level
        if(MapUtils.isNotEmpty(ipsPolicy.getOverridenRuleGroups()))
        {
            RepositoryParam param = RepositoryParam.internal();
            // Asks only for groups whose overridesecuritylevel is not null, which matches the
            // check on the policy's overridden group map above.
            final FilterCriteria fc = new FilterCriteria("overridesecuritylevel", "null", "!");
            param.setFilterCriterias(Collections.singletonList(fc));
            Collection<IntrusionRuleGroup> ruleGroups
                    = intrusionPolicyRepositorySnort3.getAllRuleGroups(ipsPolicy.getUuid(),
                                                                       Collections.emptyList(),
                                                                       -1L,
                                                                       -1L,
                                                                       param).getEntities();

            for(IntrusionRuleGroup ruleGroup : ruleGroups)
            {
                // Changes the uuid on the fetched group object itself to "policyUuid:groupUuid".
                // IntrusionRuleGroupCfgExportHandler strips the prefix again when it builds the
                // JSON entity.
                ruleGroup.setUuid(ipsPolicy.getUuid() + ":" + ruleGroup.getUuid());
                IdEntityExportEntry entry = new IdEntityExportEntry(ruleGroup, "EDIT", idEntityEntry.getState());
                newEntries.add(entry);
            }
        }

        // export a copy of the policy holding only the fields below
        IntrusionPolicy intrusionPolicyToExport = new IntrusionPolicy();
        // Override maps and other fields are left out of the copy, so overrides reach the export
        // only as the separate rule and group entries above.
        intrusionPolicyToExport.setName(ipsPolicy.getName());
        intrusionPolicyToExport.setUuid(ipsPolicy.getUuid());
        intrusionPolicyToExport.setDescription(ipsPolicy.getDescription());
        intrusionPolicyToExport.setInspectionMode(ipsPolicy.getInspectionMode());
        intrusionPolicyToExport.setNodeId(ipsPolicy.getNodeId());
        intrusionPolicyToExport.setVersion(ipsPolicy.getVersion());
        intrusionPolicyToExport.setBasePolicy(ipsPolicy.getBasePolicy());
        IdEntityExportEntry newIntrusionPolicyEntry = new IdEntityExportEntry(intrusionPolicyToExport, idEntityEntry.getAction(),
                idEntityEntry.getState());
        newEntries.add(newIntrusionPolicyEntry);

        return newEntries;
    }
    
    private IntrusionRuleOverrideExportHandler getIntrusionRuleOverrideExportHandler()
    {
        if (snortRepository.isSnort3Enabled())
        {
            return intrusionOverridesExportHandlerSnort3;
        }

        return intrusionOverridesExportHandlerSnort2;
    }
}
