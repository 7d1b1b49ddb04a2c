/*
 * Post-processes rule group query results and reads rule group filter criteria; the lower-case key
 * constants match the keys produced by IntrusionPolicyUtils.transformFilterCriterias. When an
 * expandreferences=true criterion is present, expandReferencesMapper builds a uuid map from the
 * whole result list. It then returns a function that swaps each group's child references for the
 * full groups in that map; otherwise it returns the identity. Other helpers pull a count entry out
 * of the list, sort children by name, and decide whether issystemdefined criteria exclude
 * system-defined groups.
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

import org.apache.commons.collections4.CollectionUtils;

public class IntrusionRuleGroupFilterUtils {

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
    
    private static IntrusionRuleGroupMeta expandReferences(IntrusionRuleGroupMeta meta,
            Map<String, IntrusionRuleGroup> idRuleGroupMap) {
        if (meta.getIntrusionRuleGroup().getChildGroups() == null) {
            return meta;
        } else {
            // Each child is replaced by the group with the same uuid from the map, and a uuid not
            // found there becomes a null entry. The group inside meta is changed in place.
            List<IntrusionRuleGroup> expandedChildren = meta.getIntrusionRuleGroup().getChildGroups()
                    .stream()
                    .map(IdEntity::getUuid)
                    .map(idRuleGroupMap::get)
                    .collect(Collectors.toList());
            meta.getIntrusionRuleGroup().setChildGroups(expandedChildren);
            return meta;
        }
    }
    
    public static Function<IntrusionRuleGroupMeta, IntrusionRuleGroupMeta> expandReferencesMapper(
            List<FilterCriteria> filterCriteriaList, List<IntrusionRuleGroupMeta> metaList) {
        if (!shouldExpandReferences(filterCriteriaList)) {
            return meta -> meta;
        } else {
            // Entries without a group are skipped. Collectors.toMap throws IllegalStateException
            // if two groups share a uuid.
            Map<String, IntrusionRuleGroup> idRuleGroupMap = metaList
                    .stream()
                    .map(IntrusionRuleGroupMeta::getIntrusionRuleGroup)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(IdEntity::getUuid, ruleGroup -> ruleGroup));
            return meta -> expandReferences(meta, idRuleGroupMap);
        }
    }
    
    public static boolean shouldExpandReferences(List<FilterCriteria> filterCriteriaList) {
        // The key is matched ignoring case and the value must be "true" in any case; one such
        // criterion is enough.
        return filterCriteriaList.stream().anyMatch(criteria -> EXPAND_REFERENCES.equalsIgnoreCase(criteria.getKey())
                && "true".equalsIgnoreCase(criteria.getValue()));
    }
    
    public static long parseCountFromMetaList(List<IntrusionRuleGroupMeta> metaList) {
        long count = 0;
        for (int i = 0; i < metaList.size(); i++) {
            // The first entry carrying a count is removed from the caller's list and its count is
            // returned, so afterwards the list holds only the remaining entries. The result is 0
            // when no entry has a count.
            if (metaList.get(i).getCount() != null) {
                count = metaList.remove(i).getCount();
                break;
            }
        }
        return count;
    }
    
    public static IntrusionRuleGroup sortChildren(IntrusionRuleGroup ruleGroup){
        if (ruleGroup.getChildGroups() != null) {
            List<IntrusionRuleGroup> sortedChildren = ruleGroup.getChildGroups()
                    .stream()
                    .sorted(Comparator.comparing(ConfigEntity::getName))
                    .collect(Collectors.toList());
            ruleGroup.setChildGroups(sortedChildren);
        }
        return ruleGroup;
    }

    public static boolean systemDefinedFalse(List<FilterCriteria> filterCriteriaList) {
        // The key is compared exactly with the lower-case constant, so the criteria are expected
        // to have gone through key lower-casing first.
        List<Boolean> filterValues = filterCriteriaList.stream()
                .filter(criteria -> IS_SYSTEM_DEFINED.equals(criteria.getKey()))
                .map(IntrusionRuleGroupFilterUtils :: extractBooleanValues)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // True only if at least one criterion gives a boolean and none gives true. For example,
        // EQUALS false or NOTEQUALS true alone returns true, while adding EQUALS true makes it
        // false.
        return CollectionUtils.isNotEmpty(filterValues) && filterValues.stream().noneMatch(Boolean::booleanValue);
    }
    private static Boolean extractBooleanValues(FilterCriteria criteria) {
        FilterCriteria.Operator operator = criteria.getOperator();
        // EQUALS keeps the parsed value and NOTEQUALS inverts it. Other operators yield null, and
        // the caller drops those.
        String value = criteria.getValue().toLowerCase();

        if (operator.equals(FilterCriteria.Operator.EQUALS)) {
            return Boolean.parseBoolean(value);
        } else if (operator.equals(FilterCriteria.Operator.NOTEQUALS)) {
            return !Boolean.parseBoolean(value);
        } else {
            return null;
        }
    }
}
