/*
 * Spring service that hands each read, create, update and rule-relation request straight to
 * SRUIntrusionPolicyRepository with the caller's ServiceParam, adding no logic of its own.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.SRUIntrusionPolicyRepository;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;

import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service over the SRU intrusion policies and their rule relations, as the rule update reads and
 * writes them.
 */
@Component
public class SRUIntrusionPolicyService {

    /**
     * Injected by Spring into a package-private field; every method below depends on it.
     */
    @Autowired
    SRUIntrusionPolicyRepository sruIntrusionPolicyRepository;

    public SRUIntrusionPolicy getObjectByUuid(String uuid, @NotNull ServiceParam param) {
        return sruIntrusionPolicyRepository.getObjectByUuid(uuid, param);
    }

    /**
     * The policy is passed on as given, and the method returns whatever instance the repository
     * gives back.
     */
    public SRUIntrusionPolicy create(Class<SRUIntrusionPolicy> entityClass, @NotNull SRUIntrusionPolicy policy,
                                     @NotNull ServiceParam param) {
        return sruIntrusionPolicyRepository.create(policy, param);
    }

    public SRUIntrusionPolicy update(@NotNull SRUIntrusionPolicy policy, @NotNull ServiceParam param) {
        return sruIntrusionPolicyRepository.update(policy, param);
    }

    /**
     * Relates the policy to the rules of the map (rule uuid to state).
     */
    public void addRules(@NotNull SRUIntrusionPolicy policy, @NotNull Map<String, IntrusionRuleState> uuidToRuleState,
                         @NotNull ServiceParam param) {
        // The whole uuid-to-state map goes to the repository in one call rather than one call per
        // rule.
        sruIntrusionPolicyRepository.createRuleRelations(policy, uuidToRuleState, param);
    }
}
