/*
 * Builds CLI lines for RA VPN NAT exemption. The lines cover named network object-groups for the
 * inside networks and for the client address pools, NAT exemption rules that pair each inside
 * interface with the outside interface across those groups, and the matching "no" lines that
 * remove each of them. Four helpers derive every group name from the VPN name. The lines that
 * create groups, the rules that reference them and the lines that delete them therefore agree
 * whenever they are given the same VPN name. Rules are appended to the runtime's own line list and
 * group lines to a list the caller passes in. Creating rules resolves interfaces against the
 * deploying configuration, and removing them resolves against the deployed one.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.AnyConnectNatExemptGen;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.SToSConnectionProfileCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to generate various CLIs for NAT Exempt rules for RA VPNs.
 *
 */
public class RaVpnNatExemptCliGen {

    private static Logger logger = LoggerFactory.getLogger(RaVpnNatExemptCliGen.class);
    private static final String ANY = "any";

    /**
     * Each group name is the VPN name, a pipe and a fixed suffix; for example, VPN name "corp"
     * gives "corp|natIpv4Grp". The four suffixes must stay distinct because the create and negate
     * paths rebuild these names independently.
     */
    public static String getNatIpv4NetworkObjectGroupName(String vpnName) {
        return vpnName + "|natIpv4Grp";
    }
    public static String getNatIpv6NetworkObjectGroupName(String vpnName) {
        return vpnName + "|natIpv6Grp";
    }
    public static String getNatIpv4AddressPoolGrpName(String vpnName) {
        return vpnName + "|natIpv4PoolGrp";
    }
    public static String getNatIpv6AddressPoolGrpName(String vpnName) {
        return vpnName + "|natIpv6PoolGrp";
    }

    /**
     * Generates AnyConnect specific NAT Exempt rules with VPN Address Pool and
     * VPN Client Inside Networks.
     */
    public static void generateNatExemptRules(DeltaCliRuntime deltaCliRuntime,
                                              Set<NetworkObject> ipv4LocalAddressPool,
                                              Set<NetworkObject> ipv6LocalAddressPool,
                                              InterfaceBase outsideInterface,
                                              SortedSet<InterfaceBase> insideInterfaces,
                                              String ipv4InsideNwGrpName,
                                              String ipv6InsideNwGrpName,
                                              String vpnName) {

        // Nothing is emitted when the runtime has no line list; the rule writer fetches the same
        // list again on its own.
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        if (cliLines != null) {
            // A family gets rules only if it has at least one pool object and a non-null
            // inside-network group name. For example, an IPv4-only pool set with a non-null
            // ipv6InsideNwGrpName still yields IPv4 rules only. The pool group name is rebuilt
            // from vpnName, so it must match the name used by generateNwObjGrpCliForAddressPools.
            if (ipv4LocalAddressPool != null && ipv4LocalAddressPool.size() > 0 && ipv4InsideNwGrpName != null) {
                addNatExemptRules(deltaCliRuntime, outsideInterface, insideInterfaces, ipv4InsideNwGrpName, getNatIpv4AddressPoolGrpName(vpnName));
            }
            if (ipv6LocalAddressPool != null && ipv6LocalAddressPool.size() > 0 && ipv6InsideNwGrpName != null) {
                addNatExemptRules(deltaCliRuntime, outsideInterface, insideInterfaces, ipv6InsideNwGrpName, getNatIpv6AddressPoolGrpName(vpnName));
            }
        }
    }

    /**
     * Returns a two-element array of group names, with IPv4 at index 0 and IPv6 at index 1, and
     * null for a family whose inside networks resolved to nothing. Group CLI goes into cliLines
     * only when isCreate is true, so a caller can get the names for building or negating rules
     * without emitting any group lines.
     */
    public static String[] generateNwObjGrpCliForInsideNetworks(Collection<NetworkObjectBase> insideNetworks,
                                                                String vpnName,
                                                                DeltaCliRuntime deltaCliRuntime,
                                                                List<CliLine> cliLines,
                                                                boolean isForDeploying,
                                                                boolean isCreate) {

        String ipv4GrpName;
        String ipv6GrpName;
        String[] ipv4v6GrpNames = new String[2];

        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();

        // Fills the two lists in place; isForDeploying selects which configuration the references
        // are resolved against.
        SToSConnectionProfileCli.resolveToNetworkObjects(insideNetworks,
                                                         isForDeploying,
                                                         deltaCliRuntime,
                                                         ipv4NetworkObjects,
                                                         ipv6NetworkObjects);

        // No point in generating a CLI if the resolved op is empty
        ipv4GrpName = ipv4NetworkObjects.isEmpty() ? null : getNatIpv4NetworkObjectGroupName(vpnName);
        ipv6GrpName = ipv6NetworkObjects.isEmpty() ? null : getNatIpv6NetworkObjectGroupName(vpnName);

        ipv4v6GrpNames[0] = ipv4GrpName;
        ipv4v6GrpNames[1] = ipv6GrpName;

        // A null name doubles as the empty marker, so a family with no resolved objects never gets
        // an object-group line.
        if (ipv4v6GrpNames[0] != null && isCreate) {
            generateNetworkObjectGroupCli(cliLines, ipv4NetworkObjects, ipv4GrpName);
        }

        if (ipv4v6GrpNames[1] != null && isCreate) {
            generateNetworkObjectGroupCli(cliLines, ipv6NetworkObjects, ipv6GrpName);
        }

        return ipv4v6GrpNames;
    }

