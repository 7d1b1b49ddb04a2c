/*
 * Builds the dhcpd CLI commands for interfaces that belong to virtual routers, returned as one
 * update container owned by this delegate. generateCliCommands reads the single DHCP server
 * container and all virtual routers, splits the routers by DEPLOYING and DEPLOYED state into maps
 * keyed by UUID, and hands both maps to a full generator and a delta generator. Both generators
 * walk router interfaces and call the per-interface helpers, which match an interface to a DHCP
 * server by interface UUID and emit an address command plus an optional enable command.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DhcpServerContainerOnDeploymentCliDelegate extends OnDeploymentCliDelegate {

    /**
     * Owner id set on the returned container and on every command; being the simple class name, it
     * is the same on every call.
     */
    private static final String OWNER_UUID =  DhcpServerContainerOnDeploymentCliDelegate.class.getSimpleName();

    /**
     * Filled with the server's address pool, then the interface name.
     */
    private static final String DHCPD_ADDRESS_COMMAND = "dhcpd address %s %s";
    private static final String DHCPD_ENABLE_COMMAND = "dhcpd enable %s";

    @Autowired
    public DhcpServerContainerOnDeploymentCliDelegate(final ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public List<CliCommandContainer> generateCliCommands() {
        final Collection<DHCPServerContainer> dhcpServerContainers =
            configurationEntityRepository.getAll(DHCPServerContainer.class, REPOSITORY_PARAM).getEntities();

        // With no DHCP server container there is nothing to configure, so no container at all is
        // returned rather than an empty one.
        if (CollectionUtils.isEmpty(dhcpServerContainers)) {
            return Collections.emptyList();
        }
        // Iterables.getOnlyElement throws when more than one container is stored, so exactly one
        // is assumed.
        final DHCPServerContainer dhcpServerContainer = Iterables.getOnlyElement(dhcpServerContainers);
        final List<VirtualRouter> virtualRouters = getAllEntitiesOfType(VirtualRouter.class, REPOSITORY_PARAM);
        // Collectors.toMap throws on a duplicate UUID, so each state may hold at most one version
        // of a router.
        final Map<String, VirtualRouter> deployingEntities =
            getEntitiesWithState(virtualRouters, ObjectState.DEPLOYING).stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));
        final Map<String, VirtualRouter> deployedEntities =
            getEntitiesWithState(virtualRouters, ObjectState.DEPLOYED).stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // The full list describes the whole wanted state; the delta list covers only routers that
        // have a DEPLOYING version.
        final List<CliCommand> fullCliCommands =
            generateFullCliCommands(dhcpServerContainer, deployingEntities, deployedEntities);
        final List<CliCommand> deltaCliCommands =
            generateDeltaCliCommands(dhcpServerContainer, deployingEntities, deployedEntities);
        return Collections.singletonList(
            CliCommandContainer.newUpdateCliCommandContainer(OWNER_UUID, fullCliCommands, deltaCliCommands));
    }

    /**
     * Walks the union of UUIDs from both states; for each UUID the DEPLOYING version wins over the
     * DEPLOYED one, so a router being redeployed is counted once, with its new interfaces. Routers
     * that isEntityRemoved reports as removed add nothing.
     */
    private List<CliCommand> generateFullCliCommands(final DHCPServerContainer dhcpServerContainer,
        final Map<String, VirtualRouter> deployingEntities, final Map<String, VirtualRouter> deployedEntities) {
        final List<CliCommand> cliCommands = new ArrayList<>();
        final Set<String> allEntities = Sets.union(deployingEntities.keySet(), deployedEntities.keySet());
        for (String uuid : allEntities) {
            final VirtualRouter deployedEntity = deployedEntities.get(uuid);
            final VirtualRouter deployingOrDeployedEntity = deployingEntities.getOrDefault(uuid, deployedEntity);
            if (isEntityRemoved(deployingOrDeployedEntity)) {
                continue;
            }
            deployingOrDeployedEntity.getInterfaces().stream()
                .map(networkInterface -> generateCliCommandsForInterface(dhcpServerContainer, networkInterface))
                .forEach(cliCommands::addAll);
        }
        return cliCommands;
    }

    /**
     * For each router with a DEPLOYING version, commands come from its interfaces, then, if a
     * DEPLOYED version exists and the new one is not removed, from the old version's interfaces as
     * well, so one interface can yield commands twice. Routers present only as DEPLOYED add
     * nothing here.
     */
    private List<CliCommand> generateDeltaCliCommands(final DHCPServerContainer dhcpServerContainer,
        final Map<String, VirtualRouter> deployingEntities, final Map<String, VirtualRouter> deployedEntities) {
        final List<CliCommand> cliCommands = new ArrayList<>();
        for (String uuid : deployingEntities.keySet()) {
            final VirtualRouter deployedEntity = deployedEntities.get(uuid);
            final VirtualRouter deployingOrDeployedEntity = deployingEntities.get(uuid);
            deployingOrDeployedEntity.getInterfaces().stream()
                .map(networkInterface -> generateCliCommandsForInterface(dhcpServerContainer, networkInterface))
                .forEach(cliCommands::addAll);
            if (deployedEntity != null && !isEntityRemoved(deployingOrDeployedEntity)) {
                deployedEntity.getInterfaces().stream()
                    .map(networkInterface -> generateCliCommandsForInterface(dhcpServerContainer, networkInterface))
                    .forEach(cliCommands::addAll);
            }
        }
        return cliCommands;
    }

    /**
     * An interface with no matching DHCP server gives an empty list, so callers can addAll the
     * result without checks.
     */
    private List<CliCommand> generateCliCommandsForInterface(final DHCPServerContainer dhcpServerContainer,
        final AddressableNetworkInterface networkInterface) {
        return findDhcpServerWithInterface(dhcpServerContainer, networkInterface.getUuid())
            .map(server -> generateCliCommandsForInterface(server, networkInterface))
            .orElse(Collections.emptyList());
    }

    private List<CliCommand> generateCliCommandsForInterface(final DHCPServer dhcpServer,
        final AddressableNetworkInterface networkInterface) {
        final CliCommand dhcpdAddressCommand =
            CliCommand.newCommand(OWNER_UUID, CommandType.RESTORE_IP_CONFIG_VRF,
                String.format(DHCPD_ADDRESS_COMMAND, dhcpServer.getAddressPool(), networkInterface.getName()));
        if (dhcpServer.getEnableDHCP()) {
            final CliCommand dhcpdEnableCommand =
                CliCommand.newCommand(OWNER_UUID, CommandType.RESTORE_IP_CONFIG_VRF,
                    String.format(DHCPD_ENABLE_COMMAND, networkInterface.getName()));
            return Arrays.asList(dhcpdAddressCommand, dhcpdEnableCommand);
        }
        return Collections.singletonList(dhcpdAddressCommand);
    }

    /**
     * Returns the first server, in the container's order, whose interface UUID equals the given
     * one; later servers for the same interface are ignored.
     */
    private Optional<DHCPServer> findDhcpServerWithInterface(final DHCPServerContainer dhcpServerContainer,
        final String interfaceUuid) {
        return dhcpServerContainer.getServers().stream()
            .filter(server -> server.getIntf().getUuid().equals(interfaceUuid))
            .findFirst();
    }
}
