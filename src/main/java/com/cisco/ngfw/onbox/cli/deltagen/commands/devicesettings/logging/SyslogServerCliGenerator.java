/*
 * Builds "logging host" commands for syslog servers, either to add or remove whole sets or as a
 * delta between deploying and deployed sets. Servers are matched by IP address, and each server
 * and its interface are resolved through the runtime, with true for the deploying side and false
 * for the deployed side. A changed server is replaced by a removal of the old command followed by
 * an add of the new one. Add lines and removal lines are tagged with separate command types.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.devicesettings.logging;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyslogServerCliGenerator {
    /**
     * Written in place of an interface name when a server uses the management interface.
     */
    private static final String MGMT = "ngfw-management";
    public final static String LOGGING_HOST = "logging host ";

    /**
     * Emits one add line per server, resolving the interface only when the server refers to one.
     */
    public static List<CliLine> enableSyslogServer(final Set<SyslogServer> syslogServerList, final DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> tempCliLines = new ArrayList<>();
        for (SyslogServer syslogServer : syslogServerList) {
            syslogServer = deltaCliRuntime.resolveReferencedEntity(syslogServer, true);
            AddressableNetworkInterface deployingInterface = null;
            if (syslogServer.getDeviceInterface() != null) {
                deployingInterface = deltaCliRuntime.resolveReferencedEntity(
                    syslogServer.getDeviceInterface(), true);
            }
            tempCliLines.add(enableSyslogServer(syslogServer, deployingInterface));
        }
        return tempCliLines;
    }

    /**
     * Same as the add variant but resolved from the deployed side, emitting one "no" line per
     * server.
     */
    public static List<CliLine> disableSyslogServer(final Set<SyslogServer> syslogServerList, DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> tempCliLines = new ArrayList<>();
        for (SyslogServer syslogServer : syslogServerList) {
            syslogServer = deltaCliRuntime.resolveReferencedEntity(syslogServer, false);
            AddressableNetworkInterface intf = null;
            if (syslogServer.getDeviceInterface() != null) {
                intf = deltaCliRuntime.resolveReferencedEntity(syslogServer.getDeviceInterface() , false);
            }
            tempCliLines.add(disableSyslogServer(syslogServer, intf));
        }

        return tempCliLines;
    }

    /**
     * Emits replacement lines for servers present in both sets, add lines for new IPs, and after
     * them removal lines for IPs that were dropped.
     */
    public static List<CliLine> generateDelta(final Set<SyslogServer> deployingSyslogServerList, final Set<SyslogServer> deployedSyslogServerList, final DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> tempCliLines = new ArrayList<>();
        // Both maps are keyed by IP address, so two servers with the same IP collapse into the
        // last one put.
        Map<String, SyslogServer> deployedSyslogServersMap = new HashMap<>();
        for (SyslogServer deployedSyslogServer : deployedSyslogServerList) {
            deployedSyslogServer = deltaCliRuntime.resolveReferencedEntity(deployedSyslogServer, false);
            deployedSyslogServersMap.put(deployedSyslogServer.getSyslogServerIpAddress(), deployedSyslogServer);
        }

        Map<String, SyslogServer> deployingSyslogServersMap = new HashMap<>();
        for (SyslogServer deployingSyslogServer : deployingSyslogServerList) {
            deployingSyslogServer = deltaCliRuntime.resolveReferencedEntity(deployingSyslogServer, true);
            deployingSyslogServersMap.put(deployingSyslogServer.getSyslogServerIpAddress(), deployingSyslogServer);
        }

        for (SyslogServer deployingSyslogServer : deployingSyslogServerList) {
            deployingSyslogServer = deltaCliRuntime.resolveReferencedEntity(deployingSyslogServer, true);
            AddressableNetworkInterface deployingSyslogServerInterface = null;
            if (deployingSyslogServer.getDeviceInterface() != null) {
                deployingSyslogServerInterface = deltaCliRuntime.resolveReferencedEntity(
                       deployingSyslogServer.getDeviceInterface(), true);
            }
            final SyslogServer deployedSyslogServer = deployedSyslogServersMap.get(deployingSyslogServer.getSyslogServerIpAddress());
            boolean deployingObjectExistsinDeployedObjectsMap = deployedSyslogServer != null;
            if (deployingObjectExistsinDeployedObjectsMap) {
                AddressableNetworkInterface deployedSyslogServerInterface = deltaCliRuntime.resolveReferencedEntity(deployedSyslogServer.getDeviceInterface(), false);
                // Both interfaces absent counts as the same, and only one absent counts as
                // different.
                boolean interfaceUuidSame = false;
                if (deployingSyslogServerInterface != null && deployedSyslogServerInterface != null) {
                    interfaceUuidSame = deployingSyslogServerInterface.getUuid().equals(deployedSyslogServerInterface.getUuid());
                } else if (deployingSyslogServerInterface == null && deployedSyslogServerInterface == null) {
                    interfaceUuidSame = true;
                }

                final boolean portNumberSame = deployingSyslogServer.getPortNumber().equals(deployedSyslogServer.getPortNumber());
                final boolean protocolSame = deployingSyslogServer.getProtocol().equals(deployedSyslogServer.getProtocol());
                final boolean useManagementInterfaceSame = deployingSyslogServer.isUseManagementInterface() == deployedSyslogServer.isUseManagementInterface();

                // For example, the same interface and IP but port 514 changed to 1514 gives the
                // old command with "no" and then the new command.
                if (interfaceUuidSame && (!portNumberSame || !protocolSame)) {
                    tempCliLines.add(disableSyslogServer(deployedSyslogServer, deployedSyslogServerInterface));
                    tempCliLines.add(enableSyslogServer(deployingSyslogServer, deployingSyslogServerInterface));
                } else if ((!interfaceUuidSame && portNumberSame) || (!interfaceUuidSame && !portNumberSame) || !useManagementInterfaceSame) {
                    tempCliLines.add(disableSyslogServer(deployedSyslogServer, deployedSyslogServerInterface));
                    AddressableNetworkInterface deployingInterface = deltaCliRuntime.resolveReferencedEntity(deployingSyslogServerInterface, true);
                    tempCliLines.add(enableSyslogServer(deployingSyslogServer, deployingInterface));
                }
            } else {
                // An IP absent from the deployed set is simply added.
                AddressableNetworkInterface deployingInterface = deltaCliRuntime.resolveReferencedEntity(deployingSyslogServerInterface, true);
                tempCliLines.add(enableSyslogServer(deployingSyslogServer, deployingInterface));
            }
        }

        for (SyslogServer deployedSyslogServer : deployedSyslogServerList) {
            deployedSyslogServer = deltaCliRuntime.resolveReferencedEntity(deployedSyslogServer, false);
            // Deployed servers whose IP no longer appears among the deploying servers are removed.
            final boolean deployedObjectDoesNotExistInDeployingObjectMap = deployingSyslogServersMap.get(deployedSyslogServer.getSyslogServerIpAddress()) == null;
            if (deployedObjectDoesNotExistInDeployingObjectMap) {
                AddressableNetworkInterface deployedSyslogServerInterface = deltaCliRuntime.resolveReferencedEntity(deployedSyslogServer.getDeviceInterface(), false);
                tempCliLines.add(disableSyslogServer(deployedSyslogServer, deployedSyslogServerInterface));
            }
        }

        return tempCliLines;
    }

    private static CliLine enableSyslogServer(final SyslogServer syslogServer, final AddressableNetworkInterface deviceInterface) {
        return new CliLine(0, constructSyslogServerCommand(syslogServer, deviceInterface), CliLine.CommandType.ADD_INTERFACE_REFS);
    }

    private static CliLine disableSyslogServer(final SyslogServer syslogServer, final AddressableNetworkInterface  deviceInterface) {
        return new CliLine(0, "no " + constructSyslogServerCommand(syslogServer, deviceInterface), CliLine.CommandType.REMOVE_INTERFACE_REFS);
    }

    private static String constructSyslogServerCommand(final SyslogServer syslogServer, final AddressableNetworkInterface  deviceInterface) {
        StringBuilder sb = new StringBuilder();
        sb.append(LOGGING_HOST);

        if (syslogServer.isUseManagementInterface()) {
            sb.append(MGMT);
        } else if (deviceInterface != null) {
            sb.append(deviceInterface.getName());
        }
        sb.append(" ");

        sb.append(syslogServer.getSyslogServerIpAddress());
        sb.append(" ");

        sb.append(syslogServer.getProtocol());
        sb.append("/");

        sb.append(syslogServer.getPortNumber());

        return sb.toString();
    }
}
