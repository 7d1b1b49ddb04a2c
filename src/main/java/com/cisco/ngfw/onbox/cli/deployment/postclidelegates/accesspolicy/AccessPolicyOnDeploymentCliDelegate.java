/*
 * Builds the CLI command containers for the access policy at deploy time, returned in order as a
 * pre-delta container followed by an access-group container. The pre-delta container is filled
 * only when both a deployed and a deploying copy of the policy exist. Its entries come from an LCS
 * diff between the deployed rule order and the deploying-or-deployed rule order, each list ending
 * with an entry for the policy itself. The access-group line is added to the full and delta lists
 * only when the repository already holds matching access-rule commands for that mode.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates.accesspolicy;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.cli.deltagen.common.DiffEntry;
import com.cisco.ngfw.onbox.cli.deltagen.common.PreTrimLCSDiffer;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessPolicyCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessRuleCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.accesspolicy.AccessRuleUuidEntry;
import com.cisco.ngfw.onbox.cli.deployment.repositories.BaseCliCommandRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.javers.common.collections.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Represents CLI generator component for AccessPolicy entity.
 *
 */
@Component
public class AccessPolicyOnDeploymentCliDelegate extends OnDeploymentCliDelegate {

    /**
     * Container id for the pre-delta commands, taken from this class's simple name.
     */
    public static final String PRE_DELTA_COMMANDS_UUID = AccessPolicyOnDeploymentCliDelegate.class.getSimpleName();
    public static final int NUMBER_OF_PREDELTA_ACE_COMMANDS = 1;
    /**
     * Used both as the owner passed to the access-group line generator and as that container's id.
     */
    private static final String ACCESS_GROUP_OWNER_UUID = "ACCESS_GROUP_OWNER_UUID";
    private static final String RULE_ACTION_FIELD = "ruleAction";
    /**
     * Handed unchanged to the pre-delta block generator.
     */
    private static final int PREDELTA_RULE_MAX_OBJECT_COUNT_PRODUCT = 100;

    private final ContainerEntityRepository containerEntityRepository;
    private final DeploymentCliCommandRepository cliCommandRepository;

