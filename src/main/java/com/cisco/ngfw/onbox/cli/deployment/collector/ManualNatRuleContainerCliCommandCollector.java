/*
 * Produces the CLI commands that delete or add manual NAT rules, walking every manual NAT rule
 * container in the DEPLOYING or DEPLOYED state. collectLines returns nothing when
 * hasNoCommandsOfType reports no commands of the type. Otherwise resolveRuleCommandsForContainer
 * lists each container's rule UUIDs, minus excluded ones, and splits them into batches.
 * resolveBatch fetches each batch's commands through getCommandsBatch and resolves each rule's
 * commands with a RULE_INDEX from a per-container counter. Delete commands are gathered in full
 * and then reversed; add commands are streamed in rule order.
 */
package com.cisco.ngfw.onbox.cli.deployment.collector;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.repositories.DeploymentCliCommandRepository;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ManualNatRuleContainerCliCommandCollector extends AbstractCliCommandCollector {

    /**
     * Caps how many UUIDs go into one repository query; 1200 rules give partitions of 500, 500 and
     * 200, so three queries.
     */
    private static final int MAX_NUMBER_OF_IDS_TO_QUERY_SIMULTANEOUSLY = 500;

    /**
     * Returned as-is by getDependentCommandTypes; as an ImmutableList, callers cannot change it.
     */
    private final List<CommandType> dependentCommandTypes = ImmutableList.of(
            CommandType.DELETE_MANUAL_NAT_RULE,
            CommandType.NEW_MANUAL_NAT_RULE
    );

    private final ContainerEntityRepository containerEntityRepository;
    private final DeploymentRepository deploymentRepository;
    /**
     * One parameter object is reused for every repository call this instance makes.
     */
    private final RepositoryParam<?> param = RepositoryParam.internal();

    @Autowired
    public ManualNatRuleContainerCliCommandCollector(DeploymentCliCommandRepository cliCommandRepository,
                                                     ContainerEntityRepository containerEntityRepository,
                                                     DeploymentRepository deploymentRepository) {
        super(cliCommandRepository);
        this.containerEntityRepository = containerEntityRepository;
        this.deploymentRepository = deploymentRepository;
    }

    @Override
    public List<CommandType> getDependentCommandTypes() {
        return dependentCommandTypes;
    }

    @Override
    public Stream<CommandWrapper> collectLines(CommandType type, Set<String> excludeUuids, boolean deltaDeployment) {
        // Returning early avoids loading the containers when there is nothing of this type to
        // emit.
        if (hasNoCommandsOfType(type, deltaDeployment)) {
            return Stream.empty();
        }

        List<ManualNatRuleContainer> manualNatRuleContainers =
                deploymentRepository.getAllDeployingOrDeployedContainerObjects(ManualNatRuleContainer.class, param);

        return manualNatRuleContainers.stream()
                .flatMap(container -> resolveRuleCommandsForContainer(container, type, excludeUuids, deltaDeployment));
    }

    private Stream<CommandWrapper> resolveRuleCommandsForContainer(ManualNatRuleContainer container,
                                                                   CommandType type, Set<String> excludeUuids,
                                                                   boolean deltaDeployment) {
        // A fresh counter per container makes RULE_INDEX restart at 1 for each container.
        LineMetaDataCache lineMetaDataCache = new LineMetaDataCache();

        if (type.equals(CommandType.DELETE_MANUAL_NAT_RULE)) {
            // Rule deletion should be done separately in reverse order, starting from the last deployed rule
            // to the first one
            List<String> ruleUuids = containerEntityRepository
                    .getDeployedUuidsOfContainedObjects(container.getUuid(), param)
                    .stream()
                    .filter(uuid -> !excludeUuids.contains(uuid))
                    .collect(Collectors.toList());
            // The whole list must be collected before it can be reversed. Indexes are assigned in
            // forward order first, so rules A, B, C get 1, 2, 3 and are emitted as C(3), B(2),
            // A(1).
            List<List<CliCommand>> resolvedCommandsPerRule =
                    Lists.partition(ruleUuids, MAX_NUMBER_OF_IDS_TO_QUERY_SIMULTANEOUSLY)
                            .stream()
                            .flatMap(partition -> resolveBatch(partition, deltaDeployment, type, lineMetaDataCache))
                            .collect(Collectors.toList());

            Collections.reverse(resolvedCommandsPerRule);
            return resolvedCommandsPerRule.stream()
                    .flatMap(commandsToCollect -> getCommandsAsStream(type, commandsToCollect));
        }

        // Unlike deletion, this path also takes DEPLOYING rules, so newly added rules get
        // commands. Indexes are assigned lazily as the stream is consumed, which is still in rule
        // order.
        List<String> ruleUuids = containerEntityRepository
                .getDeployingOrDeployedUuidsOfContainedObjects(container.getUuid(), param)
                .stream()
                .filter(uuid -> !excludeUuids.contains(uuid))
                .collect(Collectors.toList());

        return Lists.partition(ruleUuids, MAX_NUMBER_OF_IDS_TO_QUERY_SIMULTANEOUSLY)
                .stream()
                .flatMap(partition -> resolveBatch(partition, deltaDeployment, type, lineMetaDataCache)
                        .flatMap(commands -> getCommandsAsStream(type, commands)));
    }

    private Stream<List<CliCommand>> resolveBatch(List<String> partition, boolean deltaDeployment, CommandType type,
                                   LineMetaDataCache lineMetaDataCache) {
        // One repository query serves the whole partition; the map is then looked up once per
        // rule.
        Map<String, List<CliCommand>> batch = getCommandsBatch(partition, deltaDeployment, type);
        return partition.stream()
                .map(ruleUuid -> {
                    // A rule without commands of this type still takes an index, so RULE_INDEX
                    // matches rule position: if rule A has none, rule B still gets 2.
                    List<CliCommand> ruleCommands = batch.getOrDefault(ruleUuid, Collections.emptyList());
                    return resolveCommands(ruleCommands,
                            Collections.singletonMap("RULE_INDEX",
                                    lineMetaDataCache.goToNextRulePosition()));
                });
    }

    private Map<String, List<CliCommand>> getCommandsBatch(List<String> uuids, boolean deltaDeployment, CommandType type) {
        // The deltaDeployment flag selects delta or full commands for the same UUIDs.
        List<CliCommand> commandsBatch = deltaDeployment
                ? cliCommandRepository.getDeployingDeltaCliCommands(uuids)
                : cliCommandRepository.getDeployingFullCliCommands(uuids);

        // Commands of other types are dropped, and the rest are keyed by owning rule UUID for
        // lookup in resolveBatch.
        return commandsBatch.stream()
                .filter(command -> command.getType().equals(type))
                .collect(Collectors.groupingBy(CliCommand::getOwnerUuid));
    }

    /**
     * A mutable counter that starts at 0, so the first goToNextRulePosition call returns 1.
     */
    private static class LineMetaDataCache {
        private int rulePosition;

        int goToNextRulePosition() {
            return ++rulePosition;
        }
    }
}