    /**
     * Generate CLI for Network Objects in CLI lines.
     */
    public static void generateNetworkObjectGroupCli(List<CliLine> cliLines, List<NetworkObject> networkObjects, String ipGrpName) {

        // The header is written at indent 0 and each member at indent 1; member lines use the
        // constructor without a command type. An empty list still produces a header with no
        // members.
        cliLines.add(new CliLine(0, "object-group network " + ipGrpName, CliLine.CommandType.VPN_TUNNEL_GROUP));
        for (NetworkObject networkObject : networkObjects) {
            cliLines.add(new CliLine(1, "network-object object " + NetworkObjectCli.getLinaCliName(networkObject)));
        }
    }

    /**
     * Generate CLI for IPV4 & IPV6 Network Objects in CLI lines.
     */
    public static void generateNwObjGrpCliForAddressPools(List<CliLine> cliLines,
                                                          Set<NetworkObject> ipv4AddressPoolSet,
                                                          Set<NetworkObject> ipv6AddressPoolSet,
                                                          String ipv4GrpName,
                                                          String ipv6GrpName,
                                                          String vpnName) {

        if (cliLines == null) {
            cliLines = new ArrayList<>();
        }

        // ipv4GrpName and ipv6GrpName are only tested for null, which ties each pool group to the
        // presence of an inside-network group, while the group actually written is named from
        // vpnName. Each set is copied to a list in the set's own iteration order.
        if (ipv4AddressPoolSet != null && ipv4AddressPoolSet.size() > 0 && ipv4GrpName != null) {
            generateNetworkObjectGroupCli(cliLines, new ArrayList<>(ipv4AddressPoolSet), getNatIpv4AddressPoolGrpName(vpnName));
        }
        if (ipv6AddressPoolSet != null && ipv6AddressPoolSet.size() > 0 && ipv6GrpName != null) {

            generateNetworkObjectGroupCli(cliLines, new ArrayList<>(ipv6AddressPoolSet), getNatIpv6AddressPoolGrpName(vpnName));
        }
    }

    /**
     * Builds rules that create the exemption, resolving interfaces against the deploying
     * configuration.
     */
    protected static void addNatExemptRules(DeltaCliRuntime deltaCliRuntime,
                                            InterfaceBase outsideInterface,
                                            SortedSet<InterfaceBase> insideInterfaces,
                                            String natNetworkName,
                                            String poolName) {
        generateNatExemptRuleCli(deltaCliRuntime, outsideInterface, insideInterfaces, natNetworkName, poolName, Boolean.FALSE, Boolean.TRUE);
    }

    private static void generateNatExemptRuleCli(DeltaCliRuntime deltaCliRuntime,
                                                 InterfaceBase outsideInterface,
                                                 SortedSet<InterfaceBase> insideInterfaces,
                                                 String natNetworkName,
                                                 String poolName,
                                                 boolean isNegate,
                                                 boolean isForDeploying) {

        // Without an outside interface no rule can be built, so the call logs an error and emits
        // nothing.
        if (outsideInterface == null) {
            logger.error("Validation error: null found for outside interface");
            return;
        }

        // The outside interface is resolved once, before the loop. If it fails to resolve, every
        // iteration is skipped and no lines are added. The SortedSet's order fixes the order of
        // the emitted rules.
        InterfaceBase outsideIntf = deltaCliRuntime.resolveReferencedEntity(outsideInterface, isForDeploying);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        if (insideInterfaces != null) {
            for (InterfaceBase insideIntf : insideInterfaces) {
                insideIntf = deltaCliRuntime.resolveReferencedEntity(insideIntf, isForDeploying);
                if ((insideIntf == null) || (outsideIntf == null)) { // skip interfaces that could not be resolved
                    continue;
                }
                // isNegate selects both the command type and the negated form of the line; one
                // line is added for each inside interface that resolved.
                cliLines.add(AnyConnectNatExemptGen.generateOneNatExemptLine(
                        insideIntf,
                        outsideIntf,
                        natNetworkName,
                        poolName,
                        (isNegate)? CliLine.CommandType.NO_VPN_TUNNEL_GROUP : CliLine.CommandType.VPN_TUNNEL_GROUP,
                        isNegate
                ));
            }
        }
    }

