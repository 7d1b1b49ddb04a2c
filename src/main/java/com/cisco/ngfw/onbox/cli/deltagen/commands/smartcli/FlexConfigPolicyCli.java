/*
 * Turns FlexConfigPolicy changes into per-FlexConfigObject delta CLI. It also decides before
 * generation whether a full CLI must be forced instead. inspectDeployingAndDeployedEntityPair
 * emits nothing itself. It only appends a FlexConfigPolicyPair to a list cached in DeltaCliRuntime
 * under FLEX_CONFIG_GROUP_PAIRS. postCliGenAction later reads that same list, merges the objects
 * of every recorded policy by UUID, and derives CREATE, EDIT and DEL pairs that
 * FlexConfigObjectCliGen renders. For CLI to come out, the pair visits must therefore happen
 * before postCliGenAction. shouldForceFullCli works only on deploy entries and returns true when
 * an object whose old lines must be negated has no negate-lines on its deployed copy.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.DeployEntriesInspector;
import com.cisco.ngfw.onbox.cli.deltagen.FullCliInspector;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed visitor for FlexConfigPolicy entities. State collected during a run lives in the
 * DeltaCliRuntime cache, not in fields of this bean.
 */
@Component
public class FlexConfigPolicyCli implements ConfigEntityCliVisitor, FullCliInspector {
    private static final Logger LOGGER = LoggerFactory.getLogger(FlexConfigPolicyCli.class);

    /**
     * Cache key shared by the writer, checkGroupEntityPair, and the reader, postCliGenAction. It
     * holds the list of FlexConfigPolicyPair objects gathered in one delta run.
     */
    public static final String FLEX_CONFIG_GROUP_PAIRS = "FlexConfigGroupPairs";

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Used by shouldForceFullCli to expand FlexConfigObject and FlexConfigPolicy into their
     * concrete leaf classes.
     */
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes() {
        // Only policies are routed here, so this class sees FlexConfigObjects only through the
        // policies that reference them.
        return new ArrayList<>(Arrays.asList(FlexConfigPolicy.class));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                                      ConfigEntity deployedEntity, ActionType deployingAction,
                                                      DeltaCliRuntime deltaCliRuntime) {
        // When deployingEntity is null, the deployed copy is used both for the type check and as
        // the first element of the pair. deployedEntity is passed on unchanged and may itself be
        // null.
        ConfigEntity deployingOrDeployedEntity = (deployingEntity != null) ? deployingEntity : deployedEntity;
        if (deployingOrDeployedEntity instanceof FlexConfigPolicy) {
            checkGroupEntityPair((FlexConfigPolicy) deployingOrDeployedEntity, (FlexConfigPolicy) deployedEntity,
                                 deployingAction, deltaCliRuntime);
        }
    }

