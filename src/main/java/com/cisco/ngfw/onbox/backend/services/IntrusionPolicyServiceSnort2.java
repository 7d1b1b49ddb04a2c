/*
 * Snort 2 implementation of IntrusionPolicyService. Reads of policies, rules and rule metadata go
 * to IntrusionPolicyRepository under a 30-second read lock in read-only transactions, and writes
 * take a 30-second write lock. Rule changes are accepted only through updateRules, which loads the
 * policy, runs the validator and then applies all rule configs in one repository call. Single-rule
 * updates and every rule-group operation throw instead. When the policy UUID is unknown, getRule
 * and the paged getAllRules log and return null, while updateRules throws a validation error.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntrusionPolicyServiceSnort2 implements IntrusionPolicyService {
    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyServiceSnort2.class);

    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;

    /**
     * Bound to the bean named intrusionPolicyValidator rather than picked by type alone.
     */
    @Autowired
    @Qualifier("intrusionPolicyValidator")
    IntrusionPolicyValidator intrusionPolicyValidator;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Returns whatever the repository yields for an unknown UUID, with no check here.
     */
    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param) {
        return intrusionPolicyRepository.getObjectByUuid(uuid, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public IntrusionPolicy getObjectByName(@NotEmpty String name, @NotNull ServiceParam param) {
        return intrusionPolicyRepository.getObjectByName(name, (RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam param) throws NGFWApplicationException {
        return intrusionPolicyRepository.getAll((RepositoryParam) param);
    }

    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionPolicy> getAll(@NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param) throws NGFWApplicationException {
        return intrusionPolicyRepository.getAll(sortBy, skip, limit, (RepositoryParam) param);
    }

    /**
     * A missing policy gives null rather than an exception, so callers must null-check. With a
     * found policy, the result of an unknown rule UUID is left to getRuleByUuid.
     */
    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public IntrusionRule getRule(@NotEmpty String policyUuid, @NotEmpty String ruleUuid, @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid, (RepositoryParam) param);
        if (policy != null) {
            return intrusionPolicyRepository.getRuleByUuid(policy, ruleUuid, (RepositoryParam) param);
        } else {
            logger.error("Unable to find the policy " + policyUuid);
            return null;
        }
    }

    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid, (RepositoryParam) param);
        return intrusionPolicyRepository.getAllRules(policy, (RepositoryParam) param);
    }

    /**
     * sortBy, skip and limit are forwarded as given, for example skip 20 and limit 10, so paging
     * is left entirely to the repository. An unknown policy returns null after logging.
     */
    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionRule> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid, (RepositoryParam) param);
        if (null != policy) {
            return intrusionPolicyRepository.getAllRules(policy, sortBy, skip, limit, (RepositoryParam) param);
        } else {
            logger.error("Unable to find the policy " + policyUuid);
            return null;
        }
    }

    /**
     * Always rejected for Snort 2 with VAL.IntrusionPolicySnort2UpdateRuleNotAllowed, before any
     * argument is read.
     */
    @WriteLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional
    public IntrusionRule updateRule(String policyUuid, IntrusionRule intrusionRule, @NotNull ServiceParam param) {
        throw new ValidationException("VAL.IntrusionPolicySnort2UpdateRuleNotAllowed");
    }

    @Override
    @WriteLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional
    @Audited
    public IntrusionPolicy updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull ServiceParam param) throws NGFWApplicationException {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(ruleUpdate.getUuid(), (RepositoryParam) param);
        if (null == policy) {
            logger.error("Unable to find the policy " + ruleUpdate.getUuid());
            throw new ValidationException("VAL.entityNotFoundWithUuid", IntrusionPolicy.class.getSimpleName(), ruleUpdate.getUuid());
        }

        List<MessageData> validationMsgs = intrusionPolicyValidator.validateRuleConfigsForPolicyUpdate(policy, ruleUpdate, param);
        if (CollectionUtils.isNotEmpty(validationMsgs)) {
            // The validator's messages are wrapped in a ValidationException inside an
            // NGFWApplicationException, which matches the declared throws clause.
            throw new NGFWApplicationException(new ValidationException(validationMsgs));
        }

        // The repository's return value replaces the policy read above, so the caller receives the
        // post-update object.
        policy = intrusionPolicyRepository.updateRules(policy, ruleUpdate.getRuleConfigs(), (RepositoryParam) param);

        return policy;
    }

    /**
     * Takes an already-loaded policy rather than a UUID, so no lookup or null check happens here.
     */
    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param) {
        return intrusionPolicyRepository.getRuleMetaDataByUuid(policy, (RepositoryParam) param);
    }

    /**
     * Every rule-group method in this class, paged or not and read or write, throws
     * UnsupportedOperationException. Callers that may reach this implementation must be ready for
     * it.
     */
    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, Collection<String> sortBy, long skip, long limit, @NotNull ServiceParam param) {
        throw new UnsupportedOperationException();
    }

    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public EntityList<IntrusionRuleGroup> getAllRuleGroups(@NotEmpty String policyUuid, @NotNull ServiceParam param) {
        throw new UnsupportedOperationException();
    }

    @Override
    @ReadLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional(readOnly = true)
    public IntrusionRuleGroup getRuleGroupByUuid(@NotEmpty String policyUuid, @NotEmpty String ruleGroupUuid, @NotNull ServiceParam param) {
        throw new UnsupportedOperationException();
    }

    @WriteLock(timeout = 30 * 1000L)
    @Transactional
    public IntrusionRuleGroup updateRuleGroup(@NotEmpty String policyUuid, IntrusionRuleGroup intrusionRuleGroup, @NotNull ServiceParam repositoryParam) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the policy's overrides by UUID, then re-reads the policy, so the caller gets its
     * state after deletion rather than the object it passed in. Both steps share one transaction
     * and lock. The delete call takes no RepositoryParam.
     */
    @Override
    @WriteLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional
    public IntrusionPolicy clearPolicyOverrides(@NotNull IntrusionPolicy policy, @NotNull ServiceParam param) {
        intrusionPolicyRepository.deleteAllOverridesofAPolicy(policy.getUuid());
        return intrusionPolicyRepository.getObjectByUuid(policy.getUuid(), (RepositoryParam) param);
    }

    /**
     * Takes no ServiceParam and delegates to a single repository call under the write lock and a
     * transaction.
     */
    @Override
    @WriteLock(timeout = 30 * 1000L) // 30 seconds
    @Transactional
    public void clearIntrusionObjectsOnDisable() {
        intrusionPolicyRepository.clearRulesFlowBitAndSRUPolicies();
    }
}
