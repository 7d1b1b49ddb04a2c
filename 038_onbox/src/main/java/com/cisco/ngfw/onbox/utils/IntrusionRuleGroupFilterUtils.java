/*
 * Helpers used when listing intrusion rule groups with filter criteria. Criteria keys are matched
 * against the lowercase key constants to decide whether child-group references should be expanded
 * and whether only non-system-defined groups were requested. expandReferencesMapper builds a UUID
 * lookup from the whole result list once and returns a function that swaps each group's child
 * entries for the full groups from that list, so it must be built from the complete list before
 * mapping. parseCountFromMetaList takes the count-carrying entry out of the list, and sortChildren
 * orders child groups by name.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupMeta;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class IntrusionRuleGroupFilterUtils {

    /**
     * Filter criteria keys, all lowercase; systemDefinedFalse compares keys exactly, while
     * shouldExpandReferences ignores case.
     */
    public static final String CHILD_GROUPS = "childgroups";
    public static final String CURRENT_SECURITY_LEVEL = "currentsecuritylevel";
    public static final String DEFAULT_SECURITY_LEVEL = "defaultsecuritylevel";
    public static final String DESCRIPTION = "description";
    public static final String FTS = "fts";
    public static final String NAME = "name";
    public static final String OVERRIDE_SECURITY_LEVEL = "overridesecuritylevel";
    public static final String SEARCH_CHILDREN = "searchchildren";
    public static final String IS_SYSTEM_DEFINED = "issystemdefined";
    public static final String EXPAND_REFERENCES = "expandreferences";
    public static final String RULE_GROUP_ID = "rulegroupid";

    public static final String AND = "AND";
    public static final String IS_NOT_NULL = "IS NOT NULL";
    public static final String IS_NULL = "IS NULL";
    public static final String LIKE = "LIKE";
    public static final String OR = "OR";
    public static final String SELECT = "SELECT";
    public static final String SPACE = " ";
    public static final String WHERE = "WHERE";

    /**
     * Mutates the rule group held by meta in place; a child whose UUID is not in the map becomes a
     * null entry in the new list.
     */
    private static IntrusionRuleGroupMeta expandReferences(IntrusionRuleGroupMeta meta, Map<String, IntrusionRuleGroup> idRuleGroupMap) {
        if (meta.getIntrusionRuleGroup().getChildGroups() == null) return meta;

        List<IntrusionRuleGroup> expandedChildren = meta.getIntrusionRuleGroup().getChildGroups().stream()
                .map(IdEntity::getUuid)
                .map(idRuleGroupMap::get)
                .collect(Collectors.toList());

        meta.getIntrusionRuleGroup().setChildGroups(expandedChildren);

        return meta;
    }

    public static Function<IntrusionRuleGroupMeta, IntrusionRuleGroupMeta> expandReferencesMapper(List<FilterCriteria> filterCriteriaList, List<IntrusionRuleGroupMeta> metaList) {
        if (!shouldExpandReferences(filterCriteriaList)) return meta -> meta;

        // Collectors.toMap throws IllegalStateException if two groups share a UUID; entries
        // without a rule group are filtered out first, since toMap rejects null values.
        Map<String, IntrusionRuleGroup> idRuleGroupMap = metaList.stream()
                .map(IntrusionRuleGroupMeta::getIntrusionRuleGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(IdEntity::getUuid, ruleGroup -> ruleGroup));

        // Every mapped entry uses this one map, so child groups resolve to the same instances held
        // elsewhere in the list.
        return meta -> expandReferences(meta, idRuleGroupMap);
    }

    public static boolean shouldExpandReferences(List<FilterCriteria> filterCriteriaList) {
        // True if any criterion has key "expandreferences" and value "true", both compared without
        // case.
        return filterCriteriaList.stream()
                .anyMatch(criteria -> EXPAND_REFERENCES.equalsIgnoreCase(criteria.getKey())
                        && "true".equalsIgnoreCase(criteria.getValue()));
    }

    /**
     * Removes from the list the first entry whose count is non-null and returns that count, so the
     * caller's list is changed; returns 0 if no entry carries a count.
     */
    public static long parseCountFromMetaList(List<IntrusionRuleGroupMeta> metaList) {
        long count = 0;
        for(int i = 0; i < metaList.size(); i++) {
            if (metaList.get(i).getCount() != null) {
                // Removal is safe inside the index loop only because the loop breaks right after
                // it.
                count = metaList.remove(i).getCount();
                break;
            }
        }
        return count;
    }

    public static IntrusionRuleGroup sortChildren(IntrusionRuleGroup ruleGroup) {
        if (ruleGroup.getChildGroups() != null) {
            // Comparator.comparing on the name throws NullPointerException if a child or its name
            // is null.
            List<IntrusionRuleGroup> sortedChildren = ruleGroup.getChildGroups().stream()
                    .sorted(Comparator.comparing(ConfigEntity::getName))
                    .collect(Collectors.toList());
            ruleGroup.setChildGroups(sortedChildren);
        }

        return ruleGroup;
    }

    /**
     * True only when at least one "issystemdefined" criterion uses EQUALS or NOTEQUALS and none of
     * them evaluates to true. For example, "= false" gives false and the result is true, while "!=
     * false" gives true and the result is false.
     */
    public static boolean systemDefinedFalse(List<FilterCriteria> filterCriteriaList) {
        List<Boolean> filterValues = filterCriteriaList.stream()
                .filter(criteria -> IS_SYSTEM_DEFINED.equals(criteria.getKey()))
                .map(IntrusionRuleGroupFilterUtils::extractBooleanValues)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // With no usable criteria the list is empty and the result is false, so a missing filter
        // is not read as "not system defined".
        return CollectionUtils.isNotEmpty(filterValues) && filterValues.stream()
                .noneMatch(Boolean::booleanValue);
    }

    /**
     * EQUALS yields the parsed value, NOTEQUALS its negation, and any other operator null, which
     * the caller filters out; any text other than "true" parses as false.
     */
    private static Boolean extractBooleanValues(FilterCriteria criteria) {
        FilterCriteria.Operator operator = criteria.getOperator();
        String value = criteria.getValue().toLowerCase();
        if (operator.equals(FilterCriteria.Operator.EQUALS)) {
            return Boolean.parseBoolean(value);
        } else if (operator.equals(FilterCriteria.Operator.NOTEQUALS)) {
            return !Boolean.parseBoolean(value);
        }
        return null;
    }
}