    private void checkGroupEntityPair(FlexConfigPolicy deployingOrDeployedGroup,
                                      FlexConfigPolicy deployedGroup, ActionType deployingAction,
                                      DeltaCliRuntime deltaCliRuntime) {
        // The list is stored under FLEX_CONFIG_GROUP_PAIRS, with a fresh empty list supplied for
        // when none is cached yet. postCliGenAction reads back the same key.
        List<FlexConfigPolicyPair> groupPairs =
                (List<FlexConfigPolicyPair>) deltaCliRuntime.getOrPutCachedData(FLEX_CONFIG_GROUP_PAIRS, new ArrayList<>());
               // Only the pair and its action are remembered here. Objects shared by several
               // policies are then merged by UUID once, in postCliGenAction.
               groupPairs.add(new FlexConfigPolicyPair(deployingOrDeployedGroup, deployedGroup, deployingAction));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime) {
        List<FlexConfigPolicyPair> groupPairs =
                (List<FlexConfigPolicyPair>) deltaCliRuntime.getCachedData(FLEX_CONFIG_GROUP_PAIRS);
        // Nothing to do when no FlexConfigPolicy was visited in this run.
        if (groupPairs == null || groupPairs.isEmpty()) {
            return;
        }

        // get the set of FlexConfigObjects from the deploying and deployed FlexConfigPolicies
        Set<String> flexConfigBlockUuidsDeploying = new LinkedHashSet<>();
        // The LinkedHashSets keep UUIDs in policy-then-object visit order, and that order fixes
        // the order of CLI emission. The maps hold the resolved object per UUID. A UUID referenced
        // by two policies keeps the last resolved copy seen.
        Map<String, FlexConfigObject> uuidToDeployingBlockMap = new HashMap<>();
        Set<String> flexConfigBlockUuidsDeployed = new LinkedHashSet<>();
        Map<String, FlexConfigObject> uuidToDeployedBlockMap = new HashMap<>();
        for (FlexConfigPolicyPair groupPair : groupPairs) {
            FlexConfigPolicy deployingGroup = groupPair.getDeployingGroup();
            FlexConfigPolicy deployedGroup = groupPair.getDeployedGroup();
            ActionType deployingAction = groupPair.getDeployingAction();
            // deployingGroup != null
            if ((deployingGroup != null) && (deployingGroup.getFlexConfigObjects() != null) &&
                    (deployingAction != ActionType.DEL)) {
                // A policy with action DEL adds nothing to the deploying side. Its objects
                // therefore appear only in the deployed set and become DEL pairs below, unless
                // another visited policy still deploys them. Each reference is resolved to its
                // deploying copy (true) before its UUID is recorded.
                for(FlexConfigObject flexConfigObject : deployingGroup.getFlexConfigObjects()) {
                    flexConfigObject = deltaCliRuntime.resolveReferencedEntity(flexConfigObject, true);
                    flexConfigBlockUuidsDeploying.add(flexConfigObject.getUuid());
                    uuidToDeployingBlockMap.put(flexConfigObject.getUuid(), flexConfigObject);
                }
            }
            // deployedGroup != null
            if ((deployedGroup != null) && (deployedGroup.getFlexConfigObjects() != null)) {
                for(FlexConfigObject flexConfigObject : deployedGroup.getFlexConfigObjects()) {
                    // Deployed-side references are resolved against the deployed copy (false),
                    // whatever the policy's action.
                    flexConfigObject = deltaCliRuntime.resolveReferencedEntity(flexConfigObject, false);
                    flexConfigBlockUuidsDeployed.add(flexConfigObject.getUuid());
                    uuidToDeployedBlockMap.put(flexConfigObject.getUuid(), flexConfigObject);
                }
            }
        }

        // get affected FlexConfigObjects which might be in other FlexConfigPolicies
        Set<String> affectedFlexConfigBlockUuids = new HashSet<>();
        // Scans every deploy entry of leaf type FlexConfigObject, not only those of visited
        // policies. An affected flag is what makes an unchanged, still-DEPLOYED object get
        // re-emitted below.
        Iterator<ConfigEntityDeployEntry> it = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
                                                              .getEntriesByLeafType(FlexConfigObject.class);
        while (it.hasNext()) {
            ConfigEntityDeployEntry entry = it.next();
            if (entry.isAffected()) {
                affectedFlexConfigBlockUuids.add(entry.getUuid());
            }
        }

        // from flexConfigBlockUuidsDeploying/Deployed and affectedFlexConfigBlockUuids, construct deltas
        List<FlexConfigObjectDeployPair> deployPairs = new ArrayList<>();
        FlexConfigObjectDeployPair pair;
        // add or edit FlexConfigObject
        for (String uuid : flexConfigBlockUuidsDeploying) {
            // Each UUID on the deploying side is decided in turn. No deployed copy gives CREATE. A
            // DEPLOYING copy gives EDIT. A DEPLOYED copy gives EDIT only if its UUID is in the
            // affected set, and is otherwise skipped. Any other state is logged and skipped.
            // Example: object X is deployed, in state DEPLOYED and not affected, so it produces no
            // CLI.
            FlexConfigObject deployingBlock = uuidToDeployingBlockMap.get(uuid);
            FlexConfigObject deployedBlock =uuidToDeployedBlockMap.get(uuid);
            // no deployed copy, object-action = CREATE
            if (deployedBlock == null) {
                // For CREATE the pair carries a null deployed block.
                pair = new FlexConfigObjectDeployPair(deployingBlock, null, ActionType.CREATE);
                deployPairs.add(pair);
                continue;
            }

            // deployed copy exists, deploying=Deploying, object-action = EDIT
            if (deployingBlock.getObjectState() == ObjectState.DEPLOYING) {
                pair = new FlexConfigObjectDeployPair(deployingBlock, deployedBlock, ActionType.EDIT);
                deployPairs.add(pair);
                continue;
            }

            // deployed copy exists, deploying=Deployed
            if (deployingBlock.getObjectState() == ObjectState.DEPLOYED) {
                // edit only if affected; otherwise object-content and reference are not changed. Skip.
                if (affectedFlexConfigBlockUuids.contains(deployingBlock.getUuid())) {
                    pair = new FlexConfigObjectDeployPair(deployingBlock, deployedBlock, ActionType.EDIT);
                    deployPairs.add(pair);
                } else {
                    LOGGER.debug("Skip delta-CLI for FlexConfigEntity(" +
                            "{}): no membership, content or reference change is detected");
                }
                continue;
            }

            // Reached for any state other than DEPLOYING or DEPLOYED. No pair is added, so this
            // object produces no CLI.
            LOGGER.error("Un-expected object-state {} on deploying FlexConfigObject {}",
                         deployingBlock.getObjectState(), deployingBlock.getName());
        }

        // remove FlexConfigObject
        List<FlexConfigObjectDeployPair> deletePairs = new ArrayList<>();
        for (String uuid : flexConfigBlockUuidsDeployed) {
            FlexConfigObject deployedBlock =uuidToDeployedBlockMap.get(uuid);
            // A deployed UUID becomes DEL only if no visited policy still deploys it. An object
            // moved between two policies visited in the same run therefore gets no DEL. The
            // deployed block is passed as both copies of the pair.
            if (!uuidToDeployingBlockMap.containsKey(uuid)) {
                pair = new FlexConfigObjectDeployPair(deployedBlock, deployedBlock, ActionType.DEL);
                deletePairs.add(pair);
            }
        }

        // order the delete-pairs in reversed order
        for (int i=deletePairs.size()-1; i>=0; i--) {
            deployPairs.add(deletePairs.get(i));
        }

        // generate CLIs for all deploy-pairs
        for (FlexConfigObjectDeployPair pair2 : deployPairs) {
            // A new generator is built per pair and given the shared runtime, so CLI lines follow
            // the order of deployPairs.
            FlexConfigObjectCliGen cliGen = new FlexConfigObjectCliGen(pair2.getDeployingBlock(),
                                                                       pair2.getDeployedBlock(),
                                                                       pair2.getDeployingAction());
            cliGen.generateDeltaCliLines(deltaCliRuntime);
        }
    }

