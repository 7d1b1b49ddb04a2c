/*
 * Collects the CLI commands that deploy the rules of one fixed access policy and the policy
 * itself, and numbers each templated command's ACL position as it goes. collectLines picks the
 * deploying copy of the policy, or else the deployed one. It streams the policy's rule UUIDs in
 * batches of 500, resolves each batch's full or delta commands, renders templates with a running
 * position, and passes the result through AccessRulePrefilterResolver. One LineMetaDataCache per
 * call carries the counter from batch to batch and on to the policy's own commands, so positions
 * depend on the streams being consumed in order, rules first.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.repositories.BaseCliCommandRepository;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new collector each time one is requested.
 */
@Component
@Scope("prototype")
public class AccessPolicyCliCommandCollector extends AbstractCliCommandCollector {
    private static final String COMMAND_POSITION = "commandPosition";
    private static final int MAX_NUMBER_OF_IDS_TO_QUERY_SIMULTANEOUSLY = 500;

    private final List<CommandType> dependentCommandTypes = ImmutableList.of(
        CommandType.REMOVE_ACCESS_RULE, CommandType.ADD_ACCESS_RULE
    );
    private final RepositoryParam<?> param = RepositoryParam.internal();
    private final ContainerEntityRepository containerEntityRepository;
    private final DeploymentRepository deploymentRepository;
    private final AccessRulePrefilterResolver accessRulePrefilterResolver;

    @Autowired
    AccessPolicyCliCommandCollector(
        DeploymentCliCommandRepository cliCommandRepository,
        ContainerEntityRepository containerEntityRepository,
        DeploymentRepository deploymentRepository,
        ConfigurationEntityRepository configurationEntityRepository
    ) {
        super(cliCommandRepository);
        this.containerEntityRepository = containerEntityRepository;
        this.deploymentRepository = deploymentRepository;
        // The prefilter resolver is built here rather than injected, and it reads from the same
        // configuration repository.
        this.accessRulePrefilterResolver = new AccessRulePrefilterResolver(configurationEntityRepository);
    }

    @Override
    public List<CommandType> getDependentCommandTypes() {
        return dependentCommandTypes;
    }

    @Override
    public Stream<CommandWrapper> collectLines(CommandType type, Set<String> excludeUuids, boolean deltaDeployment) {
        if (hasNoCommandsOfType(type, deltaDeployment)) return Stream.empty();
        // The counter starts at 0, and resolveCommand increments before rendering, so the first
        // templated command gets position 1.
        LineMetaDataCache lineMetaDataCache = new LineMetaDataCache();
        AccessPolicy accessPolicy = getDeployingOrDeployedPolicy();
        // With neither a deploying nor a deployed copy of the policy, there is nothing to number.
        if (accessPolicy == null) return Stream.empty();
        // When a delta deployment also has pre-delta commands, the counter starts at 1, so the
        // first rule command renders at position 2 instead of 1.
        if (deltaDeployment && hasPreDeltaCommands()) lineMetaDataCache.setNextLineNumber(lineMetaDataCache.getNextLineNumber() + 1);

        // Both streams are lazy and share lineMetaDataCache; Stream.concat drains the rule
        // commands first, so the policy's commands are numbered after the last rule.
        Stream<CommandWrapper> cliCommandsForAccessRules = resolveCliCommandsForAccessRules(accessPolicy, type, deltaDeployment, lineMetaDataCache);
        Stream<CommandWrapper> cliCommandsForAccessPolicy = Stream.of(accessPolicy)
            .flatMap(policy -> resolveCliCommandsForAccessPolicy(policy, type, deltaDeployment, lineMetaDataCache));

        return Stream.concat(cliCommandsForAccessRules, cliCommandsForAccessPolicy);
    }

