/*
 * Exposes intrusion policies and their rules to callers by forwarding each request to the policy
 * repository, with one validation step, and only on rule updates. Every method casts its
 * ServiceParam to RepositoryParam, so callers must pass an object that really is a RepositoryParam
 * or a ClassCastException is thrown. Rule lookups first resolve the policy by UUID and then query
 * rules inside that policy. A rule update goes through policy lookup, then validation, then the
 * repository write, and stops at the first failure.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyService {

    private static Logger logger = LoggerFactory.getLogger( IntrusionPolicyService.class );

    /**
     * Backing store for policies, their rules and rule metadata; every method here delegates to
     * it.
     */
    @Autowired
    IntrusionPolicyRepository intrusionPolicyRepository;

    /**
     * Checks a requested rule change against the stored policy before updateRules writes anything.
     */
    @Autowired
    IntrusionPolicyValidator intrusionPolicyValidator;

    /**
     * The repository result is cast unchecked to the caller's chosen subtype T, so a mismatch
     * surfaces as a ClassCastException where the value is used, not here.
     */
    public <T extends IntrusionPolicy> T getObjectByUuid(@NotEmpty String uuid, @NotNull ServiceParam param) {
        T result = (T)intrusionPolicyRepository.getObjectByUuid(uuid,(RepositoryParam) param);
        return result;
    }

    public <T extends IntrusionPolicy> T getObjectByName(@NotEmpty String name, @NotNull ServiceParam param) {
        T result = (T)intrusionPolicyRepository.getObjectByName(name,(RepositoryParam) param);
        return result;
    }

    public IntrusionPolicy create(@NotNull IntrusionPolicy newObject, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        IntrusionPolicy newPolicy = intrusionPolicyRepository.create(newObject, (RepositoryParam) param);
        return newPolicy;
    }

    public IntrusionPolicy update(@NotNull IntrusionPolicy updObject, @NotNull ServiceParam param) {
        IntrusionPolicy newPolicy = intrusionPolicyRepository.update(updObject, (RepositoryParam) param);
        return newPolicy;
    }

    public EntityList<IntrusionPolicy> getAll(@NotNull ServiceParam param) {
        final EntityList<IntrusionPolicy> entityList = intrusionPolicyRepository.getAll((RepositoryParam) param);
        return entityList;
    }

    public <T extends IntrusionPolicy> EntityList<T> getAll(@NotNull Collection<String> sortBy, @NotNull Long skip,
            @NotNull Long limit, @NotNull ServiceParam param) {
        final EntityList<IntrusionPolicy> entityList = intrusionPolicyRepository.getAll((RepositoryParam) param);
        return (EntityList<T>)entityList;
    }

    /**
     * Returns null when the policy UUID is unknown, after logging an error. Otherwise it returns
     * whatever the repository gives for that rule UUID inside the policy, cast to the caller's
     * rule subtype.
     */
    public <T extends IntrusionRule> T getRule(@NotEmpty String policyUuid, @NotEmpty String ruleUuid, @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid, (RepositoryParam) param);
        T rule = null; 
        if (null != policy) {
            rule = (T)intrusionPolicyRepository.getRuleByUuid(policy, ruleUuid, (RepositoryParam) param);
        } else {
            logger.error("Unable to find the policy " + policyUuid);
        }
        return rule;
    }

    /**
     * Resolves the policy by UUID, then returns the repository's full rule list for it, cast to
     * the caller's rule subtype.
     */
    public <T extends IntrusionRule> EntityList<T> getAllRules(@NotEmpty String policyUuid,  @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid, (RepositoryParam) param);
        return (EntityList<T>) intrusionPolicyRepository.getAllRules(policy, (RepositoryParam) param);
    }

    /**
     * The paged variant passes sortBy, skip and limit to the repository only once the policy is
     * found. An unknown policy UUID is logged and yields null instead of a list.
     */
    public <T extends IntrusionRule> EntityList<T> getAllRules(@NotEmpty String policyUuid, @NotNull Collection<String> sortBy,
            @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param) {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(policyUuid,(RepositoryParam) param);
        EntityList<T> entityList = null; 
        if (null != policy) {
            entityList = (EntityList<T>) intrusionPolicyRepository.getAllRules(policy, sortBy, skip, limit, (RepositoryParam) param);
        } else {
            logger.error("Unable to find the policy " + policyUuid);
        }
        return entityList;
    }
    
    @Audited
    public IntrusionPolicyRuleUpdate updateRules(@NotNull IntrusionPolicyRuleUpdate ruleUpdate, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        IntrusionPolicy policy = intrusionPolicyRepository.getObjectByUuid(ruleUpdate.getUuid(), (RepositoryParam) param);
        // The update object's own UUID names the target policy. An unknown UUID becomes a
        // ValidationException whose arguments are the simple class name and that UUID.
        if (null == policy) {
            logger.error("Unable to find the policy " + ruleUpdate.getUuid());
            throw new ValidationException("VAL.entityNotFoundWithUuid",
                    new String[] { IntrusionPolicy.class.getSimpleName(), ruleUpdate.getUuid() });
        }
        List<MessageData> validationMsgs = intrusionPolicyValidator.validatePolicyUpdate( policy, ruleUpdate );
        // A null or an empty message list both mean the update passed. Any message rejects the
        // whole update before the repository is touched, for example one bad entry among three
        // rule configs.
        if (null != validationMsgs && 0 != validationMsgs.size()) {
            throw new NGFWApplicationException(new ApplicationException( validationMsgs ));
        }
        // Only the rule configs are written, and they are applied to the policy loaded above
        // rather than to the incoming object.
        policy = intrusionPolicyRepository.updateRules( policy, ruleUpdate.getRuleConfigs(), (RepositoryParam) param );
        return null;
    }

    /**
     * This function returns rule meta data for a given policy
     */
    public Map<String, IntrusionRuleMetaData> getRuleMetaDataByUuid( @NotNull IntrusionPolicy policy, @NotNull ServiceParam param ) {
        return intrusionPolicyRepository.getRuleMetaDataByUuid(policy, (RepositoryParam) param);
    };

}
