package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to generate CLIs for NAT exempt rules for AnyConnectProfile.
 *
 * If exempt NAT is enabled, NAT exempt rules need to be added for the inside networks.
 *
 * b/w inside Interface and Outside Interface, IPv4 network object group and ipv6 network
 * object group will be added for the inside networks. Also the IPv4 and IPv6 pool obj
 * will be added.
 *
 */
public class AnyConnectNatExemptGen {
    private static Logger logger = LoggerFactory.getLogger(AnyConnectNatExemptGen.class);


    /**
     * The profile name prefixes both group names, so two profiles never share a NAT object group;
     * the same name is used to negate and to re-add.
     */
    public static String getNatIpv4NetworkObjectGroupName(AnyConnectProfile profile) {
        return profile.getName() + "|natIpv4Grp";
    }

    public static String getNatIpv6NetworkObjectGroupName(AnyConnectProfile profile) {
        return profile.getName() + "|natIpv6Grp";
    }

    private static final String ANY = "any";


    /**
     * Method to generate CLIs related to NAT exempt rules for the given anyConnectProfile.
     *
     * @param deployedProfile input object for which CLIs are to be generated
     * @param deltaCliRuntime Ding object in which the CLIs are to be generated
     */
    public static void regenerateNatExemptRules(DeltaCliRuntime deltaCliRuntime,
            AnyConnectProfile deployedProfile) {
        // With exemption disabled nothing is negated either, so rules written while it was enabled
        // are not removed by this method.
        if (!deployedProfile.getExemptNatRule()) {
            logger.info("NAT exempt is disabled for profile {}", deployedProfile.getName());
            return;
        }
        logger.debug("Regenerating NAT exempt rules");

        SortedSet<NetworkObjectBase> insideNetworks = deployedProfile.getInsideNetworks();
        // These are only placeholders; each call to generateInlineNetworkGroups overwrites them,
        // setting an entry to null when the inside networks hold no object of that address family.
        String[] v4v6NetworkNames = new String[] {
                getNatIpv4NetworkObjectGroupName(deployedProfile),
                getNatIpv6NetworkObjectGroupName(deployedProfile)};
        // The pools are resolved from the deployed side for the negate pass and from the deploying
        // side for the add pass.
        NetworkObject ipv4Pool = deltaCliRuntime.resolveReferencedEntity(
                deployedProfile.getIpv4LocalAddressPool(), true);
        NetworkObject ipv6Pool = deltaCliRuntime.resolveReferencedEntity(
                deployedProfile.getIpv6LocalAddressPool(), true);
        NetworkObject deployedIpv4Pool = deltaCliRuntime.resolveReferencedEntity(
                deployedProfile.getIpv4LocalAddressPool(), false);
        NetworkObject deployedIpv6Pool = deltaCliRuntime.resolveReferencedEntity(
                deployedProfile.getIpv6LocalAddressPool(), false);


        // first, negate the deployed rules
        generateInlineNetworkGroups(insideNetworks, v4v6NetworkNames, deployedProfile,
                deltaCliRuntime, null, false);

        // pools could be null if there's no ip address assignment to clients
        if (deployedIpv4Pool != null && v4v6NetworkNames[0] != null) {
            String ipv4PoolName = NetworkObjectCli.getLinaCliName(deployedIpv4Pool);
            // The names checked here come from the deployed resolution of the inside networks, so
            // a family that was absent before is not negated.
            negateDeployedNatExemptRules(deltaCliRuntime, deployedProfile,
                    v4v6NetworkNames[0], ipv4PoolName);
        }
        if (deployedIpv6Pool != null && v4v6NetworkNames[1] != null) {
            String ipv6PoolName = NetworkObjectCli.getLinaCliName(deployedIpv6Pool);
            negateDeployedNatExemptRules(deltaCliRuntime, deployedProfile,
                    v4v6NetworkNames[1], ipv6PoolName);
        }


        // now, add the rules
        generateInlineNetworkGroups(insideNetworks, v4v6NetworkNames, deployedProfile,
                deltaCliRuntime, null, true);
        if (ipv4Pool != null && v4v6NetworkNames[0] != null) {
            String ipv4PoolName = NetworkObjectCli.getLinaCliName(ipv4Pool);
            addNatExemptRules(deltaCliRuntime, deployedProfile, v4v6NetworkNames[0], ipv4PoolName);
        }
        if (ipv6Pool != null && v4v6NetworkNames[1] != null) {
            String ipv6PoolName = NetworkObjectCli.getLinaCliName(ipv6Pool);
            addNatExemptRules(deltaCliRuntime, deployedProfile, v4v6NetworkNames[1], ipv6PoolName);
        }
    }


