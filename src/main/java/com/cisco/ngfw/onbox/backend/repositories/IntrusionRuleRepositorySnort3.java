/*
 * Declares the repository operations for intrusion rules: converting between string identifiers in
 * either direction, linking rules to rule groups, creating, updating and deleting rules singly or
 * in bulk, and reading them by uuid or in pages. Most methods take a RepositoryParam, and several
 * also take sets of group uuids to act on together with the rule change.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.RuleImportMeta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface IntrusionRuleRepositorySnort3 {

    Map<String, String> getGidSidToUuidMappingFromGidSid(@NotEmpty Collection<String> gidSids);

    Map<String, String> getGidSidToUuidMappingFromUuid(@NotEmpty Collection<String> uuids);

    Map<String, String> getUuidToGidSidRevMappingFromUuid(@NotEmpty Collection<String> uuids);

    Map<String, String> getUuidToGidSidMappingFromUuid(@NotEmpty Collection<String> uuids);

    /**
     * Unlike the lookups above, these two return a set of strings per key, so one input can map to
     * several results.
     */
    Map<String, Set<String>> getSnort2ToSnort3RuleMapping(@NotEmpty Collection<String> gidSidRevs);

    Map<String, Set<String>> getSnort3ToSnort2RuleMapping(@NotEmpty Collection<String> ids);

    void addRuleToGroupRelationships(String ruleUuid, Integer displayOrder, Set<String> groupUuids);

    void bulkLinkRulesToGroup(String ruleGroupUuid, Set<String> ruleUuids, Set<String> groupUuidsToReExport,
            RepositoryParam<?> params);

    IntrusionRule create(IntrusionRule intrusionRuleUpdateSnort3, RepositoryParam<?> params);

    /**
     * The collection overload of create also takes a set of group uuids and an isNestedGroup flag,
     * and returns the rules as a collection.
     */
    Collection<IntrusionRule> create(
            Collection<IntrusionRule> parsedRuleList, Set<String> uuidsOfGroupsLinkedToAnyRule,
            boolean isNestedGroup, RepositoryParam<?> params);

    IntrusionRule update(
            IntrusionRule intrusionRuleUpdateSnort3, Set<String> uuidsOfGroupsLinkedToThisRule,
            RepositoryParam<?> params);


    IntrusionRule updateOptimized(IntrusionRule rule, Set<String> groupsToBeReExported, boolean isChanged,
                                  RepositoryParam<?> params);

    IntrusionRule delete(String ruleUuid, RepositoryParam<?> params);

    /**
     * The second delete overload identifies the rule by its rulePolicyId argument and adds the
     * forceDelete and clearReference flags.
     */
    IntrusionRule delete(String rulePolicyId, boolean forceDelete, boolean clearReference,
                         RepositoryParam<?> repositoryParam);

    void deleteRuleGroupRelationship(String ruleUuid, String ruleGroupUuid, boolean retainRuleUuid,
                                     RepositoryParam<?> repositoryParam);

    /**
     * Paged read: unlike the single-argument form, it takes sort keys plus skip and limit and
     * declares the checked NGFWApplicationException.
     */
    EntityList<IntrusionRule> getAll(Collection<String> sortBy, long skip, long limit,
                                                            @NotNull RepositoryParam<?> params)
            throws NGFWApplicationException;

    EntityList<IntrusionRule> getAll(@NotNull RepositoryParam<?> params);

    IntrusionRule getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam<?> params);

    Collection<IntrusionRule> getObjectsByUuids(@NotEmpty List<String> uuids,
                                                @NotNull RepositoryParam<?> repositoryParam);


    Map<String, RuleImportMeta> getGidSidToMetaMapping(Collection<IntrusionRule> intrusionRules);

    void reExportAllCustomIntrusionRules();

    Map<String, List<String>> getAllCustomRuleUuidToGroupNamesMapping();

    void deleteRulesByUuids(Set<String> rulesToBeDeletedFromDb, RepositoryParam repositoryParam);

    void deleteRulesByUuids(Set<String> ruleUuidsToBeDeleted, String groupUuid,
                            RepositoryParam repositoryParam);

    Set<String> getAllRuleUuidsByGroupUuid(String groupUuid);

}
