package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.models.IntrusionRuleMetaData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntrusionPolicyTablesUtil {

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyTablesUtil.class);

    public static Map<Long, IntrusionRuleMetaData> processIntrusionRuleMap(
            Map<Long, List<String>> ruleToReaderFlowbitMap, Map<String, List<Long>> flowbitToModifierRuleMap,
            Map<Long, IntrusionRuleMetaData> ruleMap, Map<Long, String> ruleIdToUuidMap) {

        // Shared across all rules and recursion levels: each flowbit is handled once per call,
        // which also stops cycles between rules that read and set each other's flowbits.
        Set<String> processedFlowbits = new HashSet<String>();

        Iterator<Entry<Long, IntrusionRuleMetaData>> ruleIterator = ruleMap.entrySet().iterator();
        while (ruleIterator.hasNext()) {
            Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();

            // Check if rule is disabled then no need to add flowbit dependent rules
            if (mapPair.getValue().getState().equals(IntrusionRuleState.DISABLED)) {
                continue;
            }

            // Check for rules depending on flowbit
            enableFlowbitDependentRules(ruleMap, mapPair.getKey(), ruleToReaderFlowbitMap, flowbitToModifierRuleMap,
                    ruleIdToUuidMap, processedFlowbits);
        }

        // Remove all disabled rules
        ruleIterator = ruleMap.entrySet().iterator();

        // Removal happens in a second pass because the first pass can still switch DISABLED rules
        // to ALERT; removing them earlier would lose those dependency-enabled rules.
        while (ruleIterator.hasNext()) {
            Entry<Long, IntrusionRuleMetaData> mapPair = ruleIterator.next();

            // Check if rule is disabled then remove from rulemap
            if (mapPair.getValue().getState().equals(IntrusionRuleState.DISABLED)) {
                ruleIterator.remove();
            }
        }
        logger.info("Total number of rules added to PDL: " + ruleMap.size());

        return ruleMap;
    }

    private static void enableFlowbitDependentRules(Map<Long, IntrusionRuleMetaData> ruleMap, Long ruleId,
            Map<Long, List<String>> ruleToReaderFlowbitMap, Map<String, List<Long>> flowbitToModifierRuleMap,
            Map<Long, String> ruleIdToUuidMap, Set<String> processedFlowbits) {

        // Get list of flowbit for this ruleId
        List<String> fbReadList = ruleToReaderFlowbitMap.get(ruleId);

        if (fbReadList == null || fbReadList.isEmpty()) {
            return;
        }

        for (String flowBitReadByRule : fbReadList) {

            // Check if flowbit has been processed
            if (processedFlowbits.contains(flowBitReadByRule)) {
                continue;
            }
            processedFlowbits.add(flowBitReadByRule);

            // Get the list of rule ids that modify this flowbit
            List<Long> modifyingRuleIdsList = flowbitToModifierRuleMap.get(flowBitReadByRule);

            if (modifyingRuleIdsList == null || modifyingRuleIdsList.isEmpty()) {
                logger.warn("FlowBit with reader but no modifier. flowbit: " + flowBitReadByRule);
                continue;
            }

            // Check whether any modifier of this flowbit is already enabled on its own
            Boolean noEnabledModifier = true;
            for (Long modifyingRuleId : modifyingRuleIdsList) {
                // Every modifier id must be present in ruleMap, since a missing one gives null
                // here and fails on getState.
                IntrusionRuleMetaData ruleMetaData = ruleMap.get(modifyingRuleId);
                List<String> flowBitsRead = ruleToReaderFlowbitMap.get(modifyingRuleId);

                // A modifier counts only if it is not itself a reader of the same flowbit
                if (!ruleMetaData.getState().equals(IntrusionRuleState.DISABLED)
                        && !ruleMetaData.getEnabledDueToDependency()
                        && (flowBitsRead == null || !flowBitsRead.contains(flowBitReadByRule))) {
                    noEnabledModifier = false;
                    break;
                }
            }

            // If there are no enabled modifiers then set the state of
            // modifiers to flowbit accordingly.
            List<String> modifyingRuleUuidList = new ArrayList<String>();
            // Only currently disabled modifiers are switched on, as ALERT and flagged
            // enabledDueToDependency. The exporter writes that flag as noalert, so these rules set
            // flowbits without raising alerts.
            if (noEnabledModifier) {
                for (Long modifyingRuleId : modifyingRuleIdsList) {
                    IntrusionRuleMetaData ruleMetaData = ruleMap.get(modifyingRuleId);
                    if (!ruleMetaData.getState().equals(IntrusionRuleState.DISABLED)) {
                        continue;
                    }
                    ruleMap.get(modifyingRuleId).setEnabledDueToDependency(Boolean.TRUE);
                    ruleMap.get(modifyingRuleId).setState(IntrusionRuleState.ALERT);
                    modifyingRuleUuidList.add(ruleIdToUuidMap.get(modifyingRuleId));

                    // Recurse through modifying rules and enabled all
                    // possible flowbits
                    enableFlowbitDependentRules(ruleMap, modifyingRuleId, ruleToReaderFlowbitMap,
                            flowbitToModifierRuleMap, ruleIdToUuidMap, processedFlowbits);
                }
            }

        }
    }

}
