/*
 * Serves custom intrusion rule groups through the generic entity-delegate contract, calling the
 * rule-group repository directly. Every operation first checks that Snort 3 is enabled and
 * otherwise fails with "VAL.CustomRuleGroupSnort2". The read operations also validate the
 * request's filter criteria. The clazz and entityServiceCall arguments are never used. Delete
 * removes the group's rules first and then disables the group in each policy that enables it; the
 * group itself is removed last. Update always keeps the stored list of contained rules, so group
 * membership cannot be changed through it.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.validators.IntrusionRuleGroupValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroupConfig;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The class-based scoped proxy means injection points receive a generated subclass of this type
 * rather than the bean instance itself.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class IntrusionRuleGroupServiceDelegate implements EntityServiceDelegate<IntrusionRuleGroup>, IntrusionRuleGroupService {
    /**
     * The rule-group repository serves the group reads and writes. The policy and rule
     * repositories are only used for the delete cascade. The Snort repository answers the Snort 3
     * gate.
     */
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    private final SnortRepository snortRepository;

    @Autowired
    public IntrusionRuleGroupServiceDelegate(IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                             IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
                                             IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
                                             SnortRepository snortRepository) {
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.snortRepository = snortRepository;
    }

    public EntityList<IntrusionRuleGroup> getAll(@NotNull Class<IntrusionRuleGroup> clazz,
                                                 Collection<String> sortByFiled,
                                                 Long numDataSourcesToSkip,
                                                 Long maxDataSourcesToReturn,
                                                 @NotNull ServiceParam serviceParam,
                                                 NgfwCallable<EntityList<IntrusionRuleGroup>> entityServiceCall)
            throws NGFWApplicationException {
        // The Snort 3 gate comes first, so nothing is validated or read while Snort 3 is off.
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        // The filter criteria are validated before the paged query; passing clazz or
        // entityServiceCall has no effect here.
        IntrusionRuleGroupValidator.validateGetRuleGroupFilters(serviceParam.getFilterCriterias());
        return intrusionRuleGroupRepository.getAll(sortByFiled, numDataSourcesToSkip, maxDataSourcesToReturn, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup getObjectByUuid(
            @NotNull Class<IntrusionRuleGroup> clazz,
            @NotEmpty String uuid, @NotNull ServiceParam serviceParam,
            NgfwCallable<IntrusionRuleGroup> entityServiceCall)
            throws NGFWApplicationException {
        // Same Snort 3 gate and filter check as getAll, applied before a single lookup by uuid.
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        IntrusionRuleGroupValidator.validateGetRuleGroupFilters(serviceParam.getFilterCriterias());
        return intrusionRuleGroupRepository.getObjectByUuid(uuid, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup getObjectByName(Class<IntrusionRuleGroup> clazz, String name, ServiceParam serviceParam, NgfwCallable<IntrusionRuleGroup> entityServiceCall)
            throws NGFWApplicationException {
        // Same Snort 3 gate and filter check as getAll, applied before a single lookup by name.
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        IntrusionRuleGroupValidator.validateGetRuleGroupFilters(serviceParam.getFilterCriterias());
        return intrusionRuleGroupRepository.getObjectByName(name, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup create(@NotNull Class<IntrusionRuleGroup> clazz, IntrusionRuleGroup object, ServiceParam serviceParam, NgfwCallable<IntrusionRuleGroup> entityServiceCall)
            throws NGFWApplicationException {
        // Create runs only the Snort 3 gate and passes the incoming object to the repository as it
        // is.
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        return intrusionRuleGroupRepository.create(object, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup delete(@NotNull Class<IntrusionRuleGroup> clazz, String uuid, ServiceParam serviceParam, NgfwCallable<IntrusionRuleGroup> entityServiceCall)
            throws NGFWApplicationException {
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        // The uuids are copied into a HashSet, so duplicates are dropped before the rules are
        // deleted; an empty or null list skips the rule deletion.
        List<String> intrusionRuleUuidList = intrusionRuleGroupRepository.getUniqueRulesForGroup(uuid);
        if(CollectionUtils.isNotEmpty(intrusionRuleUuidList)) {
            intrusionRuleRepositorySnort3.deleteRulesByUuids(new HashSet<>(intrusionRuleUuidList), (RepositoryParam) serviceParam);
        }
        // Each policy that enables this group gets a single config setting the group to DISABLED,
        // written with RepositoryParam.internal() rather than the caller's parameters.
        List<String> intrusionPolicyUuidList = intrusionRuleGroupRepository.getPolicyUuidsWithGroupEnabled(uuid);
        if(CollectionUtils.isNotEmpty(intrusionPolicyUuidList)) {
            for(String policyUuid : intrusionPolicyUuidList) {
                intrusionPolicyRepositorySnort3.updateRuleGroups(policyUuid,
                    ImmutableList.of(new IntrusionRuleGroupConfig(uuid, SecurityLevel.DISABLED)), RepositoryParam.internal());
            }
        }

        // The group is deleted only after its rules and policy references have been cleared, in
        // that order.
        return intrusionRuleGroupRepository.delete(uuid, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup update(@NotNull Class<IntrusionRuleGroup> clazz, @NotNull IntrusionRuleGroup object, @NotNull ServiceParam serviceParam, NgfwCallable<IntrusionRuleGroup> entityServiceCall)
            throws NGFWApplicationException {
        if(!snortRepository.isSnort3Enabled()){
            throw new NGFWApplicationException(new ApplicationException("VAL.CustomRuleGroupSnort2"));
        }

        // The stored group is read only for its contained rules, which overwrite those on the
        // incoming object; all other incoming fields are passed to the repository unchanged.
        IntrusionRuleGroup intrusionRuleGroup = intrusionRuleGroupRepository.getObjectByUuid(object.getUuid(), (RepositoryParam) serviceParam);
        object.setContainedRules(intrusionRuleGroup.getContainedRules());
        return intrusionRuleGroupRepository.update(object, (RepositoryParam) serviceParam);
    }
}
