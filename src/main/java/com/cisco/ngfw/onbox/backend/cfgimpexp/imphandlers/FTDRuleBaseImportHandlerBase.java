/*
 * Keys pre-import rule-base entities by rule id: getPreImportFeatureIdMap builds a one-entry map
 * through the static helper, which other callers can also use to fill their own map.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.FTDRuleBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Perform common generic handling for FTDRuleBase entity pre-import
 */
public class FTDRuleBaseImportHandlerBase<T extends FTDRuleBase> extends ConfigImportHandlerBase<T> {
    public static final String FEATURE_FIELD_RULE_ID = "ruleId";

    @Override
    public Map<String, String> getPreImportFeatureIdMap(Class<? extends T> modelClass,
            Map<String, Object> queryResultMap) {
        final Map<String, String> map = new HashMap<>(1);
        extractFieldsInPreImportFeatureIdMap(modelClass, queryResultMap, map);
        return map;
    }

    /**
     * Stores the ruleId query value as a string under "ruleId", or null when it is absent; for
     * example 42 becomes "42".
     */
    public static <E extends FTDRuleBase> void extractFieldsInPreImportFeatureIdMap(
            Class<E> modelClass, Map<String, Object> queryResultMap,
            Map<String, String> targetFeatureIdMap) {
        Object ruleIdObj = queryResultMap.get(FEATURE_FIELD_RULE_ID);
        targetFeatureIdMap.put(FEATURE_FIELD_RULE_ID, ruleIdObj == null ? null : ruleIdObj
                .toString());
    }
}
