package com.cisco.ngfw.onbox.cli.deltagen.commands.nat;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.PreTrimLCSDiffer;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManualNatRuleContainerCli extends GenericDeployingObjectCli<ManualNatRuleContainer> {
    public static final String BEFORE_AUTO_NAT_DELTA_LINES_COUNT = "beforeAutoNatDeltaLinesCount";

    /**
     * Both placement and line numbering for every rule generator depend on this flag.
     */
    public boolean isAfterAuto() {
        // A deleted container has no deploying object; fall back to the deployed one
        return (deployingObject != null) ? deployingObject.getAfterAuto() : deployedObject.getAfterAuto();
    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Get the list of all CLI lines
        List<CliLine> runtimeCliLines = deltaCliRuntime.getCliLines();
        // Save the number of CLI lines so that we can find out how many lines we have
        // added for this object later.
        int sizeBefore = runtimeCliLines.size();

        String containerUuid = (deployingObject != null) ? deployingObject.getUuid() : deployedObject.getUuid();
        // Get the list of uuids for the deploying and deployed NAT rules inside this container.
        // These include both added and deleted NAT rules.
        ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo uuidInfo = deltaCliRuntime
                .getContainerContainedUuidInfo(containerUuid);

        // Uuid lists
        List<String> deployingRuleUuids =
                (deployingAction == ActionType.DEL) ? new ArrayList<>(0) : uuidInfo.getDeployingContainedUuids();
        List<String> deployedRuleUuids =
                (deployingAction == ActionType.CREATE) ? new ArrayList<>(0) : uuidInfo.getDeployedContainedUuids();

        // Set of all deploying and deployed rule uuids
        Set<String> allUuids = new HashSet<>();
        allUuids.addAll(deployingRuleUuids);
        allUuids.addAll(deployedRuleUuids);

        // All affected top-level uuids (i.e., NAT rules directly within this container)
        Set<String> affectedUuids = new HashSet<>();
        // All affected nodeIds
        Set<Long> affectedNodeIds = new HashSet<>();

        // Collect information about the deployed and deploying NAT rules
        // for later generating a diff for the NAT rules
        // Get all through the "nat-rule" leaf type
        Set<Class<? extends IdEntity>> leafClasses =
                deltaCliRuntime.getDeltaCliGenerator().getIdEntityClassNameUtil().getAllLeafClasses(ManualNatRule.class);
        Iterator<ConfigEntityDeployEntry> it = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
                .getEntriesByLeafTypes(leafClasses);

        Map<String, Long> deployingUuidToNodeIdMap = new HashMap<>(deployingRuleUuids.size());
        Map<Long, String> deployingNodeIdToUuidMap = new HashMap<>(deployingRuleUuids.size());
        Map<String, Long> deployedUuidToNodeIdMap = new HashMap<>(deployedRuleUuids.size());
        Map<Long, String> deployedNodeIdToUuidMap = new HashMap<>(deployedRuleUuids.size());
        while (it.hasNext()) {
            ConfigEntityDeployEntry entry = it.next();
            // Only entries with no deploying entity and flagged as affected feed affectedNodeIds.
            // The set is checked only for SAME diff entries below.
            if (entry.getDeployingEntity() == null) {
                // The NAT rule has been deleted
                // Collect the nodeIds of deleted nodes, to see if we had done a SAME diff before.
                if (entry.isAffected()) {
                    affectedUuids.add(entry.getUuid());
                    affectedNodeIds.add(entry.getDeployedEntity().getNodeId());
                }
            }

            // The diff compares node ids, not uuids. Two maps per side let a diff index resolve to
            // a node id and then back to the rule uuid.
            if (deployingRuleUuids.contains(entry.getUuid())) {
                ManualNatRule deployingOrDeployedRule = (ManualNatRule)entry.getDeployingOrDeployedEntity();
                deployingUuidToNodeIdMap.put(deployingOrDeployedRule.getUuid(), deployingOrDeployedRule.getNodeId());
                deployingNodeIdToUuidMap.put(deployingOrDeployedRule.getNodeId(), deployingOrDeployedRule.getUuid());
            }

            if (deployedRuleUuids.contains(entry.getUuid())) {
                ManualNatRule deployedRule = (ManualNatRule)entry.getDeployedEntity();
                deployedUuidToNodeIdMap.put(deployedRule.getUuid(), deployedRule.getNodeId());
                deployedNodeIdToUuidMap.put(deployedRule.getNodeId(), deployedRule.getUuid());
            }
        }

        List<Long> deployedNodeIds = new ArrayList<>(deployedRuleUuids.size());
        for (String deployedUuid : deployedRuleUuids) {
            // This keeps the container's order of deployed uuids. A uuid with no matching entry
            // adds null here.
            Long nodeId = deployedUuidToNodeIdMap.get(deployedUuid);
            deployedNodeIds.add(nodeId);
        }

        List<Long> deployingNodeIds = new ArrayList<>(deployingRuleUuids.size());
        for (String deployingUuid : deployingRuleUuids) {
            Long nodeId = deployingUuidToNodeIdMap.get(deployingUuid);
            deployingNodeIds.add(nodeId);
        }

        Long[] oldIdArray = deployedNodeIds.toArray(new Long[deployedNodeIds.size()]);
        Long[] newIdArray = deployingNodeIds.toArray(new Long[deployingNodeIds.size()]);
        // The old array is the deployed order and the new array is the deploying order. DiffEntry
        // indexes point into these arrays.
        PreTrimLCSDiffer<Long> differ = new PreTrimLCSDiffer<Long>(oldIdArray, newIdArray);
        DiffEntry<Long>[] diffEntries = differ.generateDiff();

        List<Integer> oldIndexToDelete = new ArrayList<>();
        List<Integer> newIndexToInsert = new ArrayList<>();
        for (DiffEntry<Long> diffEntry : diffEntries) {
            DiffEntry.DiffAction diffAction =  diffEntry.getAction();
            if (diffAction == DiffEntry.DiffAction.DELETE) {
                oldIndexToDelete.add(diffEntry.getIndexInOldArray());
            } else if (diffAction == DiffEntry.DiffAction.INSERT)  {
                newIndexToInsert.add(diffEntry.getIndexInNewArray());
            } else if (diffAction == DiffEntry.DiffAction.SAME) {
                // A top-level entry can be marked as "same" even its leaf property is changed.
                // Check the affectedNodeIds to see if it really is a NAT rule to be deleted.
                Long ruleNodeId = oldIdArray[diffEntry.getIndexInOldArray()];
                // A rule can keep its node id while its leaf properties change, so LCS reports
                // SAME. An affected deleted node id marks it for a delete followed by a reinsert
                // at its new position.
                if (affectedNodeIds.contains(ruleNodeId)) {
                    // Treat this as a changed rule, ie., delete from the deployed list and add to the deploying list
                    oldIndexToDelete.add(diffEntry.getIndexInOldArray());
                    newIndexToInsert.add(diffEntry.getIndexInNewArray());
                }
            }
        }

        // Indexes gathered from SAME entries can arrive out of order, and both loops below rely on
        // ascending order.
        Collections.sort(oldIndexToDelete);
        Collections.sort(newIndexToInsert);

        // First update all the removed/updated NAT rules, going from the tail to the head of the deleting list
        ManualNatRuleCliGenerator cliGen;
        // Rules are numbered from 1 within this container's CLI lines.
        for (int i = oldIndexToDelete.size() - 1; i >= 0; i--) {
            int oldIndex = oldIndexToDelete.get(i);
            Long natRuleNodeId = oldIdArray[oldIndex];
            // Deletes run from the highest old index down, so removing a rule never renumbers the
            // rules still waiting to be deleted. For example, deleting old indexes 1 and 3 removes
            // line 4 first and then line 2.
            int oldLineNum = oldIndex + 1;
            String ruleUuid = deployedNodeIdToUuidMap.get(natRuleNodeId);
            ManualNatRule oldNatRule = (ManualNatRule) deltaCliRuntime.getDeployedEntityByUuid(ruleUuid);
            cliGen = new ManualNatRuleCliGenerator(oldNatRule, oldLineNum,
                    isAfterAuto(), deltaCliRuntime, false);
            cliGen.generateDeleteRuleCommand(runtimeCliLines);
        }

        // Insert the newly added/changed NAT rules in the right places
        for (int newIndex : newIndexToInsert) {
            Long natRuleNodeId = newIdArray[newIndex];
            // The new rule's line number is newIndex + 1
            String ruleUuid = deployingNodeIdToUuidMap.get(natRuleNodeId);
            ManualNatRule natRule = (ManualNatRule) deltaCliRuntime.getDeployingOrDeployedEntityByUuid(ruleUuid);
            cliGen = new ManualNatRuleCliGenerator(natRule, newIndex + 1, isAfterAuto(), deltaCliRuntime, true);
            cliGen.generateInsertRuleCommand(runtimeCliLines);
        }

        // Only before-auto containers record how many lines they added, under
        // BEFORE_AUTO_NAT_DELTA_LINES_COUNT in the runtime cache.
        if (!isAfterAuto()) {
            int numLinesAdded = runtimeCliLines.size() - sizeBefore;
            deltaCliRuntime.putCachedData(BEFORE_AUTO_NAT_DELTA_LINES_COUNT, new Integer(numLinesAdded));
        }
    }
}
