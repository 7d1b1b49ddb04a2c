/*
 * Produces dhcpd CLI commands for the difference between a committed DHCP server container and its
 * deployed copy. Creates and updates share generateDeltaCliLines, and on create the deployed copy
 * is null, so every configured setting becomes an addition. Deletes produce no commands. The delta
 * is built in a fixed order: auto_config, then DNS servers, then WINS servers, then per-interface
 * address pools. Each setting is classified as delete, add, replace or no change, which decides
 * whether a removal line, an addition line or both are emitted, removal first.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DHCPServerContainerCliGenerator extends ConfigEntityCliGenerator<DHCPServerContainer> {

    /**
     * Classification of one setting: DELETE_CLI emits only the removal line, ADD_CLI only the
     * addition line, REPLACE_CLI the removal and then the addition, and NO_CHANGE_CLI nothing.
     */
    private enum DeployAction {
        DELETE_CLI,
        ADD_CLI,
        REPLACE_CLI,
        NO_CHANGE_CLI
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(DHCPServerContainer committedObject, DeltaGenContext context) {
        // A null deployed copy routes every classification below to ADD_CLI or NO_CHANGE_CLI.
        return generateDeltaCliLines(committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DHCPServerContainer committedObject,
            DHCPServerContainer deployedObject, DeltaGenContext context) {
        return generateDeltaCliLines(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DHCPServerContainer deployedObject, DeltaGenContext context) {
        // Always empty, so deleting the container removes no dhcpd lines through this generator.
        return Collections.emptyList();
    }

    @Override
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V originalChild, DeltaGenContext context) {
        // Regenerates only when isFirstLevelDependency accepts the metadata; the changed child
        // values are not examined.
        return isFirstLevelDependency(affectedMetadata);
    }

    /**
     * Generates delta config for DHCPServerContainer
     *
     * Deletions come first, followed by Addition ops
     */
    public List<CliCommand> generateDeltaCliLines(DHCPServerContainer committedObject,
            DHCPServerContainer deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // auto_config, DNS and WINS lines are appended before any address pool line, and the list
        // is returned in the order appended.
        generateAutoConfigDiffLines(committedObject, deployedObject, cliCommands, context);
        generateServerDiffLines(committedObject, deployedObject, cliCommands, context);
        return cliCommands;
    }

    private void generateAutoConfigDiffLines(DHCPServerContainer committedObject, DHCPServerContainer deployedObject,
            List<CliCommand> cliCommands, DeltaGenContext context) {
        processAutoConfigCLI(committedObject, deployedObject, cliCommands, context);

        // Deployed values are passed before committed ones, matching processServerCLI's parameter
        // order, and a missing side becomes null, which the blank checks treat as unset.
        processServerCLI(committedObject, deployedObject, cliCommands, "dns",
                (deployedObject == null ? null : deployedObject.getPrimaryDNS()),
                (deployedObject == null ? null : deployedObject.getSecondaryDNS()),
                (committedObject == null ? null : committedObject.getPrimaryDNS()),
                (committedObject == null ? null : committedObject.getSecondaryDNS()));

        // WINS follows the same rules as DNS, with the keyword wins in the commands.
        processServerCLI(committedObject, deployedObject, cliCommands, "wins",
                (deployedObject == null ? null : deployedObject.getPrimaryWINS()),
                (deployedObject == null ? null : deployedObject.getSecondaryWINS()),
                (committedObject == null ? null : committedObject.getPrimaryWINS()),
                (committedObject == null ? null : committedObject.getSecondaryWINS()));
    }

    /**
     * Compares the auto_config flag on both sides and, when both are on, the UUIDs of the resolved
     * default interfaces. Example: deployed on interface inside, committed on interface outside
     * with a different UUID gives REPLACE_CLI. That emits no dhcpd auto_config inside, then dhcpd
     * auto_config outside.
     */
    private void processAutoConfigCLI(DHCPServerContainer committedObject, DHCPServerContainer deployedObject,
            List<CliCommand> cliCommands, DeltaGenContext context) {
        DeployAction autoConfigDeployAction = DeployAction.NO_CHANGE_CLI;
        // Resolved lazily: the both-enabled branch fills both, while the other branches leave them
        // null until the emit steps below need them.
        AddressableNetworkInterface resolvedDeployedDefaultInterface = null;
        AddressableNetworkInterface resolvedDeployingDefaultInterface = null;
        if (deployedObject != null) {
            if (deployedObject.getAutoConfig()) {
                if (committedObject.getAutoConfig()) {
                    // deployed autoconfig is true AND committed true
                    resolvedDeployedDefaultInterface = context.fetchOriginalEntity(AddressableNetworkInterface.class,
                            deployedObject.getDefaultInterface().getUuid());
                    resolvedDeployingDefaultInterface = context.fetchLatestEntity(AddressableNetworkInterface.class,
                            committedObject.getDefaultInterface().getUuid());
                    // Only a UUID change counts, so renaming the same interface stays
                    // NO_CHANGE_CLI and emits nothing.
                    if (!resolvedDeployedDefaultInterface.getUuid().equals(resolvedDeployingDefaultInterface.getUuid())) {
                        autoConfigDeployAction = DeployAction.REPLACE_CLI;
                    }
                } else {
                    // deployed autoconfig is true, committed is false
                    autoConfigDeployAction = DeployAction.DELETE_CLI;
                }
            } else {
                if (committedObject != null) {
                   if (committedObject.getAutoConfig()) {
                       // deployed autoconfig is false, committed is true
                       autoConfigDeployAction = DeployAction.ADD_CLI;
                   }
               }
            }
        } else if (committedObject != null) {
            // A new container with auto_config on gets the addition line; with it off there is
            // nothing to emit.
            if (committedObject.getAutoConfig()) {
               autoConfigDeployAction = DeployAction.ADD_CLI;
            }
        }

        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.DELETE_CLI) {
            // Still unresolved here only on DELETE_CLI, since REPLACE_CLI already fetched it.
            if (resolvedDeployedDefaultInterface == null) {
                resolvedDeployedDefaultInterface = context.fetchOriginalEntity(AddressableNetworkInterface.class,
                        deployedObject.getDefaultInterface().getUuid());
            }
            // The removal uses the entity from fetchOriginalEntity and is tagged with the deployed
            // copy's UUID, while the addition below uses fetchLatestEntity and the committed UUID.
            String cmd = String.format("no dhcpd auto_config %s", resolvedDeployedDefaultInterface.getName());
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                    CommandType.REMOVE_INTERFACE_REFS, cmd));
        }

        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.ADD_CLI) {
            if (resolvedDeployingDefaultInterface == null) {
                resolvedDeployingDefaultInterface = context.fetchLatestEntity(AddressableNetworkInterface.class,
                        committedObject.getDefaultInterface().getUuid());
            }
            String cmd = String.format("dhcpd auto_config %s", resolvedDeployingDefaultInterface.getName());
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                    CommandType.ADD_INTERFACE_REFS, cmd));
        }
    }

    /**
     * Classifies one server kind, dns or wins, from its primary and secondary addresses. A
     * deployed primary with a blank deploying primary gives DELETE_CLI, and a newly set primary
     * gives ADD_CLI. A changed primary gives REPLACE_CLI. With equal primaries, setting, clearing
     * or changing the secondary also gives REPLACE_CLI. A secondary without any primary triggers
     * nothing.
     */
    private void processServerCLI(DHCPServerContainer committedObject, DHCPServerContainer deployedObject,
            List<CliCommand> cliCommands, String server, String deployedPrimary, String deployedSecondary,
            String deployingPrimary, String deployingSecondary) {
        DeployAction autoConfigDeployAction = DeployAction.NO_CHANGE_CLI;
        if (deployedObject != null) {
            if (StringUtils.isNotBlank(deployedPrimary)) {
                if (StringUtils.isNotBlank(deployingPrimary)) {
                     // A changed primary replaces the line whatever the secondaries are.
                     if (!deployedPrimary.equals(deployingPrimary)) {
                         autoConfigDeployAction = DeployAction.REPLACE_CLI;
                     } else {
                         if (StringUtils.isNotBlank(deployedSecondary)) {
                             if (!deployedSecondary.equals(deployingSecondary)) {
                                 autoConfigDeployAction = DeployAction.REPLACE_CLI;
                             }
                         } else {
                            if (StringUtils.isNotBlank(deployingSecondary)) {
                                autoConfigDeployAction = DeployAction.REPLACE_CLI;                                
                            }
                         }
                    }
                } else {
                    // deployed primary already set, deploying primary not, delete
                    autoConfigDeployAction = DeployAction.DELETE_CLI;
                }
            } else {
               if (committedObject != null) {
                   if (StringUtils.isNotBlank(deployingPrimary)) {
                       // deployed primary not set but deploying is set
                       autoConfigDeployAction = DeployAction.ADD_CLI;
                   }
               }
            }
        } else if (committedObject != null) {
            if (StringUtils.isNotBlank(deployingPrimary)) {
               // deployed object null, deploying set
               autoConfigDeployAction = DeployAction.ADD_CLI;
            }
        }

        // The removal repeats the deployed addresses, appending the secondary only when it is
        // non-blank.
        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.DELETE_CLI) {
            StringBuilder cmd = new StringBuilder("no dhcpd ");
            cmd.append(server);
            cmd.append(" ");
            cmd.append(deployedPrimary);
            if (StringUtils.isNotBlank(deployedSecondary)) {
                cmd.append(" ");
                cmd.append(deployedSecondary);
            }
            // Removal and addition lines in this method both carry the committed container's UUID.
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                   CommandType.REMOVE_INTERFACE_REFS, cmd.toString()));
        }

        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.ADD_CLI) {
            StringBuilder cmd = new StringBuilder("dhcpd ");
            cmd.append(server);
            cmd.append(" ");
            cmd.append(deployingPrimary);
            if (StringUtils.isNotBlank(deployingSecondary)) {
                cmd.append(" ");
                cmd.append(deployingSecondary);
            }            
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                    CommandType.ADD_INTERFACE_REFS, cmd.toString()));
        }
    }

    /**
     * Matches servers by interface UUID, after resolving each side's interface, the deployed side
     * through fetchOriginalEntity and the committed side through fetchLatestEntity. Committed
     * servers found on the deployed side are diffed and removed from that map, so whatever remains
     * afterwards was dropped and gets a removal line. A second server on the same interface UUID
     * overwrites the first in its map.
     */
    protected void generateServerDiffLines(DHCPServerContainer committedObject, DHCPServerContainer deployedObject,
            List<CliCommand> cliCommands, DeltaGenContext context) {
        Map<String, DHCPServer> deployedServers = new HashMap<>();
        Map<String, DHCPServer> deployingServers = new HashMap<>();

        if (deployedObject != null) {
            for (DHCPServer dhcpServer : deployedObject.getServers()) {
                AddressableNetworkInterface intf = context
                        .fetchOriginalEntity(AddressableNetworkInterface.class, dhcpServer.getIntf().getUuid());
                // setIntf replaces the interface reference on the server objects of the passed
                // containers, so the resolved entities stay attached to them after this call.
                dhcpServer.setIntf(intf);
                deployedServers.put(dhcpServer.getIntf().getUuid(), dhcpServer);
            }
        }
        if (committedObject != null) {
            for (DHCPServer dhcpServer : committedObject.getServers()) {
                AddressableNetworkInterface intf = context
                        .fetchLatestEntity(AddressableNetworkInterface.class, dhcpServer.getIntf().getUuid());
                dhcpServer.setIntf(intf);
                deployingServers.put(dhcpServer.getIntf().getUuid(), dhcpServer);
            }
        }
        // New and changed pools are emitted in HashMap iteration order, not in the committed list
        // order.
        Iterator<Map.Entry<String, DHCPServer>> entries = deployingServers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DHCPServer> entry = entries.next();
            String deployingName = entry.getValue().getIntf().getName();
            // remove rather than get, so after the loop deployedServers holds only servers absent
            // from the committed copy.
            DHCPServer dhcps = deployedServers.remove(entry.getKey());
            DHCPServer dhcpsDeploying = deployingServers.get(entry.getKey());
            // New interface: the pool line is added, followed by enable when the committed server
            // has DHCP enabled.
            if (dhcps == null) {
                // add address + enable;
                String cmd = String.format("dhcpd address %s %s",
                        dhcpsDeploying.getAddressPool(), deployingName);
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                        CommandType.ADD_INTERFACE_REFS, cmd));
                if (dhcpsDeploying.getEnableDHCP()) {
                    cmd = String.format("dhcpd enable %s", deployingName);
                    cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                            CommandType.ADD_INTERFACE_REFS, cmd));
                }                    
            } else {
                String deployedName = dhcps.getIntf().getName();
                ConfigEntity latestInterface = context.fetchLatestEntity(AddressableNetworkInterface.class,
                        dhcps.getIntf().getUuid());
                // When the latest interface entity for this UUID is in COMMITTED state, the pool
                // and enable lines are emitted again with no removal line, whatever changed in the
                // server itself.
                if (ObjectState.COMMITTED.equals(latestInterface.getObjectState())) {
                    // interface has been changed, so simply add the latest config.
                    String cmd = String.format("dhcpd address %s %s",
                            dhcpsDeploying.getAddressPool(), deployingName);
                    cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                            CommandType.ADD_INTERFACE_REFS, cmd));
                    if (dhcpsDeploying.getEnableDHCP()) {
                        cmd = String.format("dhcpd enable %s", deployingName);
                        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                CommandType.ADD_INTERFACE_REFS, cmd));
                    }
                } else {
                    // Example: pool P1 on inside changed to P2 with DHCP enabled gives no dhcpd
                    // address P1 inside, dhcpd address P2 inside, dhcpd enable inside. The removal
                    // uses the deployed interface name and the additions use the latest one.
                    if (!dhcps.getAddressPool().equals(dhcpsDeploying.getAddressPool())) {
                        // change address + enable
                        String cmd = String.format("no dhcpd address %s %s",
                                dhcps.getAddressPool(), deployedName);
                        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                CommandType.REMOVE_INTERFACE_REFS, cmd));
                        cmd = String.format("dhcpd address %s %s",
                                dhcpsDeploying.getAddressPool(), deployingName);
                        cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                CommandType.ADD_INTERFACE_REFS, cmd));
                        if (dhcpsDeploying.getEnableDHCP()) {
                            cmd = String.format("dhcpd enable %s", deployingName);
                            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                    CommandType.ADD_INTERFACE_REFS, cmd));
                        }
                    } else {
                        // Same pool: only a flipped enable flag emits a line, and the disable form
                        // uses the deployed interface name.
                        if (dhcps.getEnableDHCP() != dhcpsDeploying.getEnableDHCP()) {
                            if (dhcpsDeploying.getEnableDHCP()) {
                                String cmd = String.format("dhcpd enable %s", deployingName);
                                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                        CommandType.ADD_INTERFACE_REFS, cmd));
                            } else {
                                String cmd = String.format("no dhcpd enable %s", deployedName);
                                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                        CommandType.REMOVE_INTERFACE_REFS, cmd));
                            }
                        }
                    }
                }
            }
        }

        Set<Map.Entry<String, DHCPServer>> entrySet = deployedServers.entrySet();
        // Dropped servers lose only their address line; no separate no dhcpd enable line is
        // emitted, and the commands still carry the committed container's UUID.
        for (Map.Entry<String, DHCPServer> entry : entrySet) {
            // remove deleted servers
            String cmd = String.format("no dhcpd address %s %s",
                    entry.getValue().getAddressPool(),
                    entry.getValue().getIntf().getName());
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                    CommandType.REMOVE_INTERFACE_REFS, cmd));
        }
    }
}