    @Autowired
    public AccessPolicyOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository,
                                               ContainerEntityRepository containerEntityRepository,
                                               DeploymentCliCommandRepository cliCommandRepository) {
        // The configuration repository is kept by the superclass, and this class reads it there in
        // the pre-delta and affected-rule lookups.
        super(configurationEntityRepository);
        this.containerEntityRepository = containerEntityRepository;
        this.cliCommandRepository = cliCommandRepository;
    }

    /**
     * The pre-delta container comes first in the returned list, ahead of the access-group
     * container.
     */
    public List<CliCommandContainer> generateCliCommands() {
        CliCommandContainer preDeltaCommands = getPreDeltaCommands();
        CliCommandContainer accessGroupCommand = getAccessGroupCommand();
        return Lists.asList(preDeltaCommands, accessGroupCommand);
    }

    /**
     * The same access-group command object can be placed in both lists, and each list stays empty
     * when its check finds no rule commands.
     */
    private CliCommandContainer getAccessGroupCommand() {
        CliCommand accessGroupCommand = AccessRuleCliGenerator.generateAccessGroupLine(ACCESS_GROUP_OWNER_UUID);
        List<CliCommand> fullCommands = new ArrayList<>();
        List<CliCommand> deltaCommands = new ArrayList<>();
        if (hasFullAddAccessRuleCommands()) {
            fullCommands.add(accessGroupCommand);
        }
        if (hasDeltaAddAccessRuleCommands()) {
            deltaCommands.add(accessGroupCommand);
        }
        return CliCommandContainer.newUpdateCliCommandContainer(ACCESS_GROUP_OWNER_UUID, fullCommands, deltaCommands);
    }

    private boolean hasFullAddAccessRuleCommands() {
        // Only the emptiness of the result is used, so this query acts as an existence check for
        // full-mode ADD_ACCESS_RULE commands.
        List<CliCommand> addAccessRuleCommands = cliCommandRepository.getDeployingFullCliCommands(
                CommandType.ADD_ACCESS_RULE, 0, 1, BaseCliCommandRepository.Order.ASC);
        return !addAccessRuleCommands.isEmpty();
    }

    private boolean hasDeltaAddAccessRuleCommands() {
        // Delta mode counts removals too: the line is needed if any ADD_ACCESS_RULE or
        // REMOVE_ACCESS_RULE delta command exists, and REMOVE is queried only when ADD finds none.
        List<CliCommand> addAccessRuleCommands = cliCommandRepository.getDeployingDeltaCliCommands(
                CommandType.ADD_ACCESS_RULE, 0, 1, BaseCliCommandRepository.Order.ASC);
        if (addAccessRuleCommands.isEmpty()) {
            List<CliCommand> removeAccessRuleCommands = cliCommandRepository.getDeployingDeltaCliCommands(
                    CommandType.REMOVE_ACCESS_RULE, 0, 1, BaseCliCommandRepository.Order.ASC);
            return !removeAccessRuleCommands.isEmpty();
        }
        return true;
    }

    private CliCommandContainer getPreDeltaCommands() {
        // Both copies are looked up under the same fixed policy UUID that the contained-rule
        // queries below also use.
        AccessPolicy deployedAccessPolicy = configurationEntityRepository.getDeployedObjectByUuid(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", REPOSITORY_PARAM);
        AccessPolicy deployingAccessPolicy = configurationEntityRepository.getDeployingObjectByUuid(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", REPOSITORY_PARAM);

        List<CliCommand> cliCommands = new ArrayList<>();

        // With no deployed or no deploying copy there is nothing to diff, so the delta list stays
        // empty.
        if (Objects.nonNull(deployedAccessPolicy) && Objects.nonNull(deployingAccessPolicy)) {
            cliCommands.addAll(generatePreDeltaCommands(deployingAccessPolicy, deployedAccessPolicy));
        }
        // Pre-delta commands go only into the delta list, and the full list is always empty.
        return CliCommandContainer.newUpdateCliCommandContainer(PRE_DELTA_COMMANDS_UUID, Collections.emptyList(),
                cliCommands);
    }

    private List<CliCommand> generatePreDeltaCommands(AccessPolicy deployingAccessPolicy,
                                                      AccessPolicy deployedAccessPolicy) {
        AccessRuleUuidEntry[] deployedAccessRuleEntries = getDeployedAccessRuleEntries(deployingAccessPolicy,
                deployedAccessPolicy);
        AccessPolicyPreDeltaBlockCliGen preDeltaCliGen = new AccessPolicyPreDeltaBlockCliGen(deployedAccessRuleEntries,
                deployedAccessPolicy,
                PREDELTA_RULE_MAX_OBJECT_COUNT_PRODUCT, configurationEntityRepository);

        List<CliCommand> preDeltaCliLines = preDeltaCliGen.generatePreDeltaCliLines();
        List<CliCommand> postDeltaCliLines = preDeltaCliGen.generatePostDeltaCliLines();

        // Concatenates into a new list with all pre-delta lines ahead of all post-delta lines.
        return ListUtils.union(preDeltaCliLines, postDeltaCliLines);
    }

    private AccessRuleUuidEntry[] getDeployedAccessRuleEntries(AccessPolicy deployingAccessPolicy,
                                                               AccessPolicy deployedAccessPolicy) {
        List<String> deployedUuidsOfAccessRules = containerEntityRepository.getDeployedUuidsOfContainedObjects(
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", REPOSITORY_PARAM);
        List<String> deployingOrDeployedUuidsOfContainedObjects =
                containerEntityRepository.getDeployingOrDeployedUuidsOfContainedObjects(
                        "c78e66bc-cb57-43fe-bcbf-96b79b3475b3",
                        REPOSITORY_PARAM);

        boolean defaultActionAffected = isDefaultActionAffected(deployingAccessPolicy, deployedAccessPolicy);
        Set<String> affectedUuids = getAffectedUuids(defaultActionAffected);

        // The extra slot of capacity holds the policy entry appended after the rules.
        List<AccessRuleUuidEntry> deployingUuidEntries = new ArrayList<>(
                deployingOrDeployedUuidsOfContainedObjects.size() + 1);
        for (String uuid : deployingOrDeployedUuidsOfContainedObjects) {
            deployingUuidEntries.add(new AccessRuleUuidEntry(uuid, affectedUuids.contains(uuid)));
        }
        // The policy's own entry closes each list and stands for the default action, flagged when
        // that action changed.
        deployingUuidEntries.add(new AccessRuleUuidEntry(deployedAccessPolicy.getUuid(), defaultActionAffected));

        List<AccessRuleUuidEntry> deployedUuidEntries = new ArrayList<>(deployedUuidsOfAccessRules.size() + 1);
        for (String uuid : deployedUuidsOfAccessRules) {
            deployedUuidEntries.add(new AccessRuleUuidEntry(uuid, affectedUuids.contains(uuid)));
        }
        deployedUuidEntries.add(new AccessRuleUuidEntry(deployedAccessPolicy.getUuid(), defaultActionAffected));
        AccessRuleUuidEntry[] deployingArray = deployingUuidEntries.toArray(new AccessRuleUuidEntry[0]);
        AccessRuleUuidEntry[] deployedArray = deployedUuidEntries.toArray(new AccessRuleUuidEntry[0]);

        // The diff treats deployedArray as the old sequence, so a DELETE entry's old index points
        // into deployedArray and marks that deployed entry for CLI removal. For example, with
        // deployed [A, B, P] and deploying [A, P], a DELETE reported at old index 1 flags B.
        DiffEntry<AccessRuleUuidEntry>[] diffEntries = generateDiffEntry(deployingArray, deployedArray);
        for (DiffEntry<AccessRuleUuidEntry> diffEntry : diffEntries) {
            if (diffEntry.getAction() == DiffEntry.DiffAction.DELETE) {
                deployedArray[diffEntry.getIndexInOldArray()].setToRemoveCli(true);
            }
        }
        // The deployed array, not the deploying one, is returned, carrying both the affected flags
        // and the removal marks.
        return deployedArray;
    }

    private DiffEntry<AccessRuleUuidEntry>[] generateDiffEntry(AccessRuleUuidEntry[] deployingArray,
                                                               AccessRuleUuidEntry[] deployedArray) {
        // Argument order matters here: deployed is passed as the old array and deploying as the
        // new one.
        PreTrimLCSDiffer<AccessRuleUuidEntry> differ = new PreTrimLCSDiffer<>(deployedArray, deployingArray);
        return differ.generateDiff();
    }

    private boolean isDefaultActionAffected(AccessPolicy deployingAccessPolicy, AccessPolicy deployedAccessPolicy) {
        // A missing deploying policy counts as no change.
        if (Objects.isNull(deployingAccessPolicy)) {
            return false;
        }
        AccessControlRuleBase.AcRuleAction deployingDefaultAction =
                AccessPolicyCliGenerator.resolveDefaultRuleAction(deployingAccessPolicy);
        AccessControlRuleBase.AcRuleAction deployedDefaultAction =
                AccessPolicyCliGenerator.resolveDefaultRuleAction(deployedAccessPolicy);
        // The two resolved actions are enum constants, so the reference comparison means the
        // deploying default action differs from the deployed one.
        return deployingDefaultAction != deployedDefaultAction;
    }

    /**
     * Collects the rules whose CLI is marked affected: every deploying AccessRule, plus every
     * deployed rule whose ruleAction is TRUST, but only when the default action changed.
     */
    private Set<String> getAffectedUuids(boolean defaultActionAffected) {
        Collection<String> deployingAccessRules = configurationEntityRepository.getAllObjectUuidsByState(
                AccessRule.class, ObjectState.DEPLOYING);
        Collection<String> deployedUuidsMatchedByFieldValue;
        if (defaultActionAffected) {
            deployedUuidsMatchedByFieldValue = configurationEntityRepository.getUuidsMatchedByStateKeyValue(
                    AccessRule.class,
                    ObjectState.DEPLOYED, RULE_ACTION_FIELD, AccessControlRuleBase.AcRuleAction.TRUST.name());
        } else {
            deployedUuidsMatchedByFieldValue = Collections.emptySet();
        }
        // The set removes duplicates, so a UUID that is both deploying and deployed-TRUST appears
        // only once.
        HashSet<String> result = new HashSet<>();
        result.addAll(deployedUuidsMatchedByFieldValue);
        result.addAll(deployingAccessRules);
        return result;
    }
}
