/*
 * Turns each rule group entry created by IntrusionPolicyCfgExportHandler into export JSON. The
 * parent id and name come from the policy cached in the export context. The group's own uuid is
 * restored from the composite form, and only four fields are kept.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupCfgExportHandler extends ConfigExportHandlerBase<IntrusionRuleGroup>
{

    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(
            final IdEntityExportEntry<IntrusionRuleGroup> idEntityExportEntry, final CfgExportContext exportContext)
    {
        return null;
    }

    @Override
    public Map<String, String> updateParamMapForExport(IntrusionRuleGroup idEntity, Map<String, String> initialParamMap, CfgExportContext exportContext)
    {
        // If no policy has been cached under this key, policy is null and the next line throws.
        IntrusionPolicy policy = (IntrusionPolicy) exportContext.getCachedData(IntrusionPolicyCfgExportHandler.CURRENT_INTRUSION_POLICY);
        initialParamMap.put("parentId", policy.getUuid());
        initialParamMap.put("parentName", policy.getName());
        initialParamMap.put("index", "0");
        return initialParamMap;
    }

    @Override
    public IdEntity getEntityForJsonConvert(IntrusionRuleGroup idEntity, CfgExportContext exportContext)
    {
        // Builds a new group instead of changing the input. For example, uuid "p1:g5" splits into
        // ["p1", "g5"], and index 1 gives "g5".
        IntrusionRuleGroup ruleGroup = new IntrusionRuleGroup();
        // drop the "policyUuid:" prefix that was added to the uuid when the group was collected
        ruleGroup.setUuid(idEntity.getUuid().split(":")[1]);
        ruleGroup.setName(idEntity.getName());
        ruleGroup.setIsSystemDefined(idEntity.getIsSystemDefined());
        ruleGroup.setOverrideSecurityLevel(idEntity.getOverrideSecurityLevel());
        return ruleGroup;
    }
}
