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

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * The Class IntrusionPolicyRepositorySnort3 contain various methods to get,
 * update and delete policies of snort 3
 *
 */
public interface IntrusionPolicyRepositorySnort3 {

    /**
     * API to fetches object-by-uuid from database. The queried object should
     * have the uuid applied to the scope of query.
     *
     * @param uuid
     *            the concerned uuid of object
     * @param param
     *            the holder for any additional data
     * @return the intrusion policy
     */
    IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull final RepositoryParam param);

    /**
     * API to fetches object-by-name from database. The queried object should
     * have the name applied to the scope of query.
     *
     * @param name
     *            the concerned name of object
     * @param param
     *            the holder for any additional data
     * @return the intrusion policy
     */
    IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull final RepositoryParam param);

    /**
     * Create and update declare NGFWApplicationException; delete and the getters do not.
     */
    IntrusionPolicy create(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam param)
            throws NGFWApplicationException;

    IntrusionPolicy update(@NotNull IntrusionPolicy policy, @NotNull RepositoryParam param)
            throws NGFWApplicationException;

    IntrusionPolicy delete(@NotNull String uuid, @NotNull RepositoryParam param);

    EntityList<IntrusionPolicy> getAll(@NotNull final RepositoryParam param);

    /**
     * skip and limit page the sorted result. The single-argument getAll has no explicit paging.
     */
    EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
            @NotNull RepositoryParam repositoryParam);

    List<IntrusionPolicy> getAllPoliciesFromLSP();

    /**
     * Takes no arguments and returns base policy UUIDs.
     */
    List<String> getBasePoliciesUUIDsBySecurityLevel();

    /**
     * policyUuid scopes the lookup, so the same rule UUID may resolve differently under different
     * policies.
     */
    IntrusionRule getRuleByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleUuid,
                    RepositoryParam<?> param);

    Collection<IntrusionRule> getRulesByUuids(@NotEmpty String policyUuid,
            Collection<String> ruleUuids, RepositoryParam<?> param);

    /**
     * Default states come from querySpaceUuid rather than a policy's overrides.
     */
    Map<String, IntrusionRuleState> getRuleUuidToDefaultStateMap(@NotEmpty String querySpaceUuid,
            Collection<String> ruleUuids);

    /**
     * Gives the same kind of lookup for rule groups, keyed by group UUID and yielding the default
     * security level.
     */
    Map<String, SecurityLevel> getRuleGroupUuidToDefaultSecLvlMap(@NotEmpty String querySpaceUuid,
            Collection<String> ruleGroupUuids);

    Map<String, IntrusionRule> getUuidToRuleMap(@NotEmpty String policyUuid,
            Collection<String> ruleUuids, RepositoryParam<?> param);

    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid,
            @NotNull RepositoryParam<?> param);

    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid,
            @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
            @NotNull RepositoryParam<?> param);

    /**
     * Returns the UUID of the base policy of the given policy.
     *
     * @param policyUuid
     *            Policy UUID
     * @return the base policy UUID
     */
    String getBasePolicyUuid(@NotNull String policyUuid);

    /**
     * ruleOverrideState is the state to record as the rule's override within policyUuid.
     */
    IntrusionRule updateRule(String policyUuid, IntrusionRule rule,
            IntrusionRuleState ruleOverrideState, @NotNull RepositoryParam<?> param)
            throws NGFWApplicationException;

    @Audited
    IntrusionPolicy updateRules(@NotNull final IntrusionPolicyRuleUpdate ruleUpdate,
            @NotNull final RepositoryParam<?> param);

    IntrusionPolicy updateRules(String policyUuid, List<IntrusionRuleConfig> sru,
            @NotNull RepositoryParam<?> param);

    /**
     * Removes the overrides recorded on the given policy.
     */
    IntrusionPolicy clearPolicyOverrides(IntrusionPolicy policy,
            @NotNull RepositoryParam<?> param);

    String getSlugNameByBasePolicyUuId(String policyUuid);

    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
            @NotNull final Collection<String> sortBy, @NotNull final long skip,
            @NotNull final long limit, @NotNull final RepositoryParam<?> param);

    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
            @NotNull RepositoryParam<?> param);

    IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid,
            @NotEmpty String ruleGroupUuid, @NotNull RepositoryParam param);

    Collection<IntrusionRuleGroup> getRuleGroupByUuid(@NotEmpty String policyUuid,
            @NotEmpty List<String> ruleGroupUuid, @NotNull RepositoryParam<?> param);

    IntrusionRuleGroup updateRuleGroup(@NotEmpty IntrusionPolicy policy,
            IntrusionRuleGroup ruleGroupConfig, @NotNull RepositoryParam<?> param);

    IntrusionPolicy updateRuleGroups(String policyUuid, List<IntrusionRuleGroupConfig> ruleGroups,
            RepositoryParam<?> param);

    /**
     * Two routes lead to a Snort 2 policy name from a Snort 3 UUID: the equivalence map and the
     * name-slug map.
     */
    String getS2IpsNameFromS3IpsUuidUsingSnort2EquivalentMap(@NotNull String uuid);

    String getS2IpsNameFromS3UuidUsingNameSlugMap(@NotNull String uuid);

    /**
     * These re-export methods return nothing, so results show only as side effects.
     */
    void reExportAllRuleOverridesForPolicy(IntrusionPolicy intrusionPolicy);

    void reExportAllRuleGroupOverridesForPolicy(IntrusionPolicy intrusionPolicy);

    void exportPolicyOverrides();
}
