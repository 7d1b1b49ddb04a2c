/*
 * Turns map changes on an intrusion policy's overridden signatures and overridden rule groups,
 * taken from a JaVers diff, into MapUpdate lists of readable old/new value pairs. findMapUpdate
 * first checks the entity class and that Snort 3 is enabled. It then keeps only the relevant
 * MapChanges and, for each one whose policy still exists, builds either a rule update or a rule
 * group update. Rule names and default states are fetched in batches, while rule groups are
 * fetched one entry at a time. Added entries pair the default with the override, removed entries
 * pair the override with the default, and each list is sorted before it is returned.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value.MapUpdateFinder;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value.ValueChangesExtractor;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.PropertyChange;
import org.javers.core.diff.changetype.map.EntryAdded;
import org.javers.core.diff.changetype.map.EntryChange;
import org.javers.core.diff.changetype.map.EntryRemoved;
import org.javers.core.diff.changetype.map.EntryValueChange;
import org.javers.core.diff.changetype.map.MapChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyMapUpdateFinder implements MapUpdateFinder {

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyMapUpdateFinder.class);

    /**
     * Caps how many rule uuids go into one getRulesByUuids request; Iterators.partition throws
     * IllegalArgumentException unless this is positive.
     */
    @Value("${updateRules.maxBatchSize}")
    private int maxBatchSize;

    @Autowired
    public IntrusionPolicyMapUpdateFinder(IntrusionPolicyRepositorySnort3 ipsRepo, SnortRepository snortRepository){
        this.intrusionPolicyRepositorySnort3 = ipsRepo;
        this.snortRepository = snortRepository;
    }//ctor

    private IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private SnortRepository snortRepository;

    /**
     * Returns an empty list unless entityClass is IntrusionPolicy or a supertype of it and Snort 3
     * is enabled; otherwise at most one MapUpdate per filtered MapChange.
     */
    public Collection<MapUpdate> findMapUpdate(Class<? extends IdEntity> entityClass, Diff diff) {
        if( ! entityClass.isAssignableFrom(IntrusionPolicy.class)){
            return Collections.emptyList();
        }
        if( ! snortRepository.isSnort3Enabled()){
            return Collections.emptyList();
        }
        List<MapChange> valueChanges = findRelevantMapChanges(entityClass, diff);
        return transformToRuleUpdatesMap(valueChanges);
    }

    private List<MapChange> findRelevantMapChanges(Class<? extends IdEntity> entityClass, Diff diff){
        // Only MapChange instances come back, so other change kinds in the diff are never
        // considered.
        List<MapChange> valueChanges = diff.getChangesByType(MapChange.class);
        return Lists.newArrayList(valueChanges.stream()
                .filter(getIsRelatedToIdEntityPredicate(entityClass)) // filter out values we don't need
                .collect(Collectors.toList()));
    }

    private Predicate<PropertyChange> getIsRelatedToIdEntityPredicate(Class<? extends IdEntity> entityClass){
        // Checks run in order: property name first, then owning entity, then the ignore list; the
        // first failing check rejects the change.
        Predicate<PropertyChange> relevantChangePredicate = (input -> {
            if (!"overridenSignatures".equals(input.getPropertyName()) && !"overridenRuleGroups".equals(input.getPropertyName())) {
                return false;
            }
            // must be a value change under a related entity (i.e intrusion policy)
            if ( ! EntityDiffUtil.isRelatedToIdEntity(input, entityClass)) {
                return false;
            }
            // must not be an ignored value
            return !ValueChangesExtractor.VALUE_IGNORED_PROPERTIES.contains(input.getPropertyName());
        });
        return relevantChangePredicate;
    }


    private Collection<MapUpdate> transformToRuleUpdatesMap(List<MapChange> filteredChanges){
        Collection<MapUpdate> intrusionPolicyUpdates = new ArrayList<>();
        for (MapChange change: filteredChanges) {
            // The affected local id is used as the policy uuid; a null result skips the whole
            // change with an info log, so no MapUpdate is produced for that policy.
            IntrusionPolicy changedPolicy = intrusionPolicyRepositorySnort3.getObjectByUuid(change.getAffectedLocalId().toString(), RepositoryParam.internal());
            if (changedPolicy == null) {
                String msg = String.format("Policy with Uuid [%s] is deleted or can not be found, skip the pending changes for the rule/rule group update under this policy. ",
                        change.getAffectedLocalId().toString());
                logger.info(msg);
                continue;
            }
            // The filter only admits these two property names, so every change that reaches this
            // point with a found policy adds exactly one MapUpdate.
            if (change.getPropertyName().equals("overridenSignatures")) {
                intrusionPolicyUpdates.add(getRuleUpdateFromMapChange(change));
            } else if (change.getPropertyName().equals("overridenRuleGroups")) {
                intrusionPolicyUpdates.add(getRuleGroupUpdateFromMapChange(change));
            }
        }
        return intrusionPolicyUpdates;
    }

    private MapUpdate getRuleUpdateFromMapChange(MapChange change) {
        List<ValueUpdate> intrusionPolicyUpdates = new ArrayList<>();
        String policyUuid = change.getAffectedLocalId().toString();
        // Keys of every entry change, whether added, removed or value-changed, are rule uuids, and
        // all of them are looked up together.
        List<String> updateUuidList = change
                .getEntryChanges()
                .stream()
                .map(entryChange -> entryChange.getKey().toString())
                .collect(Collectors.toList());
        RepositoryParam<?> param = RepositoryParam.internal();
        // The same param object, with this custom flag set, is reused for every batch request
        // below.
        param.putCustomParam("compressed",true);
        Map<String, Pair<String, IntrusionRuleState>> uuidToNameAndState = new HashMap<>();
        // fetch the rules in batches of at most maxBatchSize uuids per request
        Iterators.partition(updateUuidList.iterator(), maxBatchSize).forEachRemaining(
                uuidSlice -> {
                    intrusionPolicyRepositorySnort3.getRulesByUuids(policyUuid, uuidSlice, param).forEach(
                            rule -> {
                                // If the same uuid is returned twice, the later name and state
                                // replace the earlier ones.
                                Pair previous = uuidToNameAndState.put(rule.getUuid(), Pair.of(rule.getName(), rule.getDefaultState()));
                            }
                    );
                });

        for (EntryValueChange valueChange : change.getEntryValueChanges()) {
            // Entries whose rule was not returned by the repository are skipped without any update
            // or log.
            if (!uuidToNameAndState.containsKey(valueChange.getKey().toString())) {
                continue;
            }
            String ruleName = uuidToNameAndState.get(valueChange.getKey().toString()).getFirst();
            // For a changed override, the old and new sides are the map's left and right values,
            // labelled with the rule name instead of the uuid.
            ValueUpdate updateObject = new ValueUpdate(ruleName, valueChange.getLeftValue().toString(), valueChange.getRightValue().toString());
            intrusionPolicyUpdates.add(updateObject);
        }
        for (EntryAdded valueChange : change.getEntryAddedChanges()) {
            if (!uuidToNameAndState.containsKey(valueChange.getKey().toString())) {
                continue;
            }
            Pair<String, IntrusionRuleState> pair = uuidToNameAndState.get(valueChange.getKey().toString());
            // For a newly added override there is no old override, so the rule's default state
            // stands in as the old value.
            ValueUpdate updateObject = new ValueUpdate(pair.getFirst(), pair.getSecond().toString(), valueChange.getValue().toString());
            intrusionPolicyUpdates.add(updateObject);
        }
        for (EntryRemoved valueChange : change.getEntryRemovedChanges()) {
            if (!uuidToNameAndState.containsKey(valueChange.getKey().toString())) {
                continue;
            }
            Pair<String, IntrusionRuleState> pair = uuidToNameAndState.get(valueChange.getKey().toString());
            // For a removed override, the rule falls back to its default state, which becomes the
            // new value.
            ValueUpdate updateObject = new ValueUpdate(pair.getFirst(), valueChange.getValue().toString(), pair.getSecond().toString());
            intrusionPolicyUpdates.add(updateObject);
        }
        /***
         * below is to sort gid:sid which is like 1:223:10
         * we compare the second part as a number; if it is equal we compare the third
         */
        Collections.sort(intrusionPolicyUpdates, (t1, t2) -> {
            String[] m1 = t1.getFieldName().split(":");
            String[] m2 = t2.getFieldName().split(":");
            if (m1[1].equals(m2[1])) {
                return Integer.parseInt(m1[2]) - Integer.parseInt(m2[2]);
            } else {
                return Integer.parseInt(m1[1]) - Integer.parseInt(m2[1]);
            }
        });

        // Rule results are labelled "overrideRules" with type "IntrusionRule", even though the
        // source property was "overridenSignatures".
        return new MapUpdate("overrideRules", intrusionPolicyUpdates, "IntrusionRule");
    }

    /**
     * Unlike rules, groups are looked up by a separate repository call for each entry, and the
     * group's default security level plays the role that default state plays for rules.
     */
    private MapUpdate getRuleGroupUpdateFromMapChange(MapChange change) {
        List<ValueUpdate> intrusionPolicyUpdates = new ArrayList<>();
        String policyUuid = change.getAffectedLocalId().toString();

        for (EntryValueChange valueChange : change.getEntryValueChanges()) {
            // A null result means the group was not found, and that entry contributes no update.
            Map<String, SecurityLevel> returnedValue = getDefaultSecurityLevel(policyUuid, valueChange);
            if(returnedValue == null) {
                continue;
            }
            // getDefaultSecurityLevel returns a map with exactly one entry, so its key is the
            // group's display name.
            String name = returnedValue.entrySet().iterator().next().getKey();
            intrusionPolicyUpdates.add(new ValueUpdate(name, valueChange.getLeftValue().toString(), valueChange.getRightValue().toString()));
        }

        for(EntryAdded valueChange : change.getEntryAddedChanges()) {
            Map<String, SecurityLevel> returnedValue = getDefaultSecurityLevel(policyUuid, valueChange);
            if(returnedValue == null) {
                continue;
            }
            Map.Entry<String, SecurityLevel> returnedEntry = returnedValue.entrySet().iterator().next();
            SecurityLevel  securityLevel = returnedEntry.getValue();
            String name = returnedEntry.getKey();
            // An added group override is reported as a change from the group's default security
            // level to the new value.
            intrusionPolicyUpdates.add(new ValueUpdate(name, securityLevel.toString(), valueChange.getValue().toString()));
        }

        for (EntryRemoved valueChange : change.getEntryRemovedChanges()) {
            Map<String, SecurityLevel> returnedValue = getDefaultSecurityLevel(policyUuid, valueChange);
            if(returnedValue == null) {
                continue;
            }
            Map.Entry<String, SecurityLevel> returnedEntry = returnedValue.entrySet().iterator().next();
            SecurityLevel securityLevel = returnedEntry.getValue();
            String name = returnedEntry.getKey();
            // A removed group override is reported as a change from the old value back to the
            // default security level.
            intrusionPolicyUpdates.add(new ValueUpdate(name, valueChange.getValue().toString(), securityLevel.toString()));
        }

        Collections.sort(intrusionPolicyUpdates, (t1, t2) -> {
            String m1 = t1.getFieldName();
            String m2 = t2.getFieldName();

            // Plain String ordering, so for example "Group10" sorts before "Group2".
            return m1.compareTo(m2);
        });
        return new MapUpdate("overridenRuleGroups", intrusionPolicyUpdates, "IntrusionRuleGroup");
    }

    /**
     * Wraps the group's display name and default security level in a one-entry map, or returns
     * null when the repository finds no group for this policy and key.
     */
    private Map<String, SecurityLevel> getDefaultSecurityLevel(String policyUuid, EntryChange valueChange) {
        Map<String, SecurityLevel> returnValue = new HashMap<>();
        String groupUuid = valueChange.getKey().toString();
        IntrusionRuleGroup ruleGroup = intrusionPolicyRepositorySnort3.getRuleGroupByUuid(policyUuid, groupUuid, RepositoryParam.internal());
        if(ruleGroup != null) {
            // fall back to the group uuid when the group has no name
            String name = ruleGroup.getName() != null ? ruleGroup.getName() : ruleGroup.getUuid();
            returnValue.put(name, ruleGroup.getDefaultSecurityLevel());
            return returnValue;
        } else {
            return null;
        }
    }
}