    /**
     * Fills v4v6NetworkNames in place: index 0 is IPv4 and index 1 is IPv6, and an entry is null
     * when there are no networks of that family. When cliLines is null, only the names are
     * computed and no object-group lines are emitted.
     */
    protected static void generateInlineNetworkGroups(
            Collection<NetworkObjectBase> insideNetworks, String[] v4v6NetworkNames,
            AnyConnectProfile anyConnectProfile, DeltaCliRuntime deltaCliRuntime,
            List<CliLine> cliLines, boolean isForDeploying) {

        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();
        SToSConnectionProfileCli.resolveToNetworkObjects(insideNetworks, isForDeploying,
                deltaCliRuntime, ipv4NetworkObjects, ipv6NetworkObjects);

        // A null name is how callers know to skip the NAT rule for that family.
        v4v6NetworkNames[0] = (ipv4NetworkObjects.isEmpty()) ? null :
            getNatIpv4NetworkObjectGroupName(anyConnectProfile);
        v4v6NetworkNames[1] = (ipv6NetworkObjects.isEmpty()) ? null :
            getNatIpv6NetworkObjectGroupName(anyConnectProfile);

        if (cliLines == null) {
            return;
        }

        if (ipv4NetworkObjects.size() > 0) {
            cliLines.add(new CliLine(0,
                    "object-group network " + v4v6NetworkNames[0],
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
            // Each member becomes a "network-object object" line at depth 1 under its group
            // header; for example, two IPv4 objects produce one header line and two member lines.
            for (NetworkObject networkObject : ipv4NetworkObjects) {
                cliLines.add(new CliLine(1, "network-object object "
                        + NetworkObjectCli.getLinaCliName(networkObject)));
            }
        }

        if (ipv6NetworkObjects.size() > 0) {
            cliLines.add(new CliLine(0,
                    "object-group network " + v4v6NetworkNames[1],
                    CliLine.CommandType.VPN_TUNNEL_GROUP));
            for (NetworkObject networkObject : ipv6NetworkObjects) {
                cliLines.add(new CliLine(1, "network-object object " +
                        NetworkObjectCli.getLinaCliName(networkObject)));
            }
        }
    }


    /**
     * Add NAT exempt rules for client traffic from all inside interfaces to the outside interface
     *
     * @param anyConnectProfile the given object
     * @param natNetworkName name of the NAT network object
     * @param poolName name of the NetworkObject for the pool
     * @param deltaCliRuntime deltaCliRuntime object
     */
    protected static void addNatExemptRules(DeltaCliRuntime deltaCliRuntime,
            AnyConnectProfile anyConnectProfile, String natNetworkName, String poolName) {

        // some profile may not have wizard related resources, like outside interface,
        // so do not generate VPN related parts in that case.
        if (anyConnectProfile.getOutsideInterface() == null) {
            // No rule is written without an outside interface, because the rule would otherwise
            // read (inside,any).
            logger.error("Validation error: null found for outside interface");
            return;
        }

        InterfaceBase outsideIntf = deltaCliRuntime.resolveReferencedEntity(
                anyConnectProfile.getOutsideInterface(), true);
        SortedSet<InterfaceBase> insideInterfaces = anyConnectProfile.getInsideInterfaces();
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        if (insideInterfaces != null) {
            for (InterfaceBase insideIntf : insideInterfaces) {
                // Each inside interface is resolved from its reference so that getName returns the
                // real interface name; a null result is written as "any".
                insideIntf = deltaCliRuntime.resolveReferencedEntity(insideIntf, true);
                cliLines.add(generateOneNatExemptLine(insideIntf, outsideIntf,
                        natNetworkName, poolName, CliLine.CommandType.VPN_TUNNEL_GROUP, false));
            }
        }
    }


    /**
     * Negate the CLIs for NAT exempt rules for tunnel group
     * @param deployedProfile the deployed object
     * @param natNetworkName name of the NAT network object
     * @param poolName name of the NetworkObjet for the pool
     * @param deltaCliRuntime deltaCliRuntime object
     */
    protected static void negateDeployedNatExemptRules(DeltaCliRuntime deltaCliRuntime,
            AnyConnectProfile deployedProfile, String natNetworkName, String poolName) {

        // This is resolved against deployed data, and there is no null check, unlike the add path;
        // a null outside interface therefore becomes "any" in the negated line.
        InterfaceBase outsideIntf = deltaCliRuntime.resolveReferencedEntity(
                deployedProfile.getOutsideInterface(), false);
        SortedSet<InterfaceBase> insideInterfaces = deployedProfile.getInsideInterfaces();
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        if (insideInterfaces != null) {
            for (InterfaceBase insideIntf : insideInterfaces) {
                insideIntf = deltaCliRuntime.resolveReferencedEntity(insideIntf, false);
                cliLines.add(generateOneNatExemptLine(insideIntf, outsideIntf,
                        natNetworkName, poolName, CliLine.CommandType.NO_VPN_TUNNEL_GROUP, true));
            }
        }
    }


    /**
     * Generate one NAT exemption line
     * @param srcInterface source interface
     * @param destInterface dest interface
     * @param srcNetworkName source object name
     * @param destNetworkName destination object name
     * @param cmdType type of command
     * @param isNegate negation or not
     * @return a CLI line
     */
    public static CliLine generateOneNatExemptLine(InterfaceBase srcInterface,
            InterfaceBase destInterface, String srcNetworkName, String destNetworkName,
            CliLine.CommandType cmdType, boolean isNegate) {
        StringBuilder sb = new StringBuilder("");
        if (isNegate) {
            sb.append("no ");
        }
        sb.append("nat (");
        sb.append(srcInterface == null ? ANY : srcInterface.getName()); // source Intf could be 'any'
        sb.append(",");
        sb.append(destInterface == null ? ANY : destInterface.getName());
        sb.append(") ");
        // The rule is inserted at line 1 so it comes before other NAT rules; the "no" form leaves
        // out the line number.
        if (!isNegate) {
            sb.append("1 ");
        }
        sb.append("source static ");
        // The source is mapped to itself (identity NAT), which exempts the traffic from
        // translation; for example, "g|natIpv4Grp g|natIpv4Grp".
        sb.append(srcNetworkName == null ? ANY : srcNetworkName);
        sb.append(" ");  // mapped source
        sb.append(srcNetworkName == null ? ANY : srcNetworkName);
        if (destNetworkName != null) { // dest nw name is null if there's no ip pool config
            sb.append(" destination static ");
            sb.append(destNetworkName).append(" ").append(destNetworkName);  // dest and mapped dest
        }
        // route-lookup picks the egress by routing rather than by the NAT interface, and
        // no-proxy-arp stops the device from answering ARP for the pool addresses.
        sb.append(" no-proxy-arp route-lookup");

        return new CliLine(0, sb.toString(), cmdType);
    }
}
