/*
 * Builds device CLI commands for site-to-site VPN connection profiles. These cover names derived
 * from the profile UUID or remote peer, inline object-groups holding the profile's local and
 * remote networks split by IP version, access-list entries pairing those groups, and NAT exempt
 * lines, plus the commands that remove them. The deploy path (generateInlineAclAndNatExemptLines)
 * resolves references through the latest entities of the DeltaGenContext and emits
 * VPN_TUNNEL_GROUP commands. The removal path (negateInlineAclAndNatExemptLines) resolves through
 * the original entities and emits NO_VPN_TUNNEL_GROUP commands. Both share a two-slot name array,
 * index 0 for IPv4 and 1 for IPv6, where a null slot means no group exists for that version and
 * later steps write any instead.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AnyConnectNatExemptCliGenHelper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SToSProfileCliUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SToSProfileCliUtils.class);

    /**
     * Prefix for group policy names; getGroupPolicyName appends either a fixed suffix or the
     * remote peer address.
     */
    private static final String S2S_GROUP_POLICY = "|s2sGP|";
    private static final String CRYPTO_MAP_NAME = "s2sCryptoMap";
    private static final String DYNAMIC_CRYPTO_MAP_NAME = "s2sDynamicCryptoMap";

    /**
     * Dynamic-peer profiles go into the dynamic map and the rest into the static crypto map, each
     * entry placed by the profile's sequence number. The trailing space lets callers append the
     * rest of the command, e.g. a static profile with sequence 10 gives "crypto map s2sCryptoMap
     * 10 ".
     */
    public static String getCryptoMapPrefix(SToSConnectionProfile connProfile) {
        if (connProfile.getIsRemotePeerIpDynamic()) {
            return String.format("crypto dynamic-map %s %s ", DYNAMIC_CRYPTO_MAP_NAME,
                    connProfile.getSequenceNumber());
        }
        return String.format("crypto map %s %s ", CRYPTO_MAP_NAME, connProfile.getSequenceNumber());
    }

    /**
     * Each generated name is a fixed prefix plus the profile UUID, so every profile gets its own
     * ACL and groups, and the removal path can recompute the same names from the deployed profile
     * alone.
     */
    public static String getAclName(SToSConnectionProfile profile) {
        return "|s2sAcl|" + profile.getUuid();
    }

    public static String getAclSrcNetworkGroupNameIpv4(SToSConnectionProfile profile) {
        return "|s2sAclSrcNwgV4|" + profile.getUuid();
    }

    public static String getAclDestNetworkGroupNameIpv4(SToSConnectionProfile profile) {
        return "|s2sAclDestNwgV4|" + profile.getUuid();
    }

    public static String getAclSrcNetworkGroupNameIpv6(SToSConnectionProfile profile) {
        return "|s2sAclSrcNwgV6|" + profile.getUuid();
    }

    public static String getAclDestNetworkGroupNameIpv6(SToSConnectionProfile profile) {
        return "|s2sAclDestNwgV6|" + profile.getUuid();
    }

    /**
     * Every dynamic-peer profile gets the same name, "|s2sGP|dynamic"; a static profile's name is
     * keyed only by its remote peer address, so two profiles with the same peer get the same name.
     */
    public static String getGroupPolicyName(SToSConnectionProfile profile) {
        if (profile.getIsRemotePeerIpDynamic()) {
            return S2S_GROUP_POLICY + "dynamic";
        }
        return S2S_GROUP_POLICY + profile.getRemotePeerIpAddress();
    }

    public static boolean isIpv4NetworkObject(NetworkObject networkObject) {
        return NetworkObjectUtils.isIPV4(networkObject);
    }

    /**
     * nwgV4V6Names is read and written: a slot is set to null when no network of that version
     * exists. isForDeploying picks latest (true) or original (false) entities. Passing null for
     * cliCommands only updates the names and emits nothing, which the removal path uses to learn
     * which groups were created.
     */
    public static void generateInlineNetworkGroupCommands(Collection<NetworkObjectBase> networks, boolean isForDeploying,
                                                          DeltaGenContext deltaGenContext, String[] nwgV4V6Names,
                                                          String ownerUuid, List<CliCommand> cliCommands) {
        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();

        resolveToNetworkObjects(networks, isForDeploying, deltaGenContext, ipv4NetworkObjects, ipv6NetworkObjects);

        // A null name indicates no CLI generated for this network group
        if (ipv4NetworkObjects.isEmpty()) {
            nwgV4V6Names[0] = null;
        }

        if (ipv6NetworkObjects.isEmpty()) {
            nwgV4V6Names[1] = null;
        }

        // The null marking above must run before this early return so callers that pass null
        // commands still get the updated names.
        if (cliCommands == null) {
            return;
        }

        // Emits the group header, then one member line per IPv4 network object, each referring to
        // the object by its CLI name from NetworkObjectCliGenerator.
        if (ipv4NetworkObjects.size() > 0) {
            // object-group network <IPv4 network group name>
            CliCommand ipv4NetworkCommand = buildVpnTunnelGroupCliCommand(ownerUuid,
                    "object-group network " + nwgV4V6Names[0]);
            cliCommands.add(ipv4NetworkCommand);

            // network-object object <network object name>
            for (NetworkObject nw : ipv4NetworkObjects) {
                // Members are created as sub-commands of the group header command rather than as
                // separate top-level commands.
                cliCommands.add(ipv4NetworkCommand.newSubCommand(
                        "network-object object " + NetworkObjectCliGenerator.getLinaCliName(nw)));
            }
        }

        // Same as the IPv4 block, using the IPv6 group name in slot 1.
        if (ipv6NetworkObjects.size() > 0) {
            // object-group network <IPv6 network group name>
            CliCommand ipv6NetworkOjbectCommand = buildVpnTunnelGroupCliCommand(ownerUuid,
                    "object-group network " + nwgV4V6Names[1]);
            cliCommands.add(ipv6NetworkOjbectCommand);

            // network-object object <network object name>
            for (NetworkObject nw : ipv6NetworkObjects) {
                cliCommands.add(ipv6NetworkOjbectCommand.newSubCommand(
                        "network-object object " + NetworkObjectCliGenerator.getLinaCliName(nw)));
            }
        }
    }

    /**
     * Resolves the networks to unique network objects and splits them into IPv4 and IPv6 lists.
     */
    public static void resolveToNetworkObjects(Collection<NetworkObjectBase> networks, boolean isForDeploying,
            DeltaGenContext context, List<NetworkObject> ipv4NetworkObjects, List<NetworkObject> ipv6NetworkObjects) {
        // Null or empty input leaves both output lists untouched, which the caller reads as no
        // group for either version.
        if (networks == null || networks.isEmpty()) {
            return;
        }

        // Holds UUIDs already kept; HashSet.add returns false for a repeat, so the filter below
        // keeps only the first object per UUID, in encounter order.
        Set<String> uniqueNWOs = new HashSet<>();
        List<NetworkObject> allNWOs = NetworkObjectUtils.extractNetworkObjects(networks,
                new ConfigEntityReferenceResolver() {
                    @Override
                    public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                        // Deploying resolves references to the latest entity, otherwise to the
                        // original one. The cast assumes the context returns an entity of the
                        // requested class.
                        return isForDeploying ? (T) context.fetchLatestEntity(entityReference.getClass(),
                                entityReference.getUuid()) : (T) context.fetchOriginalEntity(entityReference.getClass(),
                                entityReference.getUuid());
                    }
                }).stream().filter(nwo -> uniqueNWOs.add(nwo.getUuid())).collect(Collectors.toList());

        allNWOs.forEach(nwo -> {
            // Whatever NetworkObjectUtils.isIPV4 rejects goes into the IPv6 list; there is no
            // third bucket.
            if (isIpv4NetworkObject(nwo)) {
                ipv4NetworkObjects.add(nwo);
            } else {
                ipv6NetworkObjects.add(nwo);
            }
        });
    }

    /**
     * Pairs source and destination names of the same IP version and drops a row only when both its
     * names are null. Example: src {A, null} and dest {B, null} give [{A, B}]; src {A, null} and
     * dest {null, D} give [{A, null}, {null, D}], i.e. A to any and any to D. When all four are
     * null the IPv6 row of nulls is kept, so the result has one or two rows.
     */
    public static List<String[]> getSrcDestNwgCombos(String[] srcNwgNames, String[] destNwgNames) {
        List<String[]> combos = new ArrayList<>(2);
        String[] rowIpv4 = new String[] { srcNwgNames[0], destNwgNames[0] };
        String[] rowIpv6 = new String[] { srcNwgNames[1], destNwgNames[1] };

        if (rowIpv4[0] == null && rowIpv4[1] == null) {
            combos.add(rowIpv6);
        } else if (rowIpv6[0] == null && rowIpv6[1] == null) {
            combos.add(rowIpv4);
        } else {
            combos.add(rowIpv4);
            combos.add(rowIpv6);
        }

        return combos;
    }

    /**
     * Returns an empty list when the profile has no NAT exempt interface. Otherwise it emits one
     * line per destination interface per network-group row, e.g. 2 outside interfaces and 2 rows
     * give 4 lines.
     */
    public static List<CliCommand> generateNatExemptRuleCommands(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployingProfile) {
        InterfaceBase interfaceForNatExempt = deployingProfile.getInterfaceForNatExempt();
        String uuid = deployingProfile.getUuid();
        if (interfaceForNatExempt == null) {
            return Lists.newArrayList();
        }
        // Re-fetched so the line uses the interface as it will be after deployment, not the copy
        // held by the profile.
        InterfaceBase insideIntf =
                context.fetchLatestEntity(interfaceForNatExempt.getClass(), interfaceForNatExempt.getUuid());

        List<InterfaceBase> destInterfaces = new ArrayList<>();
        // With no outside interfaces a single null destination is used, giving one line per row
        // with any as the destination interface.
        if (deployingProfile.getOutsideInterfaces() == null || deployingProfile.getOutsideInterfaces().isEmpty()) {
            // any interface for the destination.
            destInterfaces.add(null);
        } else {
            for (InterfaceBase outsideInterface : deployingProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchLatestEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                cliCommands.add(AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf, destInterface,
                        srcDestNwgNames[0], srcDestNwgNames[1], CommandType.VPN_TUNNEL_GROUP, uuid, false));
            }
        }
        return cliCommands;
    }

    /**
     * Removal counterpart of generateNatExemptRuleCommands. It fetches original entities so the
     * lines match what was deployed, and passes true for the final flag with NO_VPN_TUNNEL_GROUP.
     */
    public static List<CliCommand> generateNegateDeployedNatExemptRuleCommands(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployedProfile) {
        InterfaceBase interfaceForNatExempt = deployedProfile.getInterfaceForNatExempt();
        if (interfaceForNatExempt == null) {
            return Lists.newArrayList();
        }
        InterfaceBase insideIntf =
                context.fetchOriginalEntity(interfaceForNatExempt.getClass(), interfaceForNatExempt.getUuid());

        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployedProfile.getOutsideInterfaces() == null || deployedProfile.getOutsideInterfaces().isEmpty()) {
            // any interface for the destination.
            destInterfaces.add(null);
        } else {
            for (InterfaceBase outsideInterface : deployedProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchOriginalEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand line =
                        AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf, destInterface,
                                srcDestNwgNames[0], srcDestNwgNames[1], CommandType.NO_VPN_TUNNEL_GROUP,
                                deployedProfile.getUuid(), true);
                cliCommands.add(line);
            }
        }
        return cliCommands;
    }

    /**
     * Tags the command with the owner UUID and the VPN_TUNNEL_GROUP type used for site-to-site
     * output.
     */
    public static CliCommand buildVpnTunnelGroupCliCommand(String uuid, String command) {
        return CliCommand.newCommand(uuid, CommandType.VPN_TUNNEL_GROUP, command);
    }

    /**
     * Same as buildVpnTunnelGroupCliCommand but with the NO_VPN_TUNNEL_GROUP type used for removal
     * commands.
     */
    public static CliCommand buildNoVpnTunnelGroupCliCommand(String uuid, String command) {
        return CliCommand.newCommand(uuid, CommandType.NO_VPN_TUNNEL_GROUP, command);
    }

    /**
     * Generates the commands that remove the deployed NAT exempt rules of a site to site connection profile.
     */
    public static List<CliCommand> negateDeployedNatExemptRules(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployedProfile) {
        // Same resolution and output as generateNegateDeployedNatExemptRuleCommands: original
        // entities, a null destination when there are no outside interfaces, and one negated line
        // per destination and row.
        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployedProfile.getInterfaceForNatExempt() == null) {
            return cliCommands;
        }

        InterfaceBase insideIntf =
                context.fetchOriginalEntity(deployedProfile.getInterfaceForNatExempt().getClass(),
                        deployedProfile.getInterfaceForNatExempt().getUuid());

        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployedProfile.getOutsideInterfaces() == null || deployedProfile.getOutsideInterfaces().isEmpty()) {
            /*  0 object becomes any interface for the destination. */
            destInterfaces.add(null);
        } else {
            for (InterfaceBase outsideInterface : deployedProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchOriginalEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        }

        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand cliCommand = AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf,
                        destInterface, srcDestNwgNames[0], srcDestNwgNames[1],
                        CommandType.NO_VPN_TUNNEL_GROUP,
                        deployedProfile.getUuid(), true);
                cliCommands.add(cliCommand);
            }
        }
        return cliCommands;
    }

    /**
     * Order matters here. The ACL is cleared and the NAT exempt lines are removed first, and the
     * object-groups those lines name are removed last. Results are appended to cliCommands.
     */
    public static void negateInlineAclAndNatExemptLines(SToSConnectionProfile deployedObject, DeltaGenContext context,
            List<CliCommand> cliCommands, String cliOwnerUuid) {
        String aclName = getAclName(deployedObject);
        cliCommands.add(buildNoVpnTunnelGroupCliCommand(cliOwnerUuid, "clear configure access-list " + aclName));

        String[] srcNwgNames = { getAclSrcNetworkGroupNameIpv4(deployedObject),
                getAclSrcNetworkGroupNameIpv6(deployedObject) };
        // Null commands means only the name slots are updated, using original entities, so a
        // version with no deployed group ends up null and is skipped below.
        generateInlineNetworkGroupCommands(deployedObject.getLocalNetworks(), false, context, srcNwgNames, cliOwnerUuid,
                null);

        String[] destNwgNames = { getAclDestNetworkGroupNameIpv4(deployedObject),
                getAclDestNetworkGroupNameIpv6(deployedObject) };
        generateInlineNetworkGroupCommands(deployedObject.getRemoteNetworks(), false, context, destNwgNames,
                cliOwnerUuid, null);

        // Rebuilt from the same names and rules as on deploy, so the negated NAT lines name the
        // same groups as the deployed ones.
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);
        cliCommands.addAll(generateNegateDeployedNatExemptRuleCommands(context, srcDestNwgCombos, deployedObject));

        // Null names mark groups that were never created, so no removal command is emitted for
        // them.
        for (String name : srcNwgNames) {
            if (name != null) {
                cliCommands.add(buildNoVpnTunnelGroupCliCommand(cliOwnerUuid, "no object-group network " + name));
            }
        }
        for (String name : destNwgNames) {
            if (name != null) {
                cliCommands.add(buildNoVpnTunnelGroupCliCommand(cliOwnerUuid, "no object-group network " + name));
            }
        }
    }

    /**
     * Generates the inline ACL with its source and destination network groups and the NAT exempt rules,
     * and returns the ACL name.
     */
    public static String generateInlineAclAndNatExemptLines(SToSConnectionProfile committedObject,
            DeltaGenContext context, List<CliCommand> cliCommands, String uuid) {
        // Local networks become the source groups and remote networks the destination groups, both
        // resolved to latest entities and appended directly to cliCommands.
        String[] srcNwgNames =
                { getAclSrcNetworkGroupNameIpv4(committedObject), getAclSrcNetworkGroupNameIpv6(committedObject) };
        generateInlineNetworkGroupCommands(committedObject.getLocalNetworks(), true, context, srcNwgNames, uuid,
                cliCommands);

        String[] destNwgNames =
                { getAclDestNetworkGroupNameIpv4(committedObject), getAclDestNetworkGroupNameIpv6(committedObject) };
        generateInlineNetworkGroupCommands(committedObject.getRemoteNetworks(), true, context, destNwgNames, uuid,
                cliCommands);

        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);
        // Logs and throws IllegalStateException with the profile name when no network-group row
        // exists.
        if (srcDestNwgCombos.isEmpty()) {
            String errorMsg =
                    "No access-list line has been generated for the inline ACL, S2S connection-profile name"
                            + " is " + committedObject.getName();
            LOGGER.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }

        CommandType cmdType = CommandType.VPN_TUNNEL_GROUP;
        String aclName = getAclName(committedObject);

        // One ACE per row, followed by the NAT exempt lines for the same rows; the ACL name is
        // returned to the caller.
        for (String[] srcDestNwgNames : srcDestNwgCombos) {
            cliCommands.add(generateOneAceLine(aclName, srcDestNwgNames[0], srcDestNwgNames[1], cmdType, uuid));
        }
        cliCommands.addAll(generateNatExemptRuleCommands(context, srcDestNwgCombos, committedObject));
        return aclName;
    }

    /**
     * The ACE looks like:
     * access-list |s2sAcl|<uuid> extended permit ip any any
     * access-list |s2sAcl|<uuid> extended permit ip object-group |sourceNwg| object-group |destinitionNwg|
     */
    private static CliCommand generateOneAceLine(String aclName, String srcNwgName, String destNwgName,
            CommandType cmdType, String ownerUuid) {
        // A null group name becomes any. Example: source "X" and destination null give
        // "access-list <aclName> extended permit ip object-group X any".
        StringBuilder sb = new StringBuilder("access-list ").append(aclName).append(" extended permit ip ");
        if (srcNwgName == null) {
            sb.append("any ");
        } else {
            sb.append("object-group ").append(srcNwgName).append(' ');
        }
        if (destNwgName == null) {
            sb.append("any");
        } else {
            sb.append("object-group ").append(destNwgName);
        }
        return CliCommand.newCommand(ownerUuid, cmdType, sb.toString());
    }

    /**
     * Generates one NAT exempt line for each destination interface and source/destination network group pair.
     */
    public static List<CliCommand> generateNatExemptRules(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployingProfile) {
        // Same output as generateNatExemptRuleCommands: latest entities, VPN_TUNNEL_GROUP type,
        // false for the final flag, and a null destination meaning any when there are no outside
        // interfaces.
        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployingProfile.getInterfaceForNatExempt() == null) {
            return cliCommands;
        }

        InterfaceBase insideIntf =
                context.fetchLatestEntity(deployingProfile.getInterfaceForNatExempt().getClass(),
                        deployingProfile.getInterfaceForNatExempt().getUuid());

        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployingProfile.getOutsideInterfaces() == null || deployingProfile.getOutsideInterfaces().isEmpty()) {
            /*  0 object becomes any interface for the destination. */
            destInterfaces.add(null);
        } else {
            for (InterfaceBase outsideInterface : deployingProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchLatestEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        }

        // Destination interfaces form the outer loop, so lines are grouped by interface, each
        // followed by all its network-group rows.
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand cliCommand = AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf,
                        destInterface, srcDestNwgNames[0], srcDestNwgNames[1],
                        CommandType.VPN_TUNNEL_GROUP,
                        deployingProfile.getUuid(), false);
                cliCommands.add(cliCommand);
            }
        }
        return cliCommands;
    }
}
