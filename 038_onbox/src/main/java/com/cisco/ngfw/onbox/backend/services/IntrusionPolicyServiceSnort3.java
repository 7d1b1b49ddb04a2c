/*
 * Serves Snort 3 intrusion policies, their rules and their rule groups by checking input and then
 * handing the work to IntrusionPolicyRepositorySnort3. Reads take a read lock with a 30000 timeout
 * and a read-only transaction. Updates take a write lock and a read-write transaction. Each update
 * first loads the current policy or item and asks IntrusionPolicyValidatorSnort3 for error
 * messages, throwing if any come back. Rule and rule-group updates also reject a request that
 * would change nothing before writing. ServiceParam is cast to RepositoryParam at every repository
 * call, so callers must pass a RepositoryParam.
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

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Snort 3 implementation of the intrusion policy service.
 */

@Component
public class IntrusionPolicyServiceSnort3 implements IntrusionPolicyService {

    /**
     * These values name "no skip" and "no sort" for callers of the paging overloads. This class
     * passes skip and sortBy on unchanged, so how -1 or a null sort list is treated is up to the
     * repository.
     */
    public static final long NO_SKIP = -1;
    public static final Collection<String> NO_SORT = null;
    /**
     * Set only by the constructor. The generic repository loads the stored policy for update
     * checks, the Snort 3 repository does all reads and writes, and the validator supplies
     * existence checks and error messages.
     */
    ConfigurationEntityRepository configurationEntityRepository;
    IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3;

