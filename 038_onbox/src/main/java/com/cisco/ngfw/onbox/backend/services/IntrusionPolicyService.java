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

/**
 * Service interface for Firewall intrusion policy object.
 */
public interface IntrusionPolicyService {
    /**
     * Retrieve an intrusion policy by its ID.
     * This operation is transactional and read-only.
     *
     * @param uuid  intrusion policy UUID
     * @param param the request parameters
     * @return intrusion policy retrieved
     */
    IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param);

    /**
     * Retrieve an intrusion policy by its name.
     * This operation is transactional and read-only.
     *
     * @param name  intrusion policy name
     * @param param the request parameters
     * @return intrusion policy retrieved
     */
    IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull ServiceParam param);

    /**
     * Retrieve all intrusion policy objects.
     * This operation is transactional and read-only.
     *
     * @param param the request parameters
     * @return EntityList of all intrusion policies
     * @throws NGFWApplicationException if the filter criterias have errors
     */
    EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Retrieve all intrusion policy objects and sort them based on sortBy argument. Then return a sublist based on skip
     * and limit parameter.
     * This operation is transactional and read-only.
     *
     * @param sortBy sort the rules list based on this criteria
     * @param skip   starting index
     * @param limit  number of entries
     * @param param  the request parameters
     * @return EntityList of intrusion policy retrieved
     * @throws NGFWApplicationException if filter criterias have errors
     */
    EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy,
                                       @NotNull Long skip,
                                       @NotNull Long limit,
                                       @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Get rule by its unique identifier.
     * This operation is transactional and read-only.
     *
     * @param policyUUID Parent policy UUID
     * @param ruleUUID   intrusion rule UUID
     * @param param      the request parameters
     * @return intrusion rule retrieved
     * @throws NGFWApplicationException if the policy does not exist
     */
    IntrusionRule getRule(@NotEmpty String policyUUID, @NotEmpty String ruleUUID, @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Get a list of all rules under a certain policy.
     * This operation is transactional and read-only.
     *
     * @param policyUUID intrusion policy UUID
     * @param param      the request parameters
     * @return EntityList of all rules of the policy
     * @throws NGFWApplicationException if the policy does not exist or the filter criterias have errors
     */
    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUUID, @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Get a list of all rules under a certain policy and sort them based on sortBy argument. Then returns a sublist
     * based on skip and limit parameter.
     * This operation is transactional and read-only.
     *
     * @param policyUUID intrusion policy UUID
     * @param sortBy     sort the rules list based on this criteria
     * @param skip       starting index
     * @param limit      number of entries
     * @param param      the request parameters
     * @return EntityList of the rules of the policy
     * @throws NGFWApplicationException if the policy does not exist or the filter criterias have errors
     */
    EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUUID, @NotNull Collection<String> sortBy,
                                          @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Update the override state of an intrusion rule inside an intrusion policy.
     * <p>
     * This operation is transactional.
     *
     * @param policyUUID     intrusion policy UUID
     * @param intrusionRule  intrusion rule to be updated
     * @param param The request parameters.
     * @return the updated intrusion rule
     * @throws NGFWApplicationException if validation failed or the rule has no changes
     */
    IntrusionRule updateRule(@NotNull String policyUUID, @NotNull IntrusionRule intrusionRule, @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Update intrusion rules inside an intrusion policy.
     * <p>
     * This operation is transactional.
     *
     * @param ruleConfigsUpdate  list of rule configs that need to be updated
     * @param param The request parameters.
     * @return intrusion policy which is updated
     * @throws NGFWApplicationException if validation failed
     */
    IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleConfigsUpdate, @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Clear all of the user overriden rules and rule groups of an intrusion policy
     * This operation is transactional.
     *
     * @param policy  of intrusion rule policy config to be cleared
     * @param param The request parameters.
     * @return intrusion policy which is updated
     */
    public IntrusionPolicy clearPolicyOverrides(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Get a map of UUID to {@link IntrusionRuleMetaData} of intrusion rules of a intrusion policy.
     *
     * @param policy The intrusion policy.
     * @param param  The request parameters.
     * @return a map storing the map of UUID to {@link IntrusionRuleMetaData} of all intrusion rules under this intrusion policy.
     */
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param);

    /**
     * Return a list of all rule groups of an intrusion policy
     * @param policyUuid id of parent intrusion policy
     * @param sortBy     sort the rules list based on this criteria
     * @param skip       starting index
     * @param limit      number of entries
     * @param param  the request parameters
     * @return list of rule groups
     * @throws NGFWApplicationException if the policy uuid is not valid
     */
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
                                                           Collection<String> sortBy,
                                                           long skip, long limit,
                                                           @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Return a list of all rule groups of an intrusion policy
     * @param policyUuid id of parent intrusion policy
     * @param param  the request parameters
     * @return list of rule groups
     * @throws NGFWApplicationException if the policy uuid is not valid
     */
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
                                                           @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Return the intrusion rule group by its uuid
     * @param policyUuid id of parent intrusion policy
     * @param ruleGroupUuid uuid of intrusion rule group
     * @param param  the request parameters
     * @return intrusion rule group found
     * @throws NGFWApplicationException if the policy uuid is not valid
     */
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid,
                                                 @NotEmpty String ruleGroupUuid,
                                                 @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * Update the overriden security level of an intrusion rule group
     * @param policyUuid id of parent intrusion policy
     * @param ruleGroup intrusion rule group to be updated
     * @param param  the request parameters
     * @return intrusion rule group updated
     * @throws NGFWApplicationException if the policy uuid is not valid
     */
    public IntrusionRuleGroup updateRuleGroup(@NotEmpty String policyUuid,
                                              IntrusionRuleGroup ruleGroup,
                                              @NotNull ServiceParam param) throws NGFWApplicationException;
}
