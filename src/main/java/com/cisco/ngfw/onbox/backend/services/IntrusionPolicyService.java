/*
 * Service contract for reading intrusion policies and the rules and rule groups seen through a
 * policy, and for changing rules and groups within it. Reads come in two forms: the whole list, or
 * a page chosen by a uuid filter plus offset and limit. Writes take the changed model and the
 * caller's ServiceParam and may throw NGFWApplicationException. The validation annotations mark
 * which arguments must be non-null or non-empty.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface IntrusionPolicyService {

    IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam serviceParam);

    IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull ServiceParam serviceParam);

    EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> uuids,
                                       @NotNull Long offset,
                                       @NotNull Long limit,
                                       @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Looks up a rule within a policy, so both the policy uuid and the rule id must be non-empty.
     */
    IntrusionRule getRule(@NotEmpty String policyUuid, @NotEmpty String ruleID, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    EntityList<IntrusionRule> getAllRules(
            @NotEmpty String policyUuid,
            @NotNull Collection<String> uuids,
            @NotNull Long offset,
            @NotNull Long limit,
            @NotNull ServiceParam serviceParam
            ) throws NGFWApplicationException;

    /**
     * Takes the rule's uuid separately from the rule body and, unlike the other rule methods, no
     * policy uuid.
     */
    IntrusionRule updateRule(@NotNull String ruleUuid, @NotNull IntrusionRule intrusionRule, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    IntrusionPolicy clearPolicyOverrides(@NotNull IntrusionPolicy intrusionPolicy, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    /**
     * Takes the policy object itself rather than its uuid, returns a map keyed by String, and
     * declares no checked exception.
     */
    Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy, @NotNull ServiceParam serviceParam);

    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
                                                    Collection<String> uuids, long offset, long limit, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid, @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException;

    IntrusionRuleGroup updateRuleGroup(
            @NotEmpty String policyUuid,
            IntrusionRuleGroup ruleGroup,
            @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Takes no arguments and returns nothing, so it can signal failure only through an unchecked
     * exception.
     */
    void clearIntrusionObjectsOnDisable();

}
