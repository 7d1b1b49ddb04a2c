/*
 * Serves Snort 3 intrusion policies, their rules and their rule groups by handing each request to
 * the Snort 3 repository. Reads run under a 30-second read lock in a read-only transaction. Rule
 * and rule-group reads first check that the parent policy exists. Writes take a 30-second write
 * lock and load the stored policy and entity. They then collect validator messages and throw if
 * any are returned. Rule and rule-group updates also compare the requested override with the
 * stored one and reject requests that would change nothing. Every method casts its ServiceParam to
 * RepositoryParam, so callers must pass an object of that runtime type or get a
 * ClassCastException.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service implementation for working with IntrusionPolicy
 */
@Component
public class IntrusionPolicyServiceSnort3 implements IntrusionPolicyService {
    public static final long                 NO_SKIP = -1;
    public static final Collection<String>   NO_SORT = null;

    /**
     * Collaborators set once by the constructor: the generic repository loads the stored
     * IntrusionPolicy entity, the Snort 3 repository reads and writes rules and groups, and the
     * validator supplies existence checks and lists of validation messages.
     */
    ConfigurationEntityRepository                configurationEntityRepository;
    IntrusionPolicyRepositorySnort3              intrusionPolicyRepositorySnort3;
    IntrusionPolicyValidatorSnort3               intrusionPolicyValidatorSnort3;