    /**
     * The qualifier selects the validator bean named "intrusionPolicyValidator", so another
     * IntrusionPolicyValidatorSnort3 bean in the context cannot be injected here by mistake.
     */
    @Autowired
    public IntrusionPolicyServiceSnort3(ConfigurationEntityRepository configurationEntityRepository,
                                        IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                        @Qualifier("intrusionPolicyValidator") IntrusionPolicyValidatorSnort3 intrusionPolicyValidatorSnort3) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionPolicyValidatorSnort3 = intrusionPolicyValidatorSnort3;
    }


    /**
     * Goes straight to the repository with no existence check, unlike getRule, so a missing UUID
     * is reported however the repository reports it.
     */
    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param) {
        return intrusionPolicyRepositorySnort3.getObjectByUuid(uuid, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull ServiceParam param) {
        return intrusionPolicyRepositorySnort3.getObjectByName(name, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam param) throws NGFWApplicationException {
        return intrusionPolicyRepositorySnort3.getAll((RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy,
                                              @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        return intrusionPolicyRepositorySnort3.getAll(sortBy, skip, limit, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public IntrusionRule getRule(@NotEmpty String policyUUID, @NotEmpty String ruleUUID, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Only a ValidationException from the existence check is caught and wrapped in the
        // declared NGFWApplicationException; anything else passes through unchanged.
        try {
            intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUUID);
        } catch (ValidationException e) {
            throw new NGFWApplicationException(e);
        }
        return intrusionPolicyRepositorySnort3.getRuleByUuid(policyUUID, ruleUUID, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUUID, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        // The policy must exist and the request's filter criteria must pass the rule-filter check
        // before any rules are read.
        validateRules(policyUUID, param);
        return intrusionPolicyRepositorySnort3.getAllRules(policyUUID, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUUID, @NotNull Collection<String> sortBy,
                                                 @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        validateRules(policyUUID, param);
        return intrusionPolicyRepositorySnort3.getAllRules(policyUUID, sortBy, skip, limit, (RepositoryParam) param);
    }

    @Override
    @WriteLock(timeout = 30000)
    @Transactional
    @Audited
    public IntrusionRule updateRule(@NotNull String policyUUID, @NotNull IntrusionRule intrusionRule, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        IntrusionPolicy policy = configurationEntityRepository
                .getObjectByUuid(IntrusionPolicy.class, policyUUID, (RepositoryParam) param);
        // A missing parent policy is reported against the field "parentId", with the class name
        // and requested UUID as message arguments.
        if (policy == null) {
            throw new ValidationException(new MessageData("VAL.entityNotFoundWithUuid", "parentId",
                    new IntrusionPolicy(), new String[]{IntrusionPolicy.class.getSimpleName(), policyUUID}));
        }
        IntrusionRuleState newState = intrusionRule.getOverrideState();
        IntrusionRule intrusionRuleFromDb = intrusionPolicyRepositorySnort3.getRuleByUuid(policy.getUuid(),
                intrusionRule.getUuid(), (RepositoryParam) param);
        // Both the stored rule and the requested UUID go to the validator. Any message it returns
        // stops the update before intrusionRuleFromDb is dereferenced below.
        List<MessageData> validationMessages = intrusionPolicyValidatorSnort3.validateRuleUpdate(policy, intrusionRuleFromDb, intrusionRule.getUuid(), newState);
        if (!validationMessages.isEmpty()) {
            throw new ValidationException(validationMessages);
        }
        boolean shouldClearOverride = false;
        boolean shouldUpdateOverride = false;
        // Requesting the default state only counts as a change when an override exists, because it
        // then clears it. Example: default A, override B, request A clears the override; default
        // A, no override, request A changes nothing; default A, override B, request B changes
        // nothing. Both no-change cases throw below.
        if (newState == intrusionRuleFromDb.getDefaultState()) {
            shouldClearOverride = intrusionRuleFromDb.getOverrideState() != null;
        } else {
            shouldUpdateOverride = newState != intrusionRuleFromDb.getOverrideState();
        }
        if (!shouldClearOverride && !shouldUpdateOverride) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        // The two flags only decide whether to reject. The same repository call handles both
        // clearing and setting, given the stored rule and the new state.
        return intrusionPolicyRepositorySnort3.updateRule(policy.getUuid(), intrusionRuleFromDb, newState, (RepositoryParam) param);
    }

    @Override
    @WriteLock(timeout = 30000)
    @Transactional
    @Audited
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate,
                                       @NotNull ServiceParam param) throws NGFWApplicationException {
        // The policy may be null here; it is passed to the validator unchecked. Messages are
        // wrapped in NGFWApplicationException, unlike updateRule, which throws the
        // ValidationException itself.
        IntrusionPolicy policy = configurationEntityRepository
                .getObjectByUuid(IntrusionPolicy.class, ruleUpdate.getUuid(), (RepositoryParam) param);
        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateRuleConfigsForPolicyUpdate(policy, ruleUpdate, param);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            throw new NGFWApplicationException(new ValidationException(validationMsgs));
        }
        return intrusionPolicyRepositorySnort3.updateRules(ruleUpdate, (RepositoryParam) param);
    }

    @Override
    @WriteLock(timeout = 30000)
    @Transactional
    public IntrusionPolicy clearPolicyOverrides(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param) {
        // The stored copy is loaded only for validation. The repository then receives the caller's
        // policy object.
        IntrusionPolicy policyDb = configurationEntityRepository
                .getObjectByUuid(IntrusionPolicy.class, policy.getUuid(), (RepositoryParam) param);
        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateClearPolicyOverrides(policyDb);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            throw new ValidationException(validationMsgs);
        }
        return intrusionPolicyRepositorySnort3.clearPolicyOverrides(policy, (RepositoryParam) param);
    }

    @Override
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
                                                           @NotNull Collection<String> sortBy,
                                                           @NotNull long skip, @NotNull long limit,
                                                           @NotNull ServiceParam param)
            throws NGFWApplicationException {
        // Same order as the rule listings: the policy must exist, then the filter criteria must
        // pass the rule-group check.
        validateRuleGroups(policyUuid, param);
        return intrusionPolicyRepositorySnort3.getAllRuleGroups(policyUuid, sortBy, skip, limit, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid,
                                                           @NotNull ServiceParam param)
            throws NGFWApplicationException {
        validateRuleGroups(policyUuid, param);
        return intrusionPolicyRepositorySnort3.getAllRuleGroups(policyUuid, (RepositoryParam) param);
    }

    /**
     * These helpers do not wrap a ValidationException from verifyPolicyExists, so it leaves
     * getAllRules or getAllRuleGroups as thrown, unlike getRule and getRuleGroupByUuid.
     */
    private void validateRuleGroups(String policyUuid, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        IntrusionPolicyValidatorSnort3.validateRuleGroupFilters(param.getFilterCriterias());
    }

    private void validateRules(String policyUuid, @NotNull ServiceParam param) throws NGFWApplicationException {
        intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        IntrusionPolicyValidatorSnort3.validateRulesFilters(param.getFilterCriterias());
    }

    @Override
    @ReadLock(timeout = 30000)
    @Transactional(readOnly = true)
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Only a ValidationException is caught and wrapped, as in getRule.
        try {
            intrusionPolicyValidatorSnort3.verifyPolicyExists(policyUuid);
        } catch (ValidationException e) {
            throw new NGFWApplicationException(e);
        }
        return intrusionPolicyRepositorySnort3.getRuleGroupByUuid(policyUuid, ruleGroupUuid, (RepositoryParam) param);
    }

    @Override
    @WriteLock(timeout = 30000)
    @Transactional
    @Audited
    public IntrusionRuleGroup updateRuleGroup(@NotEmpty String policyUuid, IntrusionRuleGroup ruleGroup, @NotNull ServiceParam param) throws NGFWApplicationException {
        // This call runs first, so a missing policy fails with NGFWApplicationException before the
        // cast below. Because it is made on this, it does not go through Spring's transactional
        // proxy, so it runs inside this method's read-write transaction.
        IntrusionRuleGroup ruleGroupFromDb = getRuleGroupByUuid(policyUuid, ruleGroup.getUuid(), param);
        IntrusionPolicy policy = (IntrusionPolicy) configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, (RepositoryParam) param);
        List<MessageData> validationMsgs = intrusionPolicyValidatorSnort3.validateRuleGroupUpdate(policyUuid, ruleGroup, ruleGroupFromDb);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            throw new ValidationException(validationMsgs);
        }
        String ruleGroupId = ruleGroupFromDb.getUuid();
        SecurityLevel newSecurityLevel = ruleGroup.getOverrideSecurityLevel();
        // A null result means the policy has no override for this group; getOrDefault with null
        // behaves like get.
        SecurityLevel oldSecurityLevel = policy.getOverridenRuleGroups().getOrDefault(ruleGroupId, null);
        SecurityLevel defaultSecurityLevel = ruleGroupFromDb.getDefaultSecurityLevel();
        // Example with default X: no override, request X throws at the second check; override Y,
        // request Y throws at the first; override Y, request X passes and goes to the repository.
        if (newSecurityLevel.equals(oldSecurityLevel)) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        if (newSecurityLevel.equals(defaultSecurityLevel) && oldSecurityLevel == null) {
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        // The repository receives the loaded policy and the caller's rule group, not the stored
        // copy.
        return intrusionPolicyRepositorySnort3.updateRuleGroup(policy, ruleGroup, (RepositoryParam) param);
    }
}