    /**
     * Removal resolves interfaces against the deployed configuration (isForDeploying false) and
     * marks each line as a negation.
     */
    private static void negateDeployedNatExemptRules(DeltaCliRuntime deltaCliRuntime,
                                                     InterfaceBase outsideIntf,
                                                     SortedSet<InterfaceBase> insideInterfaces,
                                                     String natNetworkName,
                                                     String poolName) {
        generateNatExemptRuleCli(deltaCliRuntime, outsideIntf, insideInterfaces, natNetworkName, poolName, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Mirrors generateNatExemptRules for removal. Each family is gated on a flag saying whether
     * the pool set from all CPs and GPs is empty, and an empty group name is treated like null.
     */
    public static void negateNatExemptRules(DeltaCliRuntime deltaCliRuntime,
                                            boolean isEmptyIpv4PoolSetFromAllCPsAndGPs,
                                            boolean isEmptyIpv6PoolSetFromAllCPsAndGPs,
                                            InterfaceBase outsideInterface,
                                            SortedSet<InterfaceBase> insideInterfaces,
                                            String vpnName,
                                            String ipv4InsideNwGrpName,
                                            String ipv6InsideNwGrpName) {

        if (!isEmptyIpv4PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv4InsideNwGrpName)) {
            negateDeployedNatExemptRules(deltaCliRuntime,
                                         outsideInterface,
                                         insideInterfaces,
                                         ipv4InsideNwGrpName,
                                         getNatIpv4AddressPoolGrpName(vpnName));
        }
        if (!isEmptyIpv6PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv6InsideNwGrpName)) {
            negateDeployedNatExemptRules(deltaCliRuntime,
                                         outsideInterface,
                                         insideInterfaces,
                                         ipv6InsideNwGrpName,
                                         getNatIpv6AddressPoolGrpName(vpnName));
        }
    }

    /**
     * Uses the same condition that negateNatExemptRules applies to IPv4 rules, so the IPv4 pool
     * group is removed exactly when its rules are.
     */
    public static void negateNwObjectGrpCliForIpv4PoolSet(List<CliLine> cliLines,
                                                          boolean isEmptyIpv4PoolSetFromAllCPsAndGPs,
                                                          String ipv4InsideNwGrpName,
                                                          String vpnName) {
        if (!isEmptyIpv4PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv4InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv4AddressPoolGrpName(vpnName));
        }
    }

    /**
     * Uses the same condition that negateNatExemptRules applies to IPv6 rules, so the IPv6 pool
     * group is removed exactly when its rules are.
     */
    public static void negateNwObjectGrpCliForIpv6PoolSet(List<CliLine> cliLines,
                                                          boolean isEmptyIpv6PoolSetFromAllCPsAndGPs,
                                                          String ipv6InsideNwGrpName,
                                                          String vpnName) {
        if (!isEmptyIpv6PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv6InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv6AddressPoolGrpName(vpnName));
        }
    }

    /**
     * The group-name argument is only checked for being non-empty; the group that is removed is
     * named from vpnName.
     */
    public static void negateNwObjectGrpCliForIpv4InsideNw(List<CliLine> cliLines,
                                                           String ipv4InsideNwGrpName,
                                                           String vpnName) {
        if (!Strings.isNullOrEmpty(ipv4InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv4NetworkObjectGroupName(vpnName));
        }
    }

    public static void negateNwObjectGrpCliForIpv6InsideNw(List<CliLine> cliLines,
                                                           String ipv6InsideNwGrpName,
                                                           String vpnName) {
        if (!Strings.isNullOrEmpty(ipv6InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv6NetworkObjectGroupName(vpnName));
        }
    }

    /**
     * Negate the CLI for a Network Object.
     */
    private static void negateNwObjGrpCli(List<CliLine> cliLines, String ipNwGrpName) {
        if (cliLines == null) {
            cliLines = new ArrayList<>();
        }
        // Removal lines go at indent 0 with NO_VPN_TUNNEL_GROUP, the same type used when exemption
        // rules are negated.
        if (!Strings.isNullOrEmpty(ipNwGrpName)) {
            cliLines.add(new CliLine(0, "no object-group network " + ipNwGrpName, CliLine.CommandType.NO_VPN_TUNNEL_GROUP));
        }
    }
}