    private AccessPolicy getDeployingOrDeployedPolicy() {
        // The deploying version wins, and the deployed one is the fallback; both lookups use the
        // same fixed policy UUID.
        AccessPolicy policy = deploymentRepository.getDeployingObjectByUuid(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", param);
        return policy != null
            ? policy
            : deploymentRepository.getDeployedObjectByUuid(AccessPolicy.class, "c78e66bc-cb57-43fe-bcbf-96b79b3475b3", param);
    }

    private Stream<CommandWrapper> resolveCliCommandsForAccessRules(AccessPolicy policy, CommandType type, boolean deltaDeployment, LineMetaDataCache lineMetaDataCache) {
        String containerUuid = policy.getUuid();
        // Removals are built only from rules that are already deployed, while other types also
        // take rules that are only being deployed.
        List<String> ruleUuids = CommandType.REMOVE_ACCESS_RULE.equals(type)
            ? containerEntityRepository.getDeployedUuidsOfContainedObjects(containerUuid, param)
            : containerEntityRepository.getDeployingOrDeployedUuidsOfContainedObjects(containerUuid, param);

        // Lists.partition yields views of at most 500 UUIDs, keeping each repository query
        // bounded; for example, 1,200 rules give batches of 500, 500 and 200, and an empty list
        // gives no batches.
        return Lists.partition(ruleUuids, MAX_NUMBER_OF_IDS_TO_QUERY_SIMULTANEOUSLY).stream()
            .flatMap(partition -> getCommandsAsStream(type,
                resolveAccessRulesBatch(deltaDeployment, lineMetaDataCache, partition)));
    }

    /**
     * Numbers one batch, then hands the commands and their rule UUIDs to the prefilter rewrite,
     * which may regroup or drop commands when prefilter is on.
     */
    private List<CliCommand> resolveAccessRulesBatch(boolean delta, LineMetaDataCache lineMetaDataCache,
                                                     List<String> ruleUuids) {
        List<CliCommand> result = resolveSpecificCommands(ruleUuids, delta, lineMetaDataCache);
        return accessRulePrefilterResolver.resolvePrefilterAccessRulesBatch(ruleUuids, result);
    }

    private Stream<CommandWrapper> resolveCliCommandsForAccessPolicy(AccessPolicy accessPolicy, CommandType type,
                                                                     boolean deltaDeployment,
                                                                     LineMetaDataCache lineMetaDataCache) {
        // The policy is treated as a one-element batch, so its own commands take the same
        // numbering and prefilter path.
        return getCommandsAsStream(type, resolveAccessRulesBatch(deltaDeployment, lineMetaDataCache,
            Collections.singletonList(accessPolicy.getUuid())));
    }

    /**
     * Walks the full commands in repository order so positions count every rule. In delta mode, an
     * owner that has delta commands gets those deltas numbered in place of its full command, and
     * other owners' full commands are still rendered to move the counter. For example, with full
     * commands for A then B and a delta only for B, A renders at 1 and B's deltas start at 2. Only
     * the delta list is returned in delta mode.
     */
    private List<CliCommand> resolveSpecificCommands(List<String> uuids, boolean isDeltaDeployment, LineMetaDataCache lineMetaDataCache) {
        List<CliCommand> deltaCliCommands = cliCommandRepository.getDeployingDeltaCliCommands(uuids);
        List<CliCommand> fullCliCommands = cliCommandRepository.getDeployingFullCliCommands(uuids);
        CliCommandsContainer commandsContainer = CliCommandsContainer.containerFor(deltaCliCommands);

        int ruleNumber = lineMetaDataCache.getNextLineNumber();
        for (CliCommand fullCliCommand : fullCliCommands) {
            String currentCmdOwnerUuid = fullCliCommand.getOwnerUuid();
            if (isDeltaDeployment && commandsContainer.contains(currentCmdOwnerUuid)) {
                // pop removes the owner, so only its first full command triggers delta numbering,
                // and a later full command of that owner falls to the else branch.
                List<CliCommand> commandsToResolve = commandsContainer.pop(currentCmdOwnerUuid);
                resolveCommands(commandsToResolve, ruleNumber);
            } else {
                ruleNumber = resolveCommand(fullCliCommand, ruleNumber);
            }
        }
        // Saves the counter so the next batch, or the policy's own commands, continue from here.
        lineMetaDataCache.setNextLineNumber(ruleNumber);
        return isDeltaDeployment ? deltaCliCommands : fullCliCommands;
    }

    /**
     * Numbers one owner's delta commands in list order, starting after initialRuleNumber.
     */
    private void resolveCommands(List<CliCommand> commandsToResolve, int initialRuleNumber) {
        int currentRuleNumber = initialRuleNumber;
        for (CliCommand deltaCommand : commandsToResolve) {
            currentRuleNumber = resolveCommand(deltaCommand, currentRuleNumber);
        }
    }

    /**
     * A command with an empty or null template keeps its text and uses no position. Otherwise the
     * template is rendered with commandPosition set to the next position; for example, counter 4
     * renders position 5 and returns 5.
     */
    private int resolveCommand(CliCommand cliCommand, int currentRuleNumber) {
        int nextRuleNumber;
        if (StringUtils.isNotEmpty(cliCommand.getTemplate())) {
            nextRuleNumber = currentRuleNumber + 1;
            Map<String, Object> scope = Collections.singletonMap(COMMAND_POSITION, nextRuleNumber);
            cliCommand.setCommand(renderCommand(cliCommand.getTemplate(), scope));
        } else {
            nextRuleNumber = currentRuleNumber;
        }
        return nextRuleNumber;
    }

    /**
     * Only checks whether the repository returns any ADD_PRE_DELTA_COMMANDS delta command.
     */
    private boolean hasPreDeltaCommands() {
        List<CliCommand> preDeltaCliCommands = cliCommandRepository.getDeployingDeltaCliCommands(
            CommandType.ADD_PRE_DELTA_COMMANDS, 0L, 1L, BaseCliCommandRepository.Order.ASC);
        return !preDeltaCliCommands.isEmpty();
    }

    /**
     * Mutable position counter shared by all batches of one collectLines call.
     */
    private static class LineMetaDataCache {
        private int nextLineNumber;

        int getNextLineNumber() {
            return nextLineNumber;
        }

        void setNextLineNumber(int nextLineNumber) {
            this.nextLineNumber = nextLineNumber;
        }
    }

    /**
     * Delta commands grouped by owner UUID, keeping their original order within each owner; each
     * group can be taken out once.
     */
    private static class CliCommandsContainer {
        private final Map<String, List<CliCommand>> ownerToCommandsMap;

        private CliCommandsContainer(Map<String, List<CliCommand>> ownerToCommandsMap)
        {
            this.ownerToCommandsMap = ownerToCommandsMap;
        }

        private static CliCommandsContainer containerFor(List<CliCommand> deltaCliCommands) {
            Map<String, List<CliCommand>> ownerToCommandsMap = deltaCliCommands.stream()
                .collect(Collectors.groupingBy(CliCommand::getOwnerUuid));

            return new CliCommandsContainer(ownerToCommandsMap);
        }

        private boolean contains(String uuid) {
            return ownerToCommandsMap.containsKey(uuid);
        }

        private List<CliCommand> pop(String uuid) {
            List<CliCommand> commandOfOwner = ownerToCommandsMap.remove(uuid);
            return commandOfOwner;
        }
    }
}
