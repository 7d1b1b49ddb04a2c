/*
 * Passes non-system intrusion rule groups through to export unchanged and drops system-defined
 * ones. For overridden groups, which lack a nodeId and come from IntrusionPolicyCfgExportHandler,
 * it points the parent parameters at the cached current policy. It also reduces their JSON to
 * uuid, name, system flag and override security level. Groups with a nodeId use the base handler's
 * conversion.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * ExportHandler for custom IntrusionRuleGroup
 */
@Component
public class IntrusionRuleGroupCfgExportHandler extends ConfigExportHandlerBase<IntrusionRuleGroup> {
    /**
     * Returns a single-element list holding the same entry, or null to skip a system-defined
     * group.
     */
    @Override
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(IdEntityExportEntry<IntrusionRuleGroup> idEntityExportEntry,
                                                                CfgExportContext exportContext) {
        if (idEntityExportEntry.getIdEntity().getIsSystemDefined()) {
            // skip system rules group
            return null;
        }

        List<IdEntityExportEntry> list = new ArrayList<>(1);
        list.add(idEntityExportEntry);
        return list;
    }

    @Override
    public Map<String, String> updateParamMapForExport(IntrusionRuleGroup idEntity,
                                                       Map<String, String> initialParamMap,
                                                       CfgExportContext exportContext) {
        // Depends on IntrusionPolicyCfgExportHandler having cached the current policy; without it,
        // policy.getUuid() throws. The index is a fixed "0".
        if (idEntity.getNodeId() == null) {
            IntrusionPolicy policy = (IntrusionPolicy)(exportContext.getCachedData(
                    IntrusionPolicyCfgExportHandler.CURRENT_INTRUSION_POLICY));
            initialParamMap.put("parentId", policy.getUuid());
            initialParamMap.put("parentName", policy.getName());
            initialParamMap.put("index", "0");
        }
        return initialParamMap;
    }

    @Override
    public IdEntity getEntityForJsonConvert(IntrusionRuleGroup idEntity, CfgExportContext exportContext) {
        if (idEntity.getNodeId() == null) {
            // should only export uuid, name, isSystemDefined and overridesecuritylevel for overridden existing ruleGroup
            IntrusionRuleGroup ruleGroup = new IntrusionRuleGroup();
            // Strips the policy prefix added during policy export: "p1:g9" splits to ["p1","g9"]
            // and gives "g9". A uuid without a colon would throw ArrayIndexOutOfBoundsException.
            ruleGroup.setUuid(idEntity.getUuid().split(":")[1]);
            ruleGroup.setName(idEntity.getName());
            ruleGroup.setIsSystemDefined(idEntity.getIsSystemDefined());
            ruleGroup.setOverrideSecurityLevel(idEntity.getOverrideSecurityLevel());
            return ruleGroup;
        } else {
            return super.getEntityForJsonConvert(idEntity, exportContext);
        }
    }
}
