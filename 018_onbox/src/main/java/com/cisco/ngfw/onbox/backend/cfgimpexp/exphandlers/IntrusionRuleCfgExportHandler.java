/*
 * Turns each overridden-rule entry created by IntrusionPolicyCfgExportHandler into export JSON.
 * The parent policy's name comes from the export context, and only the rule's name and override
 * state go into the output. beforeSaveIdEntityToSqlite adds no entries of its own.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleCfgExportHandler extends ConfigExportHandlerBase<IntrusionRule>
{

    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(
            final IdEntityExportEntry<IntrusionRule> idEntityEntry,
            final CfgExportContext exportContext)
    {
        return null;
    }
    
    @Override
    public Map<String, String> updateParamMapForExport(IntrusionRule idEntity, Map<String, String> initialParamMap, CfgExportContext exportContext)
    {
        // Needs the policy handler to have cached a policy first; if nothing is cached, policy is
        // null and getName throws.
        IntrusionPolicy policy = (IntrusionPolicy) exportContext.getCachedData(IntrusionPolicyCfgExportHandler.CURRENT_INTRUSION_POLICY);
        initialParamMap.put("parentName", policy.getName());
        initialParamMap.put("index", "0");
        return initialParamMap;
    }

    @Override
    public IdEntity getEntityForJsonConvert(IntrusionRule idEntity, CfgExportContext exportContext)
    {
        // The composite "policyUuid:ruleUuid" uuid is not copied, so the rule is identified only
        // by name and state beneath the parent policy.
        IntrusionRule targetEntity = new IntrusionRule();
        targetEntity.setName(idEntity.getName());
        targetEntity.setOverrideState(idEntity.getOverrideState());
        return targetEntity;
    }

}