    @Autowired
    public IntrusionPolicyServiceSnort3(ConfigurationEntityRepository configurationEntityRepository,
                                  IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                  @Qualifier("intrusionPolicyValidator") IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionPolicyValidatorSnort3 = intrusionPolicyValidatorSnort3;
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam serviceParam) {
        // The cast hands the same request object to the repository, so its filters and paging
        // travel with it unchanged.
        return intrusionPolicyRepositorySnort3.getObjectByUuid(uuid, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull ServiceParam serviceParam) {
        return intrusionPolicyRepositorySnort3.getObjectByName(name, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        return intrusionPolicyRepositorySnort3.getAll((RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortByFiled, @NotNull Long numDataSourcesToSkip, @NotNull Long maxDataSourcesToReturn, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        return intrusionPolicyRepositorySnort3.getAll(sortByFiled, numDataSourcesToSkip, maxDataSourcesToReturn, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public IntrusionRule getRule(@NotEmpty String policyUuid, @NotEmpty String ruleUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // verifyPolicyExists signals a missing policy with a ValidationException, which is caught
        // here and rewrapped so callers of getRule see the declared NGFWApplicationException.
        try {
            intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        } catch (ValidationException ex) {
            throw new NGFWApplicationException(ex);
        }
        return intrusionPolicyRepositorySnort3.getRuleByUuid(policyUuid, ruleUuid, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // Checks the policy and the filter criteria before querying, so a missing policy or an
        // unsupported filter fails without touching the rule data.
        validateRules(policyUuid, serviceParam);
        return intrusionPolicyRepositorySnort3.getAllRules(policyUuid, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> sortByFiled, @NotNull Long numDataSourcesToSkip, @NotNull Long maxDataSourcesToReturn, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        validateRules(policyUuid, serviceParam);
        return intrusionPolicyRepositorySnort3.getAllRules(policyUuid, sortByFiled, numDataSourcesToSkip, maxDataSourcesToReturn, (RepositoryParam) serviceParam);
    }

    /**
     * Verifies that the policy exists.
     * If the given override state is the default state {@link IntrusionRule#getDefaultState()} and the override state is
     * already set, we reset that override.  Successful calls will set the override state on the rule.
     */
    @Override
    @WriteLock(timeout = 30000L)
    @Transactional
    @Audited
    public IntrusionRule updateRule(@NotNull String policyUuid, @NotNull IntrusionRule ruleUpdates, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // The policy is loaded through the generic repository, and its own uuid, not the caller's
        // string, is used for the rule lookup and the final update.
        IntrusionPolicy policy = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, (RepositoryParam) serviceParam);
        // A missing policy is reported against the "parentId" field, since the policy is the
        // parent of the rule being changed.
        if (policy == null) throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid", "parentId", new IntrusionPolicy(), IntrusionPolicy.class.getSimpleName(), policyUuid));
        IntrusionRuleState newState = ruleUpdates.getOverrideState();
        IntrusionRule intrusionRuleFromDb = intrusionPolicyRepositorySnort3.getRuleByUuid(policy.getUuid(), ruleUpdates.getUuid(), (RepositoryParam) serviceParam);
        // The validator receives the stored rule, the requested rule uuid and the new state; any
        // message aborts here, before the comparisons below read the stored rule's default and
        // override states.
        List<MessageData> validationMessages = intrusionPolicyValidatorSnort3.validateRuleUpdate(policy, intrusionRuleFromDb, ruleUpdates.getUuid(), newState);
        if (!validationMessages.isEmpty()) {
            throw new ValidationException(validationMessages);
        }
        boolean shouldClearOverride = false;
        boolean shouldUpdateOverride = false;

        // States are compared with ==. Example: with default A and stored override B, a request
        // for A clears the override, and a request for C updates it. With default A and no
        // override, a request for A sets neither flag. A request for B when B is already stored
        // also sets neither flag.
        if (newState == intrusionRuleFromDb.getDefaultState()) {
            shouldClearOverride = intrusionRuleFromDb.getOverrideState() != null;
        }
        else {
            shouldUpdateOverride = newState != intrusionRuleFromDb.getOverrideState();
        }

        // A request that sets neither flag is rejected as an update without changes, so no write
        // and no audit entry happen for it.
        if (!shouldClearOverride && !shouldUpdateOverride) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }

        // Both the clear case and the update case pass newState as it came; the flags only decide
        // whether this call is reached.
        return intrusionPolicyRepositorySnort3.updateRule(policy.getUuid(), intrusionRuleFromDb, newState, (RepositoryParam) serviceParam);
    }

    @Override
    @WriteLock(timeout = 30000L)
    @Transactional
    @Audited
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate update, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // The policy is not null-checked here; whatever the lookup returns goes straight to the
        // validator together with the whole update.
        IntrusionPolicy policy = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, update.getUuid(), (RepositoryParam) serviceParam);

        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateRuleConfigsForPolicyUpdate(policy, update, serviceParam);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            // Unlike updateRule, the validation failure is wrapped in NGFWApplicationException
            // before it is thrown.
            throw new NGFWApplicationException (new ValidationException(validationMsgs));
        }

        return intrusionPolicyRepositorySnort3.updateRules(update, (RepositoryParam) serviceParam);
    }

    /**
     * Removes any overrides set in the policy database item.
     */
    @Override
    @WriteLock(timeout = 30000L)
    @Transactional
    public IntrusionPolicy clearPolicyOverrides(@NotNull IntrusionPolicy intrusionPolicy, @NotNull ServiceParam serviceParam) {

        // The stored copy is what gets validated, but the caller's policy object is what the
        // repository receives for clearing.
        IntrusionPolicy policyDb = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, intrusionPolicy.getUuid(), (RepositoryParam) serviceParam);

        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateClearPolicyOverrides(policyDb);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            // ValidationException is unchecked, since this method declares no exceptions, so it
            // reaches the caller unwrapped.
            throw new ValidationException(validationMsgs);
        }

        return intrusionPolicyRepositorySnort3.clearPolicyOverrides(intrusionPolicy, (RepositoryParam) serviceParam);
    }

    @Override
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy intrusionPolicy, @NotNull ServiceParam serviceParam) {
        // Rule metadata lookup is not offered by this Snort 3 service: every call throws, and no
        // lock or transaction is taken.
        throw new UnsupportedOperationException();
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty
                                                                String policyUuid,
                                                            @NotNull
                                                                Collection<String> sortByFiled,
                                                            @NotNull
                                                                long numDataSourcesToSkip,
                                                            @NotNull
                                                                long maxDataSourcesToReturn,
                                                            @NotNull
                                                                ServiceParam serviceParam) throws NGFWApplicationException {
        // The paging arguments are primitive longs, so a null Long from a caller fails on unboxing
        // before this method runs.
        validateRuleGroups(policyUuid, serviceParam);
        return intrusionPolicyRepositorySnort3.getAllRuleGroups(policyUuid, sortByFiled, numDataSourcesToSkip, maxDataSourcesToReturn, (RepositoryParam) serviceParam);
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty
                                                                String policyUuid,
                                                            @NotNull
                                                                ServiceParam serviceParam) throws NGFWApplicationException {
        validateRuleGroups(policyUuid, serviceParam);
        return intrusionPolicyRepositorySnort3.getAllRuleGroups(policyUuid, (RepositoryParam) serviceParam);
    }

