/*
 * Declares the operations the backend uses to read and change intrusion policies together with
 * their rules, rule groups and override states. It also declares lookups that link a policy to its
 * base policy, its network analysis policy and slug names. Most calls take a RepositoryParam
 * alongside the identifiers, and results come back as EntityList pages or as plain collections and
 * maps. Only create, update and updateRule declare NGFWApplicationException in their throws
 * clauses.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.NetworkAnalysisPolicy;
import com.google.common.collect.BiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface IntrusionPolicyRepositorySnort3 {

    IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam repositoryParam);

    IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull RepositoryParam repositoryParam);

    IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam repositoryParam) throws NGFWApplicationException;

    IntrusionPolicy update(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam repositoryParam) throws NGFWApplicationException;

    IntrusionPolicy delete(@NotNull String uuid, @NotNull RepositoryParam repositoryParam);

    EntityList<IntrusionPolicy> getAll(@NotNull RepositoryParam repositoryParam);

    EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> uuids, @NotNull Long offset, @NotNull Long limit,
            @NotNull RepositoryParam repositoryParam);

    List<IntrusionPolicy> getAllPoliciesFromLSP();

    public List<String> getBasePoliciesUUIDsBySecurityLevel();

    public NetworkAnalysisPolicy getNAPFromBasePolicyUuid(String basePolicyUuid);

    public String getNAPSlugNameFromNAPUuid(String napUuid);

    public IntrusionRule getRuleByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleUuid,
            RepositoryParam<?> repositoryParam);

    Collection<IntrusionRule> getRulesByUuids(@NotEmpty String policyUuid, Collection<String> ruleUuids,
            RepositoryParam<?> repositoryParam);

    /**
     * The two default maps key their results by rule or rule group uuid within the given policy,
     * return each item's default state or default security level, and take no RepositoryParam.
     */
    public Map<String, IntrusionRuleState> getRuleUuidToDefaultStateMap(@NotEmpty String policyUuid,
            Collection<String> ruleUuids);

    public Map<String, SecurityLevel> getRuleGroupUuidToDefaultSecLvlMap(@NotEmpty String policyUuid,
            Collection<String> ruleGroupUuids);

    Map<String, IntrusionRule> getUuidToRuleMap(@NotEmpty String policyUuid, Collection<String> ruleUuids,
            RepositoryParam<?> repositoryParam);

    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Paged counterpart of getAllRules, with the same shape as the paged getAll for policies.
     */
    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> ruleUuids,
            @NotNull Long offset, @NotNull Long limit, @NotNull RepositoryParam<?> repositoryParam);

    String getBasePolicyUuid(@NotNull String policyUuid);

    IntrusionRule updateRule(String policyUuid, IntrusionRule rule, IntrusionRuleState state,
            @NotNull RepositoryParam<?> repositoryParam) throws NGFWApplicationException;

    @Audited
    IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull RepositoryParam<?> repositoryParam);

    IntrusionPolicy updateRules(String policyUuid, List<IntrusionRuleConfig> ruleConfigs, @NotNull RepositoryParam<?> repositoryParam);

    IntrusionPolicy clearPolicyOverrides(IntrusionPolicy policy, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Takes int offset and limit, unlike the Long and long paging arguments of the list methods.
     */
    void clearRuleOverrides(@NotEmpty String policyUuid, int offset, int limit, @NotNull RepositoryParam<?> repositoryParam);

    String getSlugNameByBasePolicyUuId(String basePolicyUuid);

    /**
     * Paging arguments here are primitive long; the overload below takes no uuids and no paging.
     */
    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull Collection<String> ruleGroupUuids,
            @NotNull long offset, @NotNull long limit, @NotNull RepositoryParam<?> repositoryParam);

    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull RepositoryParam<?> repositoryParam);

    IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid,
            @NotNull RepositoryParam repositoryParam);

    /**
     * List overload of getRuleGroupByUuid, returning a Collection for several group uuids at once.
     */
    Collection<IntrusionRuleGroup> getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty List<String> ruleGroupUuids,
            @NotNull RepositoryParam<?> repositoryParam);

    IntrusionRuleGroup updateRuleGroup(@NotEmpty IntrusionPolicy policy, IntrusionRuleGroup ruleGroup,
            @NotNull RepositoryParam<?> repositoryParam);

    IntrusionPolicy updateRuleGroups(String policyUuid, List<IntrusionRuleGroupConfig> ruleGroupConfigs,
            RepositoryParam<?> repositoryParam);

    String getS2IpsNameFromS3IpsUuidUsingSnort2EquivalentMap(@NotNull String s3IpsUuid);

    String getS2IpsNameFromS3UuidUsingNameSlugMap(@NotNull String s3Uuid);

    void reExportAllRuleOverridesForPolicy(IntrusionPolicy policy);

    void reExportAllRuleGroupOverridesForPolicy(IntrusionPolicy policy);

    void exportPolicyOverrides();

    void clearCustomRuleAndRuleGroups();

    Map<String, String> getGidSidsToUuidsMapFromGisSids(Set<String> gidSids);
    
    /**
     * A Guava BiMap keeps values unique as well as keys, so each uuid pairs with exactly one
     * value, and inverse() reads the same pairs from value to uuid.
     */
    BiMap<String, String> getUuidsToGidSidsBiMapFromUuidSet(Set<String> uuids);

    Map<String, ArrayList<String>> getRule3MappingTable(Set<String> uuids);

}
