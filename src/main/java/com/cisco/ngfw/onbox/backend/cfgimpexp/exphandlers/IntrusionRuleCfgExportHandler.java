/*
 * Filters and shapes intrusion rules for export. System-defined rules are dropped, and a
 * non-system rule is exported only if its name starts with "Snort3:". Rules without a nodeId are
 * the override entries built by IntrusionPolicyCfgExportHandler: they take the cached current
 * policy as parent and are reduced to name and override state. Other Snort 3 rules get their group
 * names from a uuid-to-group-names map, which is loaded once per export context.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.CfgExportContext;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ExportHandler for custom IntrusionRule
 */
@Component
public class IntrusionRuleCfgExportHandler extends ConfigExportHandlerBase<IntrusionRule> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleCfgExportHandler.class);
    /**
     * Case-sensitive name prefix that marks a custom Snort 3 rule; other non-system rules are
     * logged and skipped.
     */
    public static final String SNORT3_COLON = "Snort3:";
    /**
     * Context cache key for the custom-rule uuid to group-names map, filled lazily on first use.
     */
    public static final String ALL_CUSTOM_RULE_UUID_TO_GROUP_NAMES_MAP = "ALL_CUSTOM_RULE_UUID_TO_GROUP_NAMES_MAP";
    @Autowired
    protected IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;

    @Override
    public List<IdEntityExportEntry> beforeSaveIdEntityToSqlite(IdEntityExportEntry<IntrusionRule> idEntityEntry,
                                                                CfgExportContext exportContext) {
        if (idEntityEntry.getIdEntity().getIsSystemDefined()) {
            // skip system rules override
            return null;
        }
        String ruleName = idEntityEntry.getIdEntity().getName();
        // A null name fails this check and falls into the warn-and-skip branch.
        if (ruleName != null && ruleName.startsWith(SNORT3_COLON)) {
            List<IdEntityExportEntry> list = new ArrayList<>(1);
            list.add(idEntityEntry);
            return list;
        } else {
            LOGGER.warn("Skip exporting IntrusionRule(name={}): it's not a systemDefined rule but name prefix is not 'Snort3:'", ruleName);
            return null;
        }
    }

    @Override
    public Map<String, String> updateParamMapForExport(IntrusionRule idEntity,
                                                       Map<String, String> initialParamMap,
                                                       CfgExportContext exportContext) {
        // A null nodeId marks a synthetic override rule. The policy must already be cached, since
        // a missing entry makes policy.getUuid() throw a NullPointerException. Index "0" is used
        // as a fixed value.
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
    public IdEntity getEntityForJsonConvert(IntrusionRule idEntity, CfgExportContext exportContext) {
        // Same nodeId test as in updateParamMapForExport, so override rules get both the parent
        // parameters and the trimmed JSON.
        if (idEntity.getNodeId() == null) {
            // should only export name and overriddenState for overridden existing rules
            IntrusionRule targetEntity = new IntrusionRule();
            targetEntity.setName(idEntity.getName());
            targetEntity.setOverrideState(idEntity.getOverrideState());
            return targetEntity;
        } else {
            // Handle Snort3 custom rule, set groupNames
            String ruleName = idEntity.getName();
            if (ruleName != null && ruleName.startsWith(SNORT3_COLON)) {
                @SuppressWarnings("unchecked")
                Map<String, List<String>> allRuleUuidToGroupNamesMap = (Map<String, List<String>>)
                        exportContext.getCachedData(ALL_CUSTOM_RULE_UUID_TO_GROUP_NAMES_MAP);
                // Only the first Snort 3 rule in an export context queries the repository; later
                // rules reuse the cached map.
                if (allRuleUuidToGroupNamesMap == null) {
                    allRuleUuidToGroupNamesMap = intrusionRuleRepositorySnort3.getAllCustomRuleUuidToGroupNamesMapping();
                    exportContext.putCachedData(ALL_CUSTOM_RULE_UUID_TO_GROUP_NAMES_MAP, allRuleUuidToGroupNamesMap);
                    LOGGER.info("Size of {}: {}",
                            ALL_CUSTOM_RULE_UUID_TO_GROUP_NAMES_MAP, allRuleUuidToGroupNamesMap.size());
                }
                // Looked up by the rule's own uuid. A rule with no entry keeps whatever groupNames
                // it already had.
                List<String> groupNames = allRuleUuidToGroupNamesMap.get(idEntity.getUuid());
                if (groupNames != null) {
                    // Copying into a HashSet collapses duplicate group names.
                    idEntity.setGroupNames(new HashSet<>(groupNames));
                }
            }
            // The groupNames change is made on idEntity itself before the base conversion, so the
            // base conversion sees it.
            return super.getEntityForJsonConvert(idEntity, exportContext);
        }
    }
}