    /**
     * Shared by both getAllRuleGroups overloads: existence check first, then a static check of the
     * request's filter criteria; a ValidationException here propagates without the wrapping done
     * in getRuleGroupByUuid.
     */
    private void validateRuleGroups(String policyUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        IntrusionPolicyValidatorSnort3.validateRuleGroupFilters(serviceParam.getFilterCriterias());
    }

    /**
     * Same two-step check as validateRuleGroups, but it uses the rule filter validator used by
     * both getAllRules overloads.
     */
    private void validateRules(String policyUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        IntrusionPolicyValidatorSnort3.validateRulesFilters(serviceParam.getFilterCriterias());
    }

    @Override
    @ReadLock(timeout = 30000L)
    @Transactional(readOnly = true)
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        try {
            // A missing policy is rewrapped as NGFWApplicationException, matching getRule.
            intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        } catch (ValidationException ex) {
            throw new NGFWApplicationException(ex);
        }
        return intrusionPolicyRepositorySnort3.getRuleGroupByUuid(policyUuid, ruleGroupUuid, (RepositoryParam) serviceParam);
    }

    @Override
    @WriteLock(timeout = 30000L)
    @Transactional
    @Audited
    public IntrusionRuleGroup updateRuleGroup(@NotEmpty String policyUuid, IntrusionRuleGroup intrusionRuleGroup, @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // Reusing getRuleGroupByUuid checks that the policy exists and loads the stored group
        // before anything else is read.
        IntrusionRuleGroup ruleGroupFromDb = getRuleGroupByUuid(policyUuid, intrusionRuleGroup.getUuid(), serviceParam);
        IntrusionPolicy policy = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, (RepositoryParam) serviceParam);
        // The validator compares the incoming group with the stored one; any message stops the
        // update before the security-level checks below.
        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateRuleGroupUpdate(policyUuid, intrusionRuleGroup, ruleGroupFromDb);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            throw new ValidationException(validationMsgs);
        }
        String ruleGroupId = ruleGroupFromDb.getUuid();
        SecurityLevel newSecurityLevel = intrusionRuleGroup.getOverrideSecurityLevel();
        // The policy maps rule-group uuids to override levels; a group without an override yields
        // null.
        SecurityLevel oldSecurityLevel = policy.getOverridenRuleGroups().getOrDefault(ruleGroupId, null);
        SecurityLevel defaultSecurityLevel = ruleGroupFromDb.getDefaultSecurityLevel();
        // Example: if the stored override is L, a request for L is rejected. If there is no
        // override and the group default is D, a request for D is also rejected. A request for D
        // while an override exists passes through to the repository.
        if (newSecurityLevel.equals(oldSecurityLevel)) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        if (newSecurityLevel.equals(defaultSecurityLevel) && oldSecurityLevel == null) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        return intrusionPolicyRepositorySnort3.updateRuleGroup(policy, intrusionRuleGroup, (RepositoryParam) serviceParam);
    }

    @Override
    @WriteLock(timeout = 30000L)
    @Transactional
    public void clearIntrusionObjectsOnDisable() {
        // Clears the custom rules and rule groups in one write-locked transaction, without loading
        // a policy or running any validation.
        intrusionPolicyRepositorySnort3.clearCustomRuleAndRuleGroups();
    }
}