    /**
     * Record of one visited policy: the deploying copy (or the deployed copy when none is
     * deploying), the deployed copy and the entity's action.
     */
    public static class FlexConfigPolicyPair {

        private FlexConfigPolicy deployingGroup;
        private FlexConfigPolicy deployedGroup;
        private ActionType deployingAction;

        public FlexConfigPolicyPair(FlexConfigPolicy deployingGroup, FlexConfigPolicy deployedGroup,
                                    ActionType deployingAction) {
            this.deployingGroup = deployingGroup;
            this.deployedGroup = deployedGroup;
            this.deployingAction = deployingAction;
        }

        public FlexConfigPolicy getDeployingGroup() {
            return deployingGroup;
        }

        public FlexConfigPolicy getDeployedGroup() {
            return deployedGroup;
        }

        public ActionType getDeployingAction() {
            return deployingAction;
        }
    }

    /**
     * One FlexConfigObject change to render. For CREATE the deployed block is null. For DEL both
     * blocks are the same deployed object.
     */
    public static class FlexConfigObjectDeployPair {

        private FlexConfigObject deployingBlock;
        private FlexConfigObject deployedBlock;
        private ActionType deployingAction;

        public FlexConfigObjectDeployPair(FlexConfigObject deployingBlock, FlexConfigObject deployedBlock,
                                          ActionType deployingAction) {
            this.deployingBlock = deployingBlock;
            this.deployedBlock = deployedBlock;
            this.deployingAction = deployingAction;
        }

        public FlexConfigObject getDeployingBlock() {
            return deployingBlock;
        }

        public FlexConfigObject getDeployedBlock() {
            return deployedBlock;
        }

        public ActionType getDeployingAction() {
            return deployingAction;
        }
    }

