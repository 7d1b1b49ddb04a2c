/*
 * Generates the delta CLI lines that deploy an access policy, rendering each contained access rule
 * and the policy's default action as numbered access-list entries. On create, every deploying rule
 * plus the default-action entry is marked for adding. On edit, the deployed and deploying entry
 * sequences are diffed so that only deleted entries get remove commands and only inserted entries
 * get add commands; TRUST rules touched by a prefilter-flag change are forced into the affected
 * set. Removal runs before addition, both between the pre-delta block generator's pre and post
 * lines, and added line numbers start after that block's ACE count. Captive-portal lines are
 * generated last, whatever the action.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor.ConfigEntityDeployEntryHandler;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry.DiffAction;
import com.cisco.ngfw.onbox.cli.deltagen.common.PreTrimLCSDiffer;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase.AcRuleAction;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessPolicyCli extends GenericDeployingObjectCli<AccessPolicy> {
    private static Logger     LOGGER          = LoggerFactory.getLogger(AccessPolicyCli.class);
    
    /**
     * Passed unchanged to AccessPolicyPreDeltaBlockCliGen as its limit in editActionDeltaCli; only
     * that class interprets it.
     */
    private static final int PREDELTA_RULE_MAX_OBJECT_COUNT_PRODUCT = 100;
    
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Only CREATE and EDIT produce rule lines; any other action is just logged, yet the
        // captive-portal generator below still runs with that same action.
        if (deployingAction == ActionType.CREATE) {
            createActionDeltaCli(deltaCliRuntime);
        } else if (deployingAction == ActionType.EDIT) {
            editActionDeltaCli(deltaCliRuntime);
        } else {
            LOGGER.error("Un-expected deployingAction: {}", deployingAction);
        }
        
        CaptivePortalCliGenerator captivePortalCliGenerator = new CaptivePortalCliGenerator();
        captivePortalCliGenerator.generateCliLines(deltaCliRuntime, deployingObject, deployedObject,
                deployingAction);      
    }

    /**
     * Builds an add-everything entry list and generates no remove commands; numbering starts at 1
     * because no pre-delta block generator is passed.
     */
    protected void createActionDeltaCli(DeltaCliRuntime deltaCliRuntime) {
        // every contained AccessRule is added, followed by the default-action entry at the end of the list
        ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo acRuleUuidInfo = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
                .getSortedContainedObjectUuids(deployingObject.getUuid());
        
        // The extra slot holds the default-action entry appended after the loop.
        List<AccessRuleUuidEntry> uuidEntries = new ArrayList<>(acRuleUuidInfo.getDeployingContainedUuids().size() + 1);
        for (String uuid: acRuleUuidInfo.getDeployingContainedUuids()) {
            AccessRuleUuidEntry entry = new AccessRuleUuidEntry(uuid, true);
            entry.setToAddCli(true);
            
            uuidEntries.add(entry);
        }
        LOGGER.info("createActionDeltaCli() - size of all AccessRuleUuidEntries is {}", uuidEntries.size());
        
        // The policy's own UUID is the key of the default-action entry; generateAddRuleCommands
        // recognizes that entry by comparing it with deployingObject's UUID.
        AccessRuleUuidEntry entry = new AccessRuleUuidEntry(deployingObject.getUuid(), true);
        entry.setToAddCli(true);
        uuidEntries.add(entry);
        
        // Every entry here is marked to add, including the default-action entry, so the returned
        // count is the rule count plus one and the access-group line is always appended.
        int numRulesCliAdded = generateAddRuleCommands(deltaCliRuntime, uuidEntries.toArray(new AccessRuleUuidEntry[uuidEntries.size()]), null);
        // for create-action, the access-group line is added at the end if any rule CLI was generated
        if (numRulesCliAdded > 0) {
            deltaCliRuntime.getCliLines().add(AccessRuleAceGen.generateAccessGroupLine());
        }
    }
    
    protected int generateAddRuleCommands(DeltaCliRuntime deltaCliRuntime, AccessRuleUuidEntry[] allUuidEntriesInDeployingPolicy,
            AccessPolicyPreDeltaBlockCliGen preDeltaCliGen) {        
        // Stays -1 when nothing is marked, so the visiting loop is skipped and 0 is returned.
        int lastIndexToVisit = -1;
        for (int i = 0; i < allUuidEntriesInDeployingPolicy.length; i++) {
            if (allUuidEntriesInDeployingPolicy[i].isToAddCli()) {
                lastIndexToVisit = i;
            }
        }
        
        // Resolves rules against the deploying policy; one resolver is shared by every rule in
        // this pass.
        AccessRuleLinaDataResolver dataResolver = new AccessRuleLinaDataResolver(deltaCliRuntime, deployingObject, true);
        int numAcRulesVisited = 0;
        int numAcRulesCliAdded = 0;
        int startCliCount = deltaCliRuntime.getCliLines().size();
        // Line numbers are 1-based and begin just past the ACEs that the pre-delta block has
        // already placed.
        int nextLineNumber = 1 + (preDeltaCliGen == null ? 0 : preDeltaCliGen.getPreDeltaBlockAceCount());
        for (int i = 0; i <= lastIndexToVisit; i++) {
            numAcRulesVisited ++;
            AccessRuleUuidEntry entry = allUuidEntriesInDeployingPolicy[i];
            if (deployingObject.getUuid().equals(entry.getRuleUuid())) { // this is for default-action, which NOT an AccessRule
                AccessPolicyDefaultActionGen dfaGen = new AccessPolicyDefaultActionGen(deployingObject);
                if (entry.isToAddCli()) {
                    numAcRulesCliAdded ++;
                    
                    nextLineNumber = dfaGen.generateAddAceLines(nextLineNumber, deltaCliRuntime.getCliLines());
                } else {
                    nextLineNumber += dfaGen.getTotalNumAceLines();
                }
            } else {
                // The rule is resolved even when it is not being added, because its ACE count is
                // needed to keep the numbering aligned.
                AccessRule deployingAccessRule = deltaCliRuntime.getDeployingOrDeployedEntityByUuid(entry.getRuleUuid());
                AccessRuleLinaData ruleData = dataResolver.resolveForLinaCli(deployingAccessRule);
                AccessRuleAceGen aceGen = new AccessRuleAceGen(ruleData);
                if (entry.isToAddCli()) {
                    numAcRulesCliAdded ++;
                    
                    nextLineNumber = aceGen.generateAddAceLines(nextLineNumber, deltaCliRuntime.getCliLines());
                } else {
                    nextLineNumber += aceGen.getTotalNumAceLines();
                }
            }
        }
        
        int numCliLinesAdded = deltaCliRuntime.getCliLines().size() - startCliCount;
        LOGGER.info("generateAddRuleCommands - number of AccessRules visited is {}, number of AccessRules with CLI-added is {}, "
                + "total number of CliLines added is {}", numAcRulesVisited, numAcRulesCliAdded, numCliLinesAdded);
        
        return numAcRulesCliAdded;
    }
        
    /**
     * Needs deployedObject to be set, since both policies' prefilter flags, default actions and
     * contained rules are compared.
     */
    protected void editActionDeltaCli(DeltaCliRuntime deltaCliRuntime) {
        boolean prefilterDeploying = AccessRuleLinaDataResolver.prefilterEnabled(deployingObject);
        boolean prefilterDeployed = AccessRuleLinaDataResolver.prefilterEnabled(deployedObject);
        LOGGER.info("editActionDeltaCli - prefilterDeploying is {}, prefilterDeployed is {}", prefilterDeploying, prefilterDeployed);
        
        // need to keep track of all AccessRules affected by prefilter-flag change so we can force them to be treated as "affected"
        final Set<String> allAffectedRuleUuids = new HashSet<>(); 
        ConfigEntityDeployEntriesProcessor.ConfigEntityDeployEntryHandler entryHandler = null;
        // The handler is installed only when the prefilter flag differs; the processor calls it
        // while computing the sorted UUIDs, so the set is filled before it is read below.
        if (prefilterDeploying != prefilterDeployed) {
            entryHandler = new ConfigEntityDeployEntryHandler() {
                
                @Override
                public void handleConfigEntityDeployEntry(ConfigEntityDeployEntry entry) {
                    // Entries for other model classes reach the handler as well and are ignored.
                    if (!AccessRule.class.isAssignableFrom(entry.getModelClass())) {
                        return;
                    }
                    
                    AccessRule deployingRule = (AccessRule) entry.getDeployingEntity();
                    AccessRule deployedRule = (AccessRule) entry.getDeployedEntity();
                    
                    // if either the deploying or the deployed rule is TRUST, record it; either of them may be null
                    if ((deployingRule != null && deployingRule.getRuleAction() == AcRuleAction.TRUST)
                            || (deployedRule != null && deployedRule.getRuleAction() == AcRuleAction.TRUST)) {
                        allAffectedRuleUuids.add(entry.getUuid());
                    }
                }
            };
        }
        ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo acRuleUuidInfo = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
                .getSortedContainedObjectUuids(deployingObject.getUuid(), entryHandler);
        if (prefilterDeploying != prefilterDeployed) {
            LOGGER.info("editActionDeltaCli - Number of TRUST AccessRules affected by prefilter-flag change is {}", allAffectedRuleUuids.size());
        }
        
        AcRuleAction deployingDefaultRuleAction = AccessPolicyDefaultActionGen.resolveDefaultRuleAction(deployingObject);
        AcRuleAction deployedDefaultRuleAction = AccessPolicyDefaultActionGen.resolveDefaultRuleAction(deployedObject);
        // Compares resolved actions, not raw ones: a TRUST default action with prefilter turned on
        // resolves to PERMIT, so a prefilter change alone can mark the default action as affected.
        boolean defaultActionAffected = (deployingDefaultRuleAction != deployedDefaultRuleAction);
        LOGGER.info("editActionDeltaCli - defaultActionAffected is affected: {}", defaultActionAffected);
        
        // Merges the prefilter-driven TRUST rules with the rules the processor itself reports as
        // affected.
        allAffectedRuleUuids.addAll(acRuleUuidInfo.getAffectedContainedUuids());
        
        LOGGER.info("editActionDeltaCli - number of all affected AccessRules: {}", allAffectedRuleUuids.size());

        // entries for all contained AccessRules, followed by the default-action entry at the end of the list
        List<AccessRuleUuidEntry> deployingUuidEntries = new ArrayList<AccessRuleUuidEntry>(acRuleUuidInfo.getDeployingContainedUuids().size() + 1);
        for (String uuid: acRuleUuidInfo.getDeployingContainedUuids()) {
            // Each entry carries its affected flag; the differ below compares these entries, so
            // AccessRuleUuidEntry's equality decides which positions come out as DELETE and
            // INSERT.
            deployingUuidEntries.add(new AccessRuleUuidEntry(uuid, allAffectedRuleUuids.contains(uuid)));
        }
        deployingUuidEntries.add(new AccessRuleUuidEntry(deployingObject.getUuid(), defaultActionAffected));
        
        List<AccessRuleUuidEntry> deployedUuidEntries = new ArrayList<>(acRuleUuidInfo.getDeployedContainedUuids().size() + 1);
        for (String uuid: acRuleUuidInfo.getDeployedContainedUuids()) {
            deployedUuidEntries.add(new AccessRuleUuidEntry(uuid, allAffectedRuleUuids.contains(uuid)));
        }
        // Keyed by the deployed policy's UUID, with the same affected flag as the deploying
        // default-action entry.
        deployedUuidEntries.add(new AccessRuleUuidEntry(deployedObject.getUuid(), defaultActionAffected));
        
        AccessRuleUuidEntry[] deployingArray = deployingUuidEntries.toArray(new AccessRuleUuidEntry[deployingUuidEntries.size()]);
        AccessRuleUuidEntry[] deployedArray = deployedUuidEntries.toArray(new AccessRuleUuidEntry[deployedUuidEntries.size()]);
        
        // Deployed is the old side and deploying the new side: DELETE indexes refer to the
        // deployed array and INSERT indexes to the deploying array. Matched entries keep both
        // flags false and only advance numbering.
        PreTrimLCSDiffer<AccessRuleUuidEntry> differ = new PreTrimLCSDiffer<AccessRuleUuidEntry>(deployedArray, deployingArray);
        DiffEntry<AccessRuleUuidEntry>[] diffEntries = differ.generateDiff();
        for (DiffEntry<AccessRuleUuidEntry> diffEntry: diffEntries) {
            if (diffEntry.getAction() == DiffAction.DELETE) {
                deployedArray[diffEntry.getIndexInOldArray()].setToRemoveCli(true);
            } else if (diffEntry.getAction() == DiffAction.INSERT) {
              deployingArray[diffEntry.getIndexInNewArray()].setToAddCli(true);                    
            }
        }
        
        // Must be built after the diff has set the remove flags on deployedArray, which it
        // receives.
        AccessPolicyPreDeltaBlockCliGen preDeltaCliGen = new AccessPolicyPreDeltaBlockCliGen(deployedArray, deployedObject, PREDELTA_RULE_MAX_OBJECT_COUNT_PRODUCT,
                deltaCliRuntime);
        preDeltaCliGen.appendPreDeltaCliLines(deltaCliRuntime.getCliLines());
        
        // Removals are emitted before additions, between the pre-delta and post-delta lines.
        int numRulesCliRemoved = generateRemoveRuleCommands(deltaCliRuntime, deployedArray);
        generateAddRuleCommands(deltaCliRuntime, deployingArray, preDeltaCliGen);
        
        preDeltaCliGen.appendPostDeltaCliLines(deltaCliRuntime.getCliLines());
        
        // In edit mode the access-group line is re-added only when removals happened, unlike
        // create mode, which keys on additions.
        if (numRulesCliRemoved > 0) {
            // rules were removed, so the access-group line is added again at the end
            deltaCliRuntime.getCliLines().add(AccessRuleAceGen.generateAccessGroupLine());
        }
    }
    
    /**
     * Iterates from the end so that later entries are removed first. Remove lines carry no line
     * number. Resolves against the deployed policy and returns how many entries were marked for
     * removal.
     */
    protected int generateRemoveRuleCommands(DeltaCliRuntime deltaCliRuntime, AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy) {
        int numAcRulesCliRemoved = 0;
        int startCliCount = deltaCliRuntime.getCliLines().size();
        AccessRuleLinaDataResolver dataResolver = new AccessRuleLinaDataResolver(deltaCliRuntime, deployedObject, false);
        // "access-list" commands are deleted in reverse order
        for (int i=allUuidEntriesInDeployedPolicy.length - 1; i >= 0; i--) {
            AccessRuleUuidEntry entry = allUuidEntriesInDeployedPolicy[i];
            if (!entry.isToRemoveCli()) {
                continue;
            } else {
                numAcRulesCliRemoved ++;
            }
            
            if (deployedObject.getUuid().equals(entry.getRuleUuid())) { // this is for default-action, which NOT an AccessRule
                AccessPolicyDefaultActionGen dfaGen = new AccessPolicyDefaultActionGen(deployedObject);
                dfaGen.generateRemoveAceLines(deltaCliRuntime.getCliLines());
            } else {
                // Removed rules belong to the deployed policy, so only the deployed entity is
                // looked up.
                AccessRule deployedAccessRule = deltaCliRuntime.getDeployedEntityByUuid(entry.getRuleUuid());
                AccessRuleLinaData ruleData = dataResolver.resolveForLinaCli(deployedAccessRule);
                AccessRuleAceGen aceGen = new AccessRuleAceGen(ruleData);
                aceGen.generateRemoveAceLines(deltaCliRuntime.getCliLines());
            }
        }
        
        int numCliLinesAdded = deltaCliRuntime.getCliLines().size() - startCliCount;
        LOGGER.info("generateRemoveRuleCommands - number of AccessRules with CLI-removed is {}, total number of CliLines added is {}", numAcRulesCliRemoved, numCliLinesAdded);
        return numAcRulesCliRemoved;
    }

}
