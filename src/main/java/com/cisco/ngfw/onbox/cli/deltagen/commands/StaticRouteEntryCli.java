/*
 * Produces "route" or "ipv6 route" lines for a static route entry, one per destination network, in
 * the form prefix, interface name, network, gateway value, metric. Delete negates every deployed
 * network, and every other action diffs the deployed entry against the deploying one. Interface,
 * gateway and network references are resolved through the runtime, with true for the deploying
 * side and false for the deployed side. getNetworkForCli formats each network both for the printed
 * command and as the key used to match networks between the two versions.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.backend.models.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.LinkedHashSet;
import java.util.List;

public class StaticRouteEntryCli extends GenericDeployingObjectCli<StaticRouteEntry> {

    /**
     * Returns delta CLI lines.
     *
     * @param deltaCliRuntime
     */
    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // A delete with no deployed entry has nothing to negate, so it adds no lines.
        if (deployingAction == ActionType.DEL) {
            if (null == deployedObject) {
                return;
            }
            // Use the deployed object by delete operation for resolving references.
            generateDeleteLines(deltaCliRuntime, deployedObject, cliLines);
        } else {
            // When StaticRouteEntry is modified than interface/gateway/networks etc might
            // be changed. Interface and gateway removal might change dynamic reference cli
            // lines.
            generateObjectDiffLines(deltaCliRuntime, cliLines);
        }
    }

    /**
     * Reached for CREATE, EDIT and any other non-DEL action; a null deployed object is treated as
     * a fresh deployment.
     */
    protected void generateObjectDiffLines(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {

        // Collects the formatted deployed networks; insertion order is kept so leftover "no" lines
        // follow the deployed order.
        LinkedHashSet<String> deployedNetworks = new LinkedHashSet<String>();
        // Any IP type other than IPv4 takes the IPv6 prefix.
        String deployingPrefix = deployingObject.getIpType().equals(StaticRouteEntry.IPType.IPv4) ? "route" : "ipv6 route";

        final AddressableNetworkInterface resolvedDeployingInterface = deltaCliRuntime
                .resolveReferencedEntity(deployingObject.getIface(), true);
        final NetworkObject resolvedDeployingGateway = deltaCliRuntime
                .resolveReferencedEntity(deployingObject.getGateway(), true);

        if (null == deployedObject) {
            // New deployment of StaticRouteEntry
            for (NetworkObject network : deployingObject.getNetworks()) {
                NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network, true);
                final String networkStr = getNetworkForCli(resolvedNetwork);
                String cmd = String.format("%s %s %s %s %d", deployingPrefix, resolvedDeployingInterface.getName(),
                        networkStr, resolvedDeployingGateway.getValue(), deployingObject.parseMetricValue());
                cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));

            }
        } else {
            // delta observed in IfaceUUIDs<||>, gateway<||>, metric fields
            String deployedPrefix = deployedObject.getIpType().equals(StaticRouteEntry.IPType.IPv4) ? "route" : "ipv6 route";

            final AddressableNetworkInterface resolvedDeployedInterface = deltaCliRuntime
                    .resolveReferencedEntity(deployedObject.getIface(), false);
            final NetworkObject resolvedDeployedGateway = deltaCliRuntime
                    .resolveReferencedEntity(deployedObject.getGateway(), false);

            // Every line embeds the interface, gateway and metric, so if any one of them differs,
            // no deployed line can be kept. Interfaces are compared by UUID and gateways by value.
            if (!resolvedDeployedInterface.getUuid().equals(resolvedDeployingInterface.getUuid())
                    || !resolvedDeployedGateway.getValue().equals(resolvedDeployingGateway.getValue())
                    || deployedObject.parseMetricValue() != deployingObject.parseMetricValue()) {
                /*
                 * Delete all deployed networks and add all deploying networks.
                 */
                for (NetworkObject network : deployedObject.getNetworks()) {
                    NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network,
                            false);
                    String networkStr = getNetworkForCli(resolvedNetwork);
                    // The negation is built entirely from deployed values so it matches the line
                    // as it was configured.
                    String cmd = String.format("no %s %s %s %s %d", deployedPrefix, resolvedDeployedInterface.getName(),
                            networkStr, resolvedDeployedGateway.getValue(), deployedObject.parseMetricValue());
                    cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                }
                for (NetworkObject network : deployingObject.getNetworks()) {
                    NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network,
                            true);
                    String networkStr = getNetworkForCli(resolvedNetwork);
                    String cmd = String.format("%s %s %s %s %d", deployingPrefix, resolvedDeployingInterface.getName(),
                            networkStr, resolvedDeployingGateway.getValue(), deployingObject.parseMetricValue());
                    cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                }
            } else {
                /*
                 * No change in interface, gateway or metric. Delete only disappeared and add
                 * only for appeared networks. Do neither for common networks.
                 */
                for (NetworkObject network : deployedObject.getNetworks()) {
                    // Networks are matched by their formatted CLI string, not by object identity.
                    NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network,
                            false);
                    String networkStr = getNetworkForCli(resolvedNetwork);
                    deployedNetworks.add(networkStr);
                }

                for (NetworkObject network : deployingObject.getNetworks()) {
                    NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network,
                            true);
                    String networkStr = getNetworkForCli(resolvedNetwork);
                    if (deployedNetworks.contains(networkStr)) {
                        // Removing each matched network leaves only the disappeared ones for the
                        // negation loop below. For example, deployed {A,B} and deploying {B,C} add
                        // C first and then negate A.
                        deployedNetworks.remove(networkStr);
                    } else {
                        String cmd = String.format("%s %s %s %s %d", deployingPrefix, resolvedDeployingInterface.getName(),
                                networkStr, resolvedDeployingGateway.getValue(), deployingObject.parseMetricValue());
                        cliLines.add(new CliLine(0, cmd, CliLine.CommandType.ADD_INTERFACE_REFS));
                    }
                }
                for (String networkStr : deployedNetworks) {
                    // Here the add lines come before the negations, unlike the full-replace branch
                    // above.
                    String cmd = String.format("%s %s %s %s %d", deployedPrefix, resolvedDeployedInterface.getName(),
                            networkStr, resolvedDeployedGateway.getValue(), deployedObject.parseMetricValue());
                    cliLines.add(new CliLine(0, "no " + cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
                }
            }
        }
    }

    /**
     * Negates every network of the given entry using its own interface, gateway and metric, all
     * resolved on the deployed side.
     */
    protected void generateDeleteLines(final DeltaCliRuntime deltaCliRuntime, StaticRouteEntry staticRouteEntry,
            List<CliLine> cliLines) {
        final AddressableNetworkInterface resolvedInterface = deltaCliRuntime
                .resolveReferencedEntity(staticRouteEntry.getIface(), false);
        final NetworkObject resolvedGateway = deltaCliRuntime
                .resolveReferencedEntity(staticRouteEntry.getGateway(), false);
        for (NetworkObject network : staticRouteEntry.getNetworks()) {
            NetworkObject resolvedNetwork = deltaCliRuntime.resolveReferencedEntity(network, false);
            String prefix = StaticRouteEntry.IPType.IPv4 == staticRouteEntry.getIpType() ? "no route" : "no ipv6 route";
            final String networkStr = getNetworkForCli(resolvedNetwork);
            String cmd = String.format("%s %s %s %s %d", prefix, resolvedInterface.getName(), networkStr,
                    resolvedGateway.getValue(), staticRouteEntry.parseMetricValue());
            cliLines.add(new CliLine(0, cmd, CliLine.CommandType.REMOVE_INTERFACE_REFS));
        }
    }

    /**
     * returns the network in expected format of CLI IPv4 - 203.0.113.4 255.255.255.0
     * IPv6 - 2001:db8:0:0:0:0:0:5/128 2001:db8::5
     *
     * @param network
     * @return
     */
    private String getNetworkForCli(NetworkObject network) {
        if (NetworkObjectUtils.isIPV4(network)) {
            StringBuilder sb = new StringBuilder(NetworkObjectUtils.getIPAddress(network).toString());
            sb.append(" ");
            String maskStr = null;
            String[] parts = network.getValue().split("/");
            if (parts.length == 2) {
                maskStr = parts[1];
                if ("0".equals(maskStr) || "0.0.0.0".equals(maskStr)) {
                    sb.append("0.0.0.0");
                } else {
                    sb.append(NetworkObjectUtils.getMask(network).getIpString());
                }
            } else {
                if (NetworkObjectUtils.getIPAddress(network).toString().equals("0.0.0.0")) {
                    sb.append("0.0.0.0");
                } else {
                    sb.append("255.255.255.255");
                }
            }
            return sb.toString();
        } else if (network.getSubType().equals(NetworkObjectType.HOST)) {
            // A non-IPv4 host gets an explicit /128, so "2001:db8::5" becomes "2001:db8::5/128";
            // other IPv6 values are passed through unchanged.
            return network.getValue() + "/128";
        } else {
            return network.getValue();
        }
    }

}
