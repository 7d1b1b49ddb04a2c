/*
 * Computes DHCP server commands for a container by comparing its deployed and deploying states,
 * either of which may be null. Work runs in a fixed order: entity resolution, then the auto_config
 * interface, then the DNS and WINS pairs, then address pools and enable flags for each interface.
 * Each part sorts its change into add, delete, replace or no change, and a replace emits the
 * removal of the old value before the addition of the new one. Removals are tagged
 * REMOVE_INTERFACE_REFS and additions ADD_INTERFACE_REFS. Servers on the two sides are matched by
 * interface UUID.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DHCPServer;
import com.cisco.ngfw.onbox.models.DHCPServerContainer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DHCPServerContainerCli extends GenericDeployingObjectCli<DHCPServerContainer> {

    /*
     * need to distinguish DNS/WINS from DHCPS server auto config in CLI generation
     */
    enum DeployAction {
        DELETE_CLI, // deploy CLI for deleting pair of DNS/WINS or dhcpd auto_config
        ADD_CLI, // deploy CLI for adding pair of DNS/WINS or dhcpd auto_config
        REPLACE_CLI, // deploy set of delete CLI and set of add CLI, for those changing pairs of DNS/WINS or changing auto_config interface
        NO_CHANGE_CLI // deploy nothing
    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // The base class resolves the entities here; the diff steps below read deployedObject and
        // deployingObject only after this call.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        // The auto_config, DNS and WINS lines are appended before any address pool lines.
        generateAutoConfigDiffLines(deltaCliRuntime, cliLines);
        generateServerDiffLines(deltaCliRuntime, cliLines);
    }

    /**
     * This method will compare the diff between deployed autoConfig interface's UUID and deploying autoConfig interface's UUID. If they
     * are not identical, so the previous autoConfig command should be removed than adding a new autoConfig command.
     * The DNS and WINS server pairs are compared the same way.
     *
     * @param deltaCliRuntime
     * @param cliLines
     */
    private void generateAutoConfigDiffLines(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {
        processAutoConfigCLI(deltaCliRuntime, cliLines);
        // Either side may be null, so each value goes through a null check; a null deploying side
        // passes nulls, which turns an existing pair into a deletion.
        processServerCLI(deltaCliRuntime, cliLines, "dns", (deployedObject == null ? null : deployedObject.getPrimaryDNS()),
                (deployedObject == null ? null : deployedObject.getSecondaryDNS()), (deployingObject == null ? null : deployingObject
                        .getPrimaryDNS()), (deployingObject == null ? null : deployingObject.getSecondaryDNS()));
        processServerCLI(deltaCliRuntime, cliLines, "wins", (deployedObject == null ? null : deployedObject.getPrimaryWINS()),
                (deployedObject == null ? null : deployedObject.getSecondaryWINS()), (deployingObject == null ? null : deployingObject
                        .getPrimaryWINS()), (deployingObject == null ? null : deployingObject.getSecondaryWINS()));
    }

    private void processAutoConfigCLI(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {
        DeployAction autoConfigDeployAction = DeployAction.NO_CHANGE_CLI;

        AddressableNetworkInterface resolvedDeployedDefaultInterface = null;
        AddressableNetworkInterface resolvedDeployingDefaultInterface = null;
        if (deployedObject != null) { // Update DHCPServer object
            if (deployedObject.getAutoConfig()) {
                // A null deployingObject means the container is removed, so auto_config is deleted.
                if (deployingObject != null && deployingObject.getAutoConfig()) {
                    // The deployed side resolves with false and the deploying side with true, the
                    // same flag convention used for the servers further down.
                    resolvedDeployedDefaultInterface = deltaCliRuntime.resolveReferencedEntity(
                            deployedObject.getDefaultInterface(), false);
                    resolvedDeployingDefaultInterface = deltaCliRuntime.resolveReferencedEntity(
                            deployingObject.getDefaultInterface(), true);
                    // Only a different interface UUID triggers a replace; auto_config on the same
                    // interface emits nothing.
                    if (!resolvedDeployedDefaultInterface.getUuid().equals(resolvedDeployingDefaultInterface.getUuid())) {
                        autoConfigDeployAction = DeployAction.REPLACE_CLI;
                    }
                } else {
                    autoConfigDeployAction = DeployAction.DELETE_CLI;
                }
            } else {
                if (deployingObject != null && deployingObject.getAutoConfig()) {
                    autoConfigDeployAction = DeployAction.ADD_CLI;
                }
            }
        } else { // Create DHCPServer object
            if (deployingObject != null && deployingObject.getAutoConfig()) {
                autoConfigDeployAction = DeployAction.ADD_CLI;
            }
        }
        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.DELETE_CLI) {
            // On DELETE_CLI the deployed interface was not resolved above, so it is resolved here
            // before its name is used.
            if (resolvedDeployedDefaultInterface == null) {
                resolvedDeployedDefaultInterface = deltaCliRuntime.resolveReferencedEntity(
                        deployedObject.getDefaultInterface(), false);
            }
            // Example: auto_config moving from interface inside to dmz emits "no dhcpd auto_config
            // inside" and then "dhcpd auto_config dmz".
            String cmd = String.format("no dhcpd auto_config %s", resolvedDeployedDefaultInterface.getName());
            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
        }
        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.ADD_CLI) {
            // On ADD_CLI the deploying interface was not resolved above, so it is resolved here.
            if (resolvedDeployingDefaultInterface == null) {
                resolvedDeployingDefaultInterface = deltaCliRuntime.resolveReferencedEntity(
                        deployingObject.getDefaultInterface(), true);
            }
            String cmd = String.format("dhcpd auto_config %s", resolvedDeployingDefaultInterface.getName());
            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
        }
    }

    private void processServerCLI(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines, String server, String deployedPrimary,
            String deployedSecondary, String deployingPrimary, String deployingSecondary) {
        // Starts as no change; only the checks below can raise it to add, delete or replace.
        DeployAction autoConfigDeployAction = DeployAction.NO_CHANGE_CLI;

        if (deployedObject != null) { // Update DHCPServer object
            if (StringUtils.isNotBlank(deployedPrimary)) {
                if (StringUtils.isNotBlank(deployingPrimary)) {
                    if (!deployedPrimary.equals(deployingPrimary)) {
                        autoConfigDeployAction = DeployAction.REPLACE_CLI;
                    } else if (StringUtils.isNotBlank(deployedSecondary)) {
                        if (!deployedSecondary.equals(deployingSecondary)) {
                            autoConfigDeployAction = DeployAction.REPLACE_CLI;
                        }
                    } else {
                        if (StringUtils.isNotBlank(deployingSecondary)) {
                            autoConfigDeployAction = DeployAction.REPLACE_CLI;
                        }
                    }

                } else {
                    // Clearing the primary deletes the whole pair, even if a deploying secondary
                    // is still set.
                    autoConfigDeployAction = DeployAction.DELETE_CLI;
                }
            } else {
                // Only the primary is checked, so a secondary with no primary is never added.
                if (deployingObject != null && StringUtils.isNotBlank(deployingPrimary)) {
                    autoConfigDeployAction = DeployAction.ADD_CLI;
                }
            }
        } else { // Create DHCPServer object
            if (deployingObject != null && StringUtils.isNotBlank(deployingPrimary)) {
                autoConfigDeployAction = DeployAction.ADD_CLI;
            }
        }

        if (autoConfigDeployAction == DeployAction.REPLACE_CLI || autoConfigDeployAction == DeployAction.DELETE_CLI) {
            StringBuilder cmd = new StringBuilder("no dhcpd ");
            cmd.append(server);
            cmd.append(" ");
            cmd.append(deployedPrimary);
            if (StringUtils.isNotBlank(deployedSecondary)) {
                cmd.append(" ");
                cmd.append(deployedSecondary);
            }

            cliLines.add(new CliLine(0, cmd.toString(), CliLine.CommandType.REMOVE_INTERFACE_REFS));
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
            cliLines.add(new CliLine(0, cmd.toString(), CliLine.CommandType.ADD_INTERFACE_REFS));
        }
    }

    protected void generateServerDiffLines(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {
        // Servers keyed by interface UUID; deployed servers matched by a deploying one are removed
        // from the map, so the ones left over are deleted at the end
        Map<String, DHCPServer> deployedServers = new HashMap<String, DHCPServer>();
        Map<String, DHCPServer> deployingServers = new HashMap<String, DHCPServer>();

        // Each server's interface reference is replaced in place with the resolved entity, so the
        // UUIDs and names used below come from the resolved interfaces.
        if (deployedObject != null) { // Update DHCPServer object
            for (DHCPServer dhcpServer : deployedObject.getServers()) {
                dhcpServer.setIntf(deltaCliRuntime.resolveReferencedEntity(dhcpServer.getIntf(), false));
                deployedServers.put(dhcpServer.getIntf().getUuid(), dhcpServer);
            }
        }
        if (deployingObject != null) {
            for (DHCPServer dhcpServer : deployingObject.getServers()) { // Create or update DHCPServer object
                dhcpServer.setIntf(deltaCliRuntime.resolveReferencedEntity(dhcpServer.getIntf(), true));
                // Two servers on the same interface UUID collapse into one map entry, and the
                // later one wins.
                deployingServers.put(dhcpServer.getIntf().getUuid(), dhcpServer);
            }
        }

        Iterator<Map.Entry<String, DHCPServer>> entries = deployingServers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, DHCPServer> entry = entries.next();
            String deployingName = entry.getValue().getIntf().getName();

            // Using remove instead of get marks the deployed server as matched, so the final loop
            // does not delete it.
            DHCPServer deployedServer = deployedServers.remove(entry.getKey());
            // This is the same server as entry.getValue().
            DHCPServer deployingServer = deployingServers.get(entry.getKey());
            // An interface that had no deployed server gets its pool line, followed by an enable
            // line only when DHCP is enabled.
            if (deployedServer == null) {
                String cmd = String.format("dhcpd address %s %s", deployingServer.getAddressPool(), deployingName);
                cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                if (deployingServer.getEnableDHCP()) {
                    cmd = String.format("dhcpd enable %s", deployingName);
                    cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                }

            } else {
                String deployedName = deployedServer.getIntf().getName();
                // When the deployed interface is itself among the deploying entities, the pool and
                // enable lines are sent again in full, without comparing them to the deployed
                // values.
                if (null != deltaCliRuntime.getDeployingEntityByUuid(deployedServer.getIntf().getUuid())) {
                    String cmd = String.format("dhcpd address %s %s", deployingServer.getAddressPool(), deployingName);
                    cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                    if (deployingServer.getEnableDHCP()) {
                        cmd = String.format("dhcpd enable %s", deployingName);
                        cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                    }

                } else {
                    if (!deployedServer.getAddressPool().equals(deployingServer.getAddressPool())) {
                        String cmd = String.format("no dhcpd address %s %s", deployedServer.getAddressPool(), deployedName);
                        cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                        cmd = String.format("dhcpd address %s %s", deployingServer.getAddressPool(), deployingName);
                        cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                        if (deployingServer.getEnableDHCP()) {
                            cmd = String.format("dhcpd enable %s", deployingName);
                            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                        }

                    } else if (deployedServer.getEnableDHCP() != deployingServer.getEnableDHCP()) {
                        // if the state hasn't changed then we do nothing
                        // if the deployedServer is disabled but the deployingServer is enabled, then add an
                        // enabled item
                        if (deployingServer.getEnableDHCP()) {
                            String cmd = String.format("dhcpd enable %s", deployingName);
                            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                        } else {
                            // Disabling uses the deployed interface name.
                            String cmd = String.format("no dhcpd enable %s", deployedName);
                            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                        }
                    }
                }

            }
        }
        // The remaining entries are deployed servers with no deploying server on the same
        // interface UUID, which is every deployed server when deployingObject is null; each one
        // only has its address pool removed.
        Set<Map.Entry<String, DHCPServer>> entrySet = deployedServers.entrySet();
        for (Map.Entry<String, DHCPServer> entry : entrySet) {
            String cmd = String.format("no dhcpd address %s %s", entry.getValue().getAddressPool(), entry.getValue().getIntf().getName());
            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
        }
    }
}
