/*
 * Refreshes the contained-rule sets of intrusion rule groups from the repository, saves them, and
 * can log an audit event that names the rules added or removed. updateContainedRules treats each
 * group's in-memory containedRules as the old set and the stored group's set as the new one. It
 * writes the new set back and passes both sets to getValueUpdateForContainedRules. That method
 * takes the set differences, resolves rule UUIDs to rule names through the configuration
 * repository, and returns one ValueUpdate per name. generateAuditForContainedRuleUpdate then sorts
 * these into adds and deletes for a single AuditEntityUpdateEvent.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleGroupUtils.class);

    /**
     * All three collaborators are injected through the constructor; configurationEntityRepository
     * is used only to turn rule UUIDs into names.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final AuditService auditService;

    @Autowired
    public IntrusionRuleGroupUtils(ConfigurationEntityRepository configurationEntityRepository,
                                   IntrusionRuleGroupRepository intrusionRuleGroupRepository,
                                   AuditService auditService) {
        this.configurationEntityRepository = configurationEntityRepository;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.auditService = auditService;
    }

    /**
     * This will return the List of updated values related to containedRules
     *
     * @param oldContainedRulesUuids old set of containedRulesUuids
     * @param newContainedRulesUuids new set of containedRuleUuids
     *
     * @return List of updated values related to containedRules
     */
    public List<ValueUpdate> getValueUpdateForContainedRules(Set<String> oldContainedRulesUuids,
                                                             Set<String> newContainedRulesUuids) {
        Set<String> ruleDeleted = new HashSet<>();
        Set<String> ruleAdded = new HashSet<>();
        // Differences are taken on copies, so the caller's sets are left unchanged: old {a,b} and
        // new {b,c} give deleted {a} and added {c}.
        if (CollectionUtils.isNotEmpty(oldContainedRulesUuids) && CollectionUtils.isNotEmpty(newContainedRulesUuids)) {
            ruleDeleted.addAll(oldContainedRulesUuids);
            ruleAdded.addAll(newContainedRulesUuids);
            ruleDeleted.removeAll(newContainedRulesUuids);
            ruleAdded.removeAll(oldContainedRulesUuids);
        } else if (CollectionUtils.isNotEmpty(oldContainedRulesUuids) && CollectionUtils.isEmpty(newContainedRulesUuids)) {
            ruleDeleted.addAll(oldContainedRulesUuids);
            // A null set is treated as empty by CollectionUtils.isNotEmpty, so only the delete
            // branch runs below.
            ruleAdded = null;
        } else if (CollectionUtils.isEmpty(oldContainedRulesUuids) && CollectionUtils.isNotEmpty(newContainedRulesUuids)) {
            ruleAdded.addAll(newContainedRulesUuids);
            ruleDeleted = null;
        } else if (CollectionUtils.isEmpty(oldContainedRulesUuids) && CollectionUtils.isEmpty(newContainedRulesUuids)) {
            // When neither set has members, null is returned rather than an empty list.
            return null;
        }

        List<ValueUpdate> containedRulesUpdateValues = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(ruleAdded)) {
            // Names are collected into a HashSet, so two UUIDs that resolve to the same name
            // produce one entry, and entries come out in hash order rather than input order.
            Set<String> ruleNameAdded = new HashSet<>();
            ruleNameAdded.addAll(getRuleNameForContainedRulesAuditEvent(ruleAdded, true));
            // Additions carry a null old value and the name as the new value, and deletions below
            // do the reverse; generateAuditForContainedRuleUpdate uses this to tell adds from
            // deletes.
            ruleNameAdded.stream()
                    .forEach(s -> containedRulesUpdateValues.add(new ValueUpdate("containedRules", null, s)));;
        }
        if (CollectionUtils.isNotEmpty(ruleDeleted)) {
            Set<String> ruleNameDeleted = new HashSet<>();
            ruleNameDeleted.addAll(getRuleNameForContainedRulesAuditEvent(ruleDeleted, false));
            ruleNameDeleted.stream()
                    .forEach(s -> containedRulesUpdateValues.add(new ValueUpdate("containedRules", s, null)));;
        }

        return containedRulesUpdateValues;
    }

    /**
     * Looks up names for the UUIDs in both DEPLOYED and COMMITTED state and merges the two maps
     * into the map the repository returned. For a UUID present in both, the map copied in with
     * putAll supplies the name.
     */
    private Collection<String> getRuleNameForContainedRulesAuditEvent(Set<String> uuidSet, boolean rulesAdded) {
        Map<String, String> deployedRules = configurationEntityRepository.getObjsNamesByUuidsAndState(IntrusionRule.class,
                new ArrayList<>(uuidSet), ObjectState.DEPLOYED, new ServiceParam());
        Map<String, String> committedRules = configurationEntityRepository.getObjsNamesByUuidsAndState(IntrusionRule.class,
                new ArrayList<>(uuidSet), ObjectState.COMMITTED, new ServiceParam());
        // For added rules, committed names override deployed ones. With deployed {u1:A} and
        // committed {u1:B, u2:C}, the result is B and C.
        if (rulesAdded) {
            if (MapUtils.isNotEmpty(committedRules)) {
                deployedRules.putAll(committedRules);
            }
            return deployedRules.values();
        } else {
            // For removed rules, deployed names override committed ones. With the same maps as
            // above, the result is A and C.
            if (MapUtils.isNotEmpty(deployedRules)) {
                committedRules.putAll(deployedRules);
            }
            return committedRules.values();
        }
    }

    /**
     * This operation will update the containedRules of ruleGroupList
     *
     * @param ruleGroupList : List of rule groups
     * @param param        : Repository Param
     */
    public void updateContainedRules(Collection<IntrusionRuleGroup> ruleGroupList, RepositoryParam<?> param) {
        // Delegates with auditing switched on.
        updateContainedRules(ruleGroupList, true, param);
    }

    /**
     * This operation will update the containedRules of ruleGroupList
     *
     * @param ruleGroupList : List of rule groups
     * @param audit         : if true, will generate the audit
     * @param param        : Repository Param
     */
    public void updateContainedRules(Collection<IntrusionRuleGroup> ruleGroupList, boolean audit, RepositoryParam<?> param) {
        for (IntrusionRuleGroup ruleGroup : ruleGroupList) {
            // The in-memory set is copied before it is overwritten, and this copy is the old side
            // of the audit diff; a null or empty set becomes an empty set.
            Set<String> oldContainedRules = new HashSet<>();
            if (CollectionUtils.isNotEmpty(ruleGroup.getContainedRules())) {
                oldContainedRules.addAll(ruleGroup.getContainedRules());
            }
            // The stored copy of the group supplies the new contained rules; if getObjectByUuid
            // returned null, the call would throw before this group is saved.
            Set<String> newContainedRules = intrusionRuleGroupRepository.getObjectByUuid(ruleGroup.getUuid(), param).getContainedRules();

            ruleGroup.setContainedRules(newContainedRules);
            // The group is saved, with all its other in-memory fields, before the audit is
            // attempted, so an audit failure does not undo the update.
            intrusionRuleGroupRepository.update(ruleGroup, param);
            if (audit) {
                try {
                    generateAuditForContainedRuleUpdate(getValueUpdateForContainedRules(oldContainedRules, newContainedRules),
                            ruleGroup, param);
                } catch (Exception e) {
                    // Any exception from building or logging the audit is only logged, so the
                    // remaining groups are still processed.
                    LOGGER.error("Failed to Generate audit event for updated contained rule.", e);
                }
            }
        }
    }

    /**
     * Builds one audit event for the group, taking the user name and IP address from the
     * repository param, with a single entity change that lists containedRules additions and
     * deletions.
     */
    private void generateAuditForContainedRuleUpdate(List<ValueUpdate> containedRulesValueUpdates, IntrusionRuleGroup updatedRuleGroup,
                                                     RepositoryParam<?> repositoryParam) {

        List<ValueAdd> valueAddList = new ArrayList<>();
        List<ValueDelete> valueDeleteList = new ArrayList<>();
        containedRulesValueUpdates.forEach(
                valueUpdate -> {
                    // An entry with both values set, or both null, fits neither list and is
                    // dropped.
                    if (valueUpdate.getNewValue() == null && valueUpdate.getOldValue() != null) {
                        valueDeleteList.add(new ValueDelete(valueUpdate.getFieldName(), valueUpdate.getOldValue()));
                    } else if (valueUpdate.getOldValue() == null && valueUpdate.getNewValue() != null) {
                        valueAddList.add(new ValueAdd(valueUpdate.getFieldName(), valueUpdate.getNewValue()));
                    }
                });
        // Only the add and delete lists are filled; the other change arguments are passed as null.
        EntityUpdate entityUpdate = new EntityUpdate(updatedRuleGroup.getUuid(), updatedRuleGroup.getKind(), updatedRuleGroup.getName(),
                null, null, null, valueAddList, valueDeleteList, null);
        AuditEntityUpdateEvent event = new AuditEntityUpdateEvent(repositoryParam.getIpAddress(), repositoryParam.getUserName(),
                updatedRuleGroup.getKind(), updatedRuleGroup.getUuid(), updatedRuleGroup.getName());
        event.setEntityChanges(ImmutableList.of(new AuditEntityChange(entityUpdate)));
        auditService.log(event);
    }
}