    /**
     * Returns true, requesting a full CLI instead of a delta, when some FlexConfigObject needs its
     * old lines negated but its deployed copy has no negate-lines. Returns false when no
     * FlexConfigPolicy entry is present or every such object has negate-lines.
     */
    @Override
    public boolean shouldForceFullCli(DeployEntriesInspector.DeployEntriesInspectResult entriesInspectResult,
                                      RepositoryParam param) {
        // Expanding both base types to their leaf classes lets entries of any concrete subclass
        // match.
        @SuppressWarnings("unchecked")
        Set<Class<? extends IdEntity>> leafClasses = idEntityClassNameUtil.getAllLeafClasses(
                                                                       FlexConfigObject.class, FlexConfigPolicy.class);
        ConfigEntityDeployEntriesProcessor processor =
                new ConfigEntityDeployEntriesProcessor(entriesInspectResult.configEntityDeployEntries);
        Iterator<ConfigEntityDeployEntry> it = processor.getEntriesByLeafTypes(leafClasses);
        Map<String, ConfigEntityDeployEntry> uuidToFlexConfigObjectEntry = new HashMap<>();
        Map<String, ConfigEntityDeployEntry> uuidToFlexConfigPolicyEntry = new HashMap<>();
        while (it.hasNext()) {
            ConfigEntityDeployEntry deployEntry = it.next();
            Class<?> modelClass = deployEntry.getModelClass();
            //FlexConfigObject entry
            if (FlexConfigObject.class.isAssignableFrom(modelClass)) {
                uuidToFlexConfigObjectEntry.put(deployEntry.getUuid(),deployEntry);
            } else {
                uuidToFlexConfigPolicyEntry.put(deployEntry.getUuid(), deployEntry);
            }
        }

        // With no policy entry, neither condition below can apply, so no full CLI is forced.
        if (uuidToFlexConfigPolicyEntry.isEmpty()) {
            LOGGER.info("FlexConfigPolicy entity is not found in the list");
            return false;
        }

        // Get all the flex-config-objects from the FCP as map which are in deploying and deployed version
        Map<String, FlexConfigObject> deployingObjectMap = new HashMap<>();
        Map<String, FlexConfigObject> deployedObjectMap = new HashMap<>();
        for (ConfigEntityDeployEntry flexConfigPolicyEntry : uuidToFlexConfigPolicyEntry.values()) {
            // As in postCliGenAction, a policy with action DEL contributes its objects only to
            // deployedObjectMap.
            FlexConfigPolicy deployingPolicy =
                    (FlexConfigPolicy) flexConfigPolicyEntry.getDeployingOrDeployedEntity();
            if (flexConfigPolicyEntry.getAction() != ActionType.DEL &&
                deployingPolicy.getFlexConfigObjects() != null) {
                for (FlexConfigObject fcObject : deployingPolicy.getFlexConfigObjects()) {
                    // Each object the policy references is looked up by UUID among the deploy
                    // entries. The entry's deploying-or-deployed entity is stored, so the map
                    // holds resolved objects rather than the policy's references.
                    ConfigEntityDeployEntry entry = uuidToFlexConfigObjectEntry.get(fcObject.getUuid());
                    FlexConfigObject resolvedFcObject = ((FlexConfigObject) entry.getDeployingOrDeployedEntity());
                    deployingObjectMap.put(resolvedFcObject.getUuid(), resolvedFcObject);
                }
            }
            FlexConfigPolicy deployedPolicy = (FlexConfigPolicy) flexConfigPolicyEntry.getDeployedEntity();
            if(deployedPolicy != null && deployedPolicy.getFlexConfigObjects() != null){
                for(FlexConfigObject fcObject: deployedPolicy.getFlexConfigObjects()){
                    ConfigEntityDeployEntry entry = uuidToFlexConfigObjectEntry.get(fcObject.getUuid());
                    // The deployed side uses the entry's deployed copy.
                    FlexConfigObject resolvedFcObject = (FlexConfigObject) entry.getDeployedEntity();
                    deployedObjectMap.put(resolvedFcObject.getUuid(), resolvedFcObject);
                }
            }
        }

        /**
         * Condition-1 :
         * If the flex-config-Object is affected, then the negate-lines in its deployed-copy are expected to be
         * non-empty. Otherwise a full-CLI is generated.
         */

        for (String uuid : deployingObjectMap.keySet()) {
            // Only objects present on both sides are checked, the candidates for EDIT. A newly
            // added object has no deployed copy to negate.
            if (deployedObjectMap.containsKey(uuid)) {
                ConfigEntityDeployEntry entry = uuidToFlexConfigObjectEntry.get(uuid);
                // A missing deploy entry aborts the check with IllegalStateException instead of
                // returning a result.
                if (entry == null) {
                    String msg = "Faild to find deployment-entry for FlexConfigObject " +
                                 deployingObjectMap.get(uuid).getName();
                    LOGGER.error(msg);
                    throw new IllegalStateException(msg);
                }
                if (entry.isAffected()) {
                    FlexConfigObject deployedObject = deployedObjectMap.get(uuid);
                    // Null and empty negate-lines are treated alike. A single such affected object
                    // is enough to return true.
                    if (deployedObject.getNegateLines() == null || deployedObject.getNegateLines().isEmpty()) {
                        LOGGER.info("Previously deployed FlexConfigObject {} is marked as affected, but has " +
                                    "empty negate-lines on deployed copy - force full CLI", deployedObject.getName());
                        return true;
                    }
                }
            }
        }

        /**
         * Condition-2 :
         * Check the FCO's that are being removed from the FCP and if the negate-lines of the such FCO's are not
         * empty then continue normally, else generate full CLI.
         */
        for (String uuid : deployedObjectMap.keySet()) {
            // Objects present only on the deployed side are the ones postCliGenAction turns into
            // DEL pairs. Unlike Condition-1, this check applies whether or not their entry is
            // affected.
            if (!deployingObjectMap.containsKey(uuid)) {
                FlexConfigObject deployedObject = deployedObjectMap.get(uuid);
                if (deployedObject.getNegateLines() == null || deployedObject.getNegateLines().isEmpty()) {
                    LOGGER.info("FlexConfigObject {} is being removed from flex-config-policy, but has empty " +
                                "negate-lines on deployed copy - force full CLI", deployedObject.getName());
                    return true;
                }
            }
        }
        // Both conditions passed, so the delta CLI path is kept.
        return false;
    }
}
