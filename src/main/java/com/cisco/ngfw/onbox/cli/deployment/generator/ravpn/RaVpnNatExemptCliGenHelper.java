/*
 * Builds the NAT exemption CLI for a remote-access VPN. Group names are derived from the VPN name
 * plus a fixed suffix per address family and role, so create and negate paths can rebuild the same
 * names independently. The create path emits object groups for the inside networks and the address
 * pools and returns the inside group names. Those names are then passed to generateNatExemptRules,
 * which adds one exemption line per inside interface toward the outside interface. The negate
 * methods emit the matching "no" lines, resolving interfaces from their original rather than
 * latest entity versions.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.sts.SToSConnectionProfileCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AnyConnectNatExemptCliGenHelper;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaVpnNatExemptCliGenHelper {

    /**
     * Used only to report a missing outside interface while building exemption lines.
     */
    private static Logger logger = LoggerFactory.getLogger(RaVpnNatExemptCliGenHelper.class);

    private static final String ANY = "any";
    
    // Ipv4 inside network group
    public static String getNatIpv4NetworkObjectGroupName(String vpnName) {
        // For a VPN named "corp" this yields "corp|natIpv4Grp"; the other three name builders
        // follow the same pattern with their own suffixes.
        return vpnName + "|natIpv4Grp";
    }

    // Ipv6 inside network group
    public static String getNatIpv6NetworkObjectGroupName(String vpnName) {
        return vpnName + "|natIpv6Grp";
    }

    // Ipv4 address pool
    public static String getNatIpv4AddressPoolGrpName(String vpnName) {
        return vpnName + "|natIpv4PoolGrp";
    }

    // Ipv6 address pool
    public static String getNatIpv6AddressPoolGrpName(String vpnName) {
        return vpnName + "|natIpv6PoolGrp";
    }


    /**
     * For each address family, rules are added only when that family's pool set is non-empty and
     * an inside group name was supplied. A null cliCommands list makes the call do nothing. The
     * pool group name is rebuilt from the VPN name rather than passed in.
     */
    public static void generateNatExemptRules(DeltaGenContext deltaCliRuntime, 
                                                List<CliCommand> cliCommands,
                                                Set<NetworkObject> ipv4LocalAddressPool, 
                                                Set<NetworkObject> ipv6LocalAddressPool,
                                                InterfaceBase outsideInterface,
                                                SortedSet<InterfaceBase> insideInterfaces,
                                                String ipv4InsideNwGrpName,
                                                String ipv6InsideNwGrpName,
                                                RaVpn raVpn) {

        if (cliCommands != null) {
            // NAT exempt rules will be generated for ipv4/ipv6 only if they are present in
            // address pools/inside networks.
            if (ipv4LocalAddressPool != null && ipv4LocalAddressPool.size() > 0 && ipv4InsideNwGrpName != null) {
                // For example, an IPv4 pool of two objects with inside group "corp|natIpv4Grp" and
                // three inside interfaces appends three lines, each pairing that group with
                // "corp|natIpv4PoolGrp".
                addNatExemptRules(deltaCliRuntime, cliCommands, outsideInterface, insideInterfaces,
                        ipv4InsideNwGrpName, getNatIpv4AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
            }
            if (ipv6LocalAddressPool != null && ipv6LocalAddressPool.size() > 0 && ipv6InsideNwGrpName != null) {
                addNatExemptRules(deltaCliRuntime, cliCommands, outsideInterface, insideInterfaces,
                        ipv6InsideNwGrpName, getNatIpv6AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
            }
           
        }

    }

    /**
     * Returns a two-element array holding the IPv4 and then the IPv6 inside group name. An entry
     * is null when that family resolved to no network objects. Object-group commands are emitted
     * only when isCreate is true; otherwise only the names are computed, so callers can still pass
     * them on to the negate methods.
     */
    public static String[] generateNwObjGrpCliForInsideNetworks(Collection<NetworkObjectBase> insideNetworks,
                                                                RaVpn raVpn,
                                                                DeltaGenContext deltaCliRuntime,
                                                                List<CliCommand> cliLines,
                                                                boolean isForDeploying,
                                                                boolean isCreate) {
        String[] ipv4v6GrpNames = new String[2];

        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();

        // Fills the two lists from the inside networks; isForDeploying is passed through to this
        // resolution.
        SToSConnectionProfileCliGenerator.resolveToNetworkObjects(insideNetworks, isForDeploying, deltaCliRuntime,
                ipv4NetworkObjects, ipv6NetworkObjects);

        // A null name here is what later disables both the group commands and the exemption rules
        // for that family.
        String ipv4GrpName = ipv4NetworkObjects.isEmpty() ? null : getNatIpv4NetworkObjectGroupName(raVpn.getName());
        String ipv6GrpName = ipv6NetworkObjects.isEmpty() ? null : getNatIpv6NetworkObjectGroupName(raVpn.getName());
        ipv4v6GrpNames[0] = ipv4GrpName;
        ipv4v6GrpNames[1] = ipv6GrpName;

        if (ipv4v6GrpNames[0] != null && isCreate) {
            generateNetworkObjectGroupCli(cliLines, ipv4NetworkObjects, ipv4GrpName, raVpn.getUuid());
        }

        if (ipv4v6GrpNames[1] != null && isCreate) {
            generateNetworkObjectGroupCli(cliLines, ipv6NetworkObjects, ipv6GrpName, raVpn.getUuid());
        }

        return ipv4v6GrpNames;
    }

    /**
     * Emits the head "object-group network <name>" and then one sub-command per object, each
     * attached to the head through newSubCommand. An empty object list yields the head line alone.
     * The owner UUID tags every line.
     */
    public static void generateNetworkObjectGroupCli(List<CliCommand> cliLines,
                                                                                List<NetworkObject> networkObjects,
                                                                                String ipGrpName,
                                                                                String ownerUuid) {
        CliCommand headCommand = CliCommand.newCommand(ownerUuid, CommandType.VPN_TUNNEL_GROUP,
                "object-group network " + ipGrpName);
        cliLines.add(headCommand);
        for (NetworkObject networkObject : networkObjects) {
            cliLines.add(
                    headCommand.newSubCommand("network-object object " + NetworkObjectCliGenerator.getLinaCliName(networkObject)));
        }
    }

    /**
     * The group-name arguments act only as gates; the group actually emitted is always the pool
     * group name rebuilt from the VPN name. For example, a non-null ipv4GrpName and a one-object
     * IPv4 pool for "corp" give "object-group network corp|natIpv4PoolGrp" plus one network-object
     * line.
     */
    public static void generateNwObjGrpCliForAddressPools(List<CliCommand> cliLines,
                                                    Set<NetworkObject> ipv4AddressPoolSet,
                                                    Set<NetworkObject> ipv6AddressPoolSet,
                                                    String ipv4GrpName, 
                                                    String ipv6GrpName,
                                                    RaVpn raVpn) {

        if (cliLines == null) {
            cliLines = new ArrayList<>();
        }

        if (ipv4AddressPoolSet != null && ipv4AddressPoolSet.size() > 0 && ipv4GrpName != null) {
            // The set is copied to a list, so the set's iteration order decides the order of the
            // network-object lines.
            generateNetworkObjectGroupCli(cliLines, new ArrayList<>(ipv4AddressPoolSet),
                    getNatIpv4AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
        if (ipv6AddressPoolSet != null && ipv6AddressPoolSet.size() > 0 && ipv6GrpName != null) {
            generateNetworkObjectGroupCli(cliLines, new ArrayList<>(ipv6AddressPoolSet),
                    getNatIpv6AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
    }

    protected static void addNatExemptRules(DeltaGenContext context, List<CliCommand> cliCommands,
                                            InterfaceBase outsideInterface,
                                            SortedSet<InterfaceBase> insideInterfaces,
                                            String natNetworkName,
                                            String poolName,
                                            String ownerUuid) {
        
        // Positive rules: isNegate is false and isForDeploying is true, so the latest interface
        // versions are used.
        generateNatExemptRuleCli(context, outsideInterface, cliCommands, insideInterfaces, natNetworkName, poolName,
                ownerUuid, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * isForDeploying chooses between the latest and the original entity versions in the context.
     * isNegate chooses the command type and is also passed through to the line builder.
     */
    private static void generateNatExemptRuleCli(DeltaGenContext context, InterfaceBase outsideInterface,
                                            List<CliCommand> cliCommands, 
                                            SortedSet<InterfaceBase> insideInterfaces, 
                                            String natNetworkName,
                                            String poolName, 
                                            String ownerUuid, 
                                            boolean isNegate, 
                                            boolean isForDeploying) {

        // Without an outside interface nothing is emitted for any inside interface; the error is
        // only logged.
        if (outsideInterface == null) {
            // Generate only if outside interface is present
            logger.error("Validation error: null found for outside interface");
            return;
        }
        // Resolved once before the loop; if the context returns null, the check in the loop skips
        // every inside interface.
        InterfaceBase outsideIntf = isForDeploying ? context.fetchLatestEntity(outsideInterface.getClass(),
                outsideInterface.getUuid()) : context.fetchOriginalEntity(outsideInterface.getClass(),
                        outsideInterface.getUuid());
        
        if (insideInterfaces != null) {
            
            for (InterfaceBase insideIntf: insideInterfaces) {
                
                // Reassigning the loop variable only replaces the local reference; the sorted set
                // itself is unchanged, and its ordering decides the order of the lines.
                insideIntf = isForDeploying
                        ? context.fetchLatestEntity(insideIntf.getClass(), insideIntf.getUuid())
                        : context.fetchOriginalEntity(insideIntf.getClass(), insideIntf.getUuid());
                
                // An interface that the context cannot resolve is skipped without logging.
                if (insideIntf != null && outsideIntf != null) {
                    
                    CommandType cmdType = isNegate ? CommandType.NO_VPN_TUNNEL_GROUP
                            : CommandType.VPN_TUNNEL_GROUP;
                    cliCommands.add(AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf,
                            outsideIntf, natNetworkName, poolName, cmdType, ownerUuid, isNegate));
                }
                    
            }
        }
    }

    /**
     * Negation uses the original entity versions, so the "no" lines name interfaces as they were
     * deployed.
     */
    private static void negateDeployedNatExemptRules(DeltaGenContext context, List<CliCommand> cliCommands,
                                                    InterfaceBase outsideIntf, 
                                                    SortedSet<InterfaceBase> insideInterfaces, 
                                                    String natNetworkName, 
                                                    String poolName, 
                                                    String ownerUuid) {

        generateNatExemptRuleCli(context, outsideIntf, cliCommands, insideInterfaces,
                natNetworkName, poolName, ownerUuid, Boolean.TRUE, Boolean.FALSE);
    }

    /**
     * Each family is negated only when its empty-pool flag is false and its inside group name is
     * non-empty. Unlike the create side, which tests only for null, an empty string also
     * suppresses negation here.
     */
    public static void negateNatExemptRules(DeltaGenContext context, List<CliCommand> cliCommands, 
                                            boolean isEmptyIpv4PoolSetFromAllCPsAndGPs,
                                            boolean isEmptyIpv6PoolSetFromAllCPsAndGPs,
                                            InterfaceBase outsideInterface,
                                            SortedSet<InterfaceBase> insideInterfaces,
                                            RaVpn raVpn, 
                                            String ipv4InsideNwGrpName,
                                            String ipv6InsideNwGrpName) {

        // Negate the deployed nat exemption rule using the names in deployed object
        if (!isEmptyIpv4PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv4InsideNwGrpName)) {
            negateDeployedNatExemptRules(context, cliCommands, outsideInterface, 
                    insideInterfaces,
                    ipv4InsideNwGrpName,
                    getNatIpv4AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
        if (!isEmptyIpv6PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv6InsideNwGrpName)) {
            negateDeployedNatExemptRules(context, cliCommands, outsideInterface, 
                    insideInterfaces,
                    ipv6InsideNwGrpName, 
                    getNatIpv6AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
    }

    /**
     * Gated on the inside group name as well as the pool flag, mirroring the create side, which
     * needed both a pool and a group name before emitting the pool group.
     */
    public static void negateNwObjectGrpCliForIpv4PoolSet(List<CliCommand> cliLines,
                                                    boolean isEmptyIpv4PoolSetFromAllCPsAndGPs, 
                                                    String ipv4InsideNwGrpName,
                                                    RaVpn raVpn) {

        // Negate the ipv4 object group that was generated for ipv4 address pool set
        if (!isEmptyIpv4PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv4InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv4AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
    }

    public static void negateNwObjectGrpCliForIpv6PoolSet(List<CliCommand> cliLines,
                                                    boolean isEmptyIpv6PoolSetFromAllCPsAndGPs,
                                                    String ipv6InsideNwGrpName,
                                                    RaVpn raVpn) {

        // Negate the ipv6 object group that was generated for ipv6 address pool set
        if (!isEmptyIpv6PoolSetFromAllCPsAndGPs && !Strings.isNullOrEmpty(ipv6InsideNwGrpName)) {
            negateNwObjGrpCli(cliLines, getNatIpv6AddressPoolGrpName(raVpn.getName()), raVpn.getUuid());
        }
    }

    /**
     * The passed name only gates the call; the group removed is the name rebuilt from the VPN
     * name.
     */
    public static void negateNwObjectGrpCliForIpv4InsideNw(List<CliCommand> cliLines,
                                                    String ipv4InsideNwGrpName, 
                                                    RaVpn raVpn) {
        // Negate the deployed ipv4 network object group
        if (!Strings.isNullOrEmpty(ipv4InsideNwGrpName))
            negateNwObjGrpCli(cliLines, getNatIpv4NetworkObjectGroupName(raVpn.getName()), raVpn.getUuid());
    }

    public static void negateNwObjectGrpCliForIpv6InsideNw(List<CliCommand> cliLines,
                                                    String ipv6InsideNwGrpName, 
                                                    RaVpn raVpn) {
        // Negate the deployed ipv6 network object group
        if (!Strings.isNullOrEmpty(ipv6InsideNwGrpName))
            negateNwObjGrpCli(cliLines, getNatIpv6NetworkObjectGroupName(raVpn.getName()), raVpn.getUuid());
    }

    private static void negateNwObjGrpCli(List<CliCommand> cliLines, String ipNwGrpName, String ownerUuid) {

        // An empty or null name adds nothing to the list.
        if (!Strings.isNullOrEmpty(ipNwGrpName))
            cliLines.add(CliCommand.newCommand(ownerUuid, CommandType.NO_VPN_TUNNEL_GROUP,
                    "no object-group network " + ipNwGrpName));
    }

}
