/*
 * Turns a site-to-site VPN connection profile into firewall CLI lines. On create it emits network
 * object-groups for the local and remote networks, an inline access-list that pairs them per IP
 * version, NAT-exempt lines, group policies, tunnel groups for the primary peer and each backup
 * peer, and crypto-map entries. On delete it emits the matching clear and no lines, and an update
 * is a full delete followed by a full create. Object-group, ACL, tunnel-group and group-policy
 * names are rebuilt from the profile UUID or the peer IPs on every call, and network and interface
 * references are resolved through the DeltaGenContext: the latest entities when deploying, the
 * original ones when negating what is deployed. The static reGenerateNatExemptRules method reuses
 * the same naming and pairing steps to replace only the NAT-exempt lines of an already deployed
 * profile. Profiles with static VTI enabled get no lines from the create, update or delete paths.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra.AnyConnectNatExemptCliGenHelper;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.IkevOneProposal;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoProposal;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile.AuthMethod;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SToSConnectionProfileCliGenerator extends ConfigEntityCliGenerator<SToSConnectionProfile> {
    /**
     * Tunnel group used by every profile whose remote peer IP is dynamic; profiles with a static
     * peer name their tunnel group after the peer IP instead.
     */
    private static final String DEFAULT_TUNNEL_GROUP = "DefaultL2LGroup";
    /**
     * Name of the static crypto map; each profile writes its entries under its own sequence
     * number, so the number is what keeps profiles apart.
     */
    private static final String CRYPTO_MAP_NAME = "s2sCryptoMap";
    /**
     * Name of the dynamic crypto map that dynamic-peer profiles write to, again keyed by each
     * profile's sequence number.
     */
    private static final String DYNAMIC_CRYPTO_MAP_NAME = "s2sDynamicCryptoMap";
    /**
     * Fixed sequence with a leading space so it can be appended straight after the map name,
     * giving e.g. "crypto map s2sCryptoMap 30000 ipsec-isakmp dynamic s2sDynamicCryptoMap" on
     * create and "clear config crypto map s2sCryptoMap 30000" on removal.
     */
    private static final String DEFAULT_SEQUENCE_SUFFIX = " 30000";
    /**
     * Encrypted by getNullableStringValue and used as the key value when a profile key is null, so
     * the pre-shared-key line still carries a value.
     */
    private static final String NULL_STRING_REPRESENTATION = "null";
    /**
     * Prefix of every group-policy name, followed by "dynamic" or a peer IP; the backup-peer paths
     * spell the same prefix out as a literal.
     */
    private static final String S2S_GROUP_POLICY = "|s2sGP|";
    private static final String TUNNEL_GROUP = "tunnel-group ";
    private static final String SET_TRUSTPOINT = "set trustpoint ";
    private static final String CLEAR_TUNNEL_GROUP = "clear configure tunnel-group ";

    /**
     * Owner id set on top-level commands instead of the profile UUID when
     * generateCommonCreateCommands runs with isDelegate, and on every command of
     * generateCommonRemoveCommands.
     */
    private static final String CRYPTO_UUID = "crypto";

    private static Logger logger = LoggerFactory.getLogger(SToSConnectionProfileCliGenerator.class);

    /**
     * Replaces only the NAT-exempt lines of a deployed profile in two passes. The first pass
     * resolves the original networks and interfaces and builds negation lines; the second resolves
     * the latest ones and builds new lines, so the result holds all negations before all
     * additions. Throws IllegalStateException unless the object state is DEPLOYED, and returns an
     * empty list when no NAT-exempt interface is set. No object-group commands are emitted here:
     * the network-group calls pass a null command list and only null out the names of IP versions
     * without objects.
     */
    public static List<CliCommand> reGenerateNatExemptRules(SToSConnectionProfile deployedProfile,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployedProfile.getObjectState() != ObjectState.DEPLOYED) {
            logger.error("Cannot re-generate NAT exempt rules on SToSConnectionProfile {} with objectState {}",
                    deployedProfile.getName(), deployedProfile.getObjectState());
            throw new IllegalStateException("Cannot re-generate NAT exempt rules on SToSConnectionProfile "
                    + deployedProfile.getName() + " with objectState " + deployedProfile.getObjectState());
        }
        if (deployedProfile.getInterfaceForNatExempt() == null) {
            logger.info("NAT exempt is disabled on S2S profile {}", deployedProfile.getName());
            return cliCommands;
        }

        // resolve deployed local network-group names
        String[] srcNwgNames = new String[] { getAclSrcNetworkGroupNameIpv4(deployedProfile),
                getAclSrcNetworkGroupNameIpv6(deployedProfile) };
        // The profile UUID is the owner id handed to the network-group calls, even though with a
        // null command list no command is created with it.
        String ownerUuid = deployedProfile.getUuid();
        // Passing false resolves the deployed (original) network entities; e.g. local networks
        // holding only IPv4 objects leave srcNwgNames as {IPv4 name, null}, and the null later
        // stands for "any" in the NAT-exempt line.
        generateInlineNetworkGroupCommands(deployedProfile.getLocalNetworks(), false, context, srcNwgNames, ownerUuid,
                null);

        // resolve deployed remote network-group names
        String[] destNwgNames = new String[] { getAclDestNetworkGroupNameIpv4(deployedProfile),
                getAclDestNetworkGroupNameIpv6(deployedProfile) };
        generateInlineNetworkGroupCommands(deployedProfile.getRemoteNetworks(), false, context, destNwgNames, ownerUuid,
                null);

        // src/dest object-group combinations for both ipv4 and ipv6
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);

        // negate existing Nat Exempt rules
        List<CliCommand> negateDeployedNatExemptRules = negateDeployedNatExemptRules(context, srcDestNwgCombos,
                deployedProfile);
        // Negations are added before the new lines so the deployed exempt rules are removed before
        // rules built from the latest data are added.
        cliCommands.addAll(negateDeployedNatExemptRules);

        // resolve latest local network-group names
        srcNwgNames = new String[] { getAclSrcNetworkGroupNameIpv4(deployedProfile),
                getAclSrcNetworkGroupNameIpv6(deployedProfile) };
        // Fresh name arrays are built above because the first pass may have nulled entries;
        // reusing them would keep an IP version as "any" even if the latest networks now contain
        // objects of that version. Passing true resolves the latest entities.
        generateInlineNetworkGroupCommands(deployedProfile.getLocalNetworks(), true, context, srcNwgNames, ownerUuid,
                null);

        // resolve latest remote network-group names
        destNwgNames = new String[] { getAclDestNetworkGroupNameIpv4(deployedProfile),
                getAclDestNetworkGroupNameIpv6(deployedProfile) };
        generateInlineNetworkGroupCommands(deployedProfile.getRemoteNetworks(), true, context, destNwgNames, ownerUuid,
                null);

        // src/dest object-group combinations for both ipv4 and ipv6
        srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);

        // generate new Nat Exempt rules
        List<CliCommand> natExemptRules = generateNatExemptRules(context, srcDestNwgCombos, deployedProfile);
        // generateNatExemptRules fetches the latest interfaces itself, so interface changes since
        // deployment are picked up in the new lines.
        cliCommands.addAll(natExemptRules);

        return cliCommands;
    }

    /**
     * Appends the network objects behind a collection of network and group references to the
     * caller's two lists, split by IP version; the lists are not cleared first. isForDeploying
     * picks the latest or the original entity version from the context. A null or empty collection
     * leaves both lists as they were.
     */
    public static void resolveToNetworkObjects(Collection<NetworkObjectBase> networks, boolean isForDeploying,
            DeltaGenContext context, List<NetworkObject> ipv4NetworkObjects, List<NetworkObject> ipv6NetworkObjects) {
        if (networks == null || networks.isEmpty()) {
            return;
        }

        // avoid duplicated network objects potentially from networks and networkGroups
        Set<String> uniqueNWOs = new HashSet<>();
        // The anonymous resolver makes extractNetworkObjects look each reference up in the context
        // by class and UUID. The HashSet filter keeps only the first object seen for each UUID, so
        // an object listed directly and again through a group is added once, in first-seen order.
        List<NetworkObject> allNWOs = NetworkObjectUtils.extractNetworkObjects(networks, new ConfigEntityReferenceResolver() {
            @Override
            public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
                return (T) (isForDeploying
                        ? context.fetchLatestEntity(entityReference.getClass(), entityReference.getUuid())
                        : context.fetchOriginalEntity(entityReference.getClass(), entityReference.getUuid()));
            }
        }).stream().filter(nwo -> uniqueNWOs.add(nwo.getUuid())).collect(Collectors.toList());

        // Every object the utility does not classify as IPv4 goes to the IPv6 list; there is no
        // third bucket.
        allNWOs.forEach(nwo -> {
            if (isIpv4NetworkObject(nwo)) {
                ipv4NetworkObjects.add(nwo);
            } else {
                ipv6NetworkObjects.add(nwo);
            }
        });
    }

    private static boolean isIpv4NetworkObject(NetworkObject networkObject) {
        return NetworkObjectUtils.isIPV4(networkObject);
    }

    /**
     * Yields "|s2sGP|dynamic" for a dynamic peer and "|s2sGP|" plus the remote peer IP otherwise;
     * removal calls it on the deployed profile to find the same name again.
     */
    private static String getGroupPolicyName(SToSConnectionProfile profile) {
        if (profile.getIsRemotePeerIpDynamic()) {
            return S2S_GROUP_POLICY + "dynamic";
        }
        return S2S_GROUP_POLICY + profile.getRemotePeerIpAddress();
    }

    private static String getAclSrcNetworkGroupNameIpv6(SToSConnectionProfile profile) {
        // All four object-group names and the ACL name end in the profile UUID, so a profile's
        // removal, re-creation and NAT-exempt regeneration all land on the same names without
        // storing them.
        return "|s2sAclSrcNwgV6|" + profile.getUuid();
    }

    private static String getAclSrcNetworkGroupNameIpv4(SToSConnectionProfile profile) {
        return "|s2sAclSrcNwgV4|" + profile.getUuid();
    }

    /**
     * Generate commands based on the latest or the original networks per
     * {@code isForDeploying}.
     * <ul>
     * <li>an entry of {@code nwgV4V6Names} is set to null when no network object of
     * that IP version is found</li>
     * <li>object-group commands are generated only if {@code cliCommands} is
     * set</li>
     * </ul>
     */
    private static void generateInlineNetworkGroupCommands(Collection<NetworkObjectBase> networks,
            boolean isForDeploying, DeltaGenContext deltaGenContext, String[] nwgV4V6Names, String ownerUuid,
            List<CliCommand> cliCommands) {
        // Fresh local lists per call; resolveToNetworkObjects only appends, so sharing lists
        // across calls would mix source and destination objects.
        List<NetworkObject> ipv4NetworkObjects = new ArrayList<>();
        List<NetworkObject> ipv6NetworkObjects = new ArrayList<>();
        resolveToNetworkObjects(networks, isForDeploying, deltaGenContext, ipv4NetworkObjects, ipv6NetworkObjects);

        // Nulling happens before the command-list check, so callers passing null still learn which
        // IP versions have no objects; a null name then means "any" in ACE and NAT-exempt lines
        // and means no deletion line for that group.
        if (ipv4NetworkObjects.isEmpty()) {
            nwgV4V6Names[0] = null;
        }
        if (ipv6NetworkObjects.isEmpty()) {
            nwgV4V6Names[1] = null;
        }

        if (cliCommands == null) { // skip generating network-object sub commands
            return;
        }

        // Each group is one parent command followed by one sub-command per object; e.g. two IPv4
        // objects give "object-group network |s2sAclSrcNwgV4|" plus the UUID, then two
        // "network-object object" lines naming each object by its CLI name.
        if (ipv4NetworkObjects.size() > 0) {
            CliCommand ipv4NetworkCommand = buildVpnTunnelGroupCliCommand(ownerUuid,
                    "object-group network " + nwgV4V6Names[0]);
            cliCommands.add(ipv4NetworkCommand);
            for (NetworkObject nw : ipv4NetworkObjects) {
                cliCommands.add(ipv4NetworkCommand
                        .newSubCommand("network-object object " + NetworkObjectCliGenerator.getLinaCliName(nw)));
            }
        }

        // Same layout for IPv6, using the second name in the array, which is non-null whenever
        // this list has objects.
        if (ipv6NetworkObjects.size() > 0) {
            CliCommand ipv6NetworkOjbectCommand = buildVpnTunnelGroupCliCommand(ownerUuid,
                    "object-group network " + nwgV4V6Names[1]);
            cliCommands.add(ipv6NetworkOjbectCommand);
            for (NetworkObject nw : ipv6NetworkObjects) {
                cliCommands.add(ipv6NetworkOjbectCommand
                        .newSubCommand("network-object object " + NetworkObjectCliGenerator.getLinaCliName(nw)));
            }
        }
    }

    private static String getAclDestNetworkGroupNameIpv4(SToSConnectionProfile profile) {
        return "|s2sAclDestNwgV4|" + profile.getUuid();
    }

    /**
     * Pairs source and destination names by IP version into one or two {src, dest} rows; a null
     * entry means "any" in the lines built from a row.
     */
    private static List<String[]> getSrcDestNwgCombos(String[] srcNwgNames, String[] destNwgNames) {
        // if both of {src,dest}NwgNames[0] are not empty/null, the list will have an ACE
        // line with the src|dest ipv4
        // combo. Same applies to the ipv6 version.
        List<String[]> combos = new ArrayList<>(2);
        String[] rowIpv4 = new String[] { srcNwgNames[0], destNwgNames[0] };
        String[] rowIpv6 = new String[] { srcNwgNames[1], destNwgNames[1] };
        // E.g. src {A, null} and dest {B, null}: the IPv6 row {null, null} is dropped and only {A,
        // B} is returned. With src {A, null} and dest {null, D} neither row is all null, so both
        // {A, null} and {null, D} are returned. If all four names are null, the IPv6 row {null,
        // null} is returned alone.
        if (rowIpv4[0] == null && rowIpv4[1] == null) { // src|dest ipv4 are both "any"s, which is tightly NOT
                                                        // recommended
            combos.add(rowIpv6);
        } else if (rowIpv6[0] == null && rowIpv6[1] == null) { // src|dest ipv6 are both "any"s, which is tightly NOT
                                                               // recommended
            combos.add(rowIpv4);
        } else {
            combos.add(rowIpv4);
            combos.add(rowIpv6);
        }

        return combos;
    }

    private static String getAclDestNetworkGroupNameIpv6(SToSConnectionProfile profile) {
        return "|s2sAclDestNwgV6|" + profile.getUuid();
    }

    private static String getAclName(SToSConnectionProfile profile) {
        return "|s2sAcl|" + profile.getUuid();
    }

    /**
     * Builds one NAT-exempt line per pair of destination interface and src/dest row from the
     * latest entities, typed VPN_TUNNEL_GROUP with the final helper flag false; e.g. two outside
     * interfaces and two rows give four lines. Returns an empty list when no NAT-exempt interface
     * is set.
     */
    private static List<CliCommand> generateNatExemptRuleCommands(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployingProfile) {
        InterfaceBase interfaceForNatExempt = deployingProfile.getInterfaceForNatExempt();
        String uuid = deployingProfile.getUuid();
        if (interfaceForNatExempt == null) {
            return Lists.newArrayList();
        }
        // Interface references on the profile are re-fetched by class and UUID so the helper
        // receives the latest interface entities.
        InterfaceBase insideIntf = context.fetchLatestEntity(interfaceForNatExempt.getClass(),
                interfaceForNatExempt.getUuid());
        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployingProfile.getOutsideInterfaces() != null && !deployingProfile.getOutsideInterfaces().isEmpty()) {
            for (InterfaceBase outsideInterface : deployingProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchLatestEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        } else {
            // can specify null as the wildcard for the destination
            // NetworkArea(0.0.0.0/0)
            destInterfaces.add(null);
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        // Lines come out interface-major: every row for the first destination interface, then
        // every row for the next.
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                cliCommands.add(AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf, destInterface,
                        srcDestNwgNames[0], srcDestNwgNames[1], CommandType.VPN_TUNNEL_GROUP, uuid, false));
            }
        }

        return cliCommands;
    }

    /**
     * Negating counterpart used on removal: fetches the original inside and outside interfaces and
     * passes NO_VPN_TUNNEL_GROUP with the final helper flag true, one line per interface and row.
     */
    private static List<CliCommand> generateNegateDeployedNatExemptRuleCommands(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployedProfile) {
        InterfaceBase interfaceForNatExempt = deployedProfile.getInterfaceForNatExempt();
        if (interfaceForNatExempt == null) {
            return Lists.newArrayList();
        }
        // Original versions are used so the negation lines name the interfaces as they were when
        // the rules were deployed.
        InterfaceBase insideIntf = context.fetchOriginalEntity(interfaceForNatExempt.getClass(),
                interfaceForNatExempt.getUuid());
        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployedProfile.getOutsideInterfaces() != null && !deployedProfile.getOutsideInterfaces().isEmpty()) {
            for (InterfaceBase outsideInterface : deployedProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchOriginalEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        } else {
            // can specify null as the wildcard for the destination
            // NetworkArea(0.0.0.0/0) for negation
            destInterfaces.add(null);
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand line = AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf, destInterface,
                        srcDestNwgNames[0], srcDestNwgNames[1], CommandType.NO_VPN_TUNNEL_GROUP,
                        deployedProfile.getUuid(), true);
                cliCommands.add(line);
            }
        }

        return cliCommands;
    }

    /**
     * Shorthand for a top-level VPN_TUNNEL_GROUP command owned by the given id.
     */
    private static CliCommand buildVpnTunnelGroupCliCommand(String uuid, String command) {
        return CliCommand.newCommand(uuid, CommandType.VPN_TUNNEL_GROUP, command);
    }

    /**
     * Called from reGenerateNatExemptRules; builds the same negation lines as
     * generateNegateDeployedNatExemptRuleCommands, from original entities, and returns an empty
     * list when no NAT-exempt interface is set.
     */
    private static List<CliCommand> negateDeployedNatExemptRules(DeltaGenContext context,
            List<String[]> srcDestNwgCombos, SToSConnectionProfile deployedProfile) {
        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployedProfile.getInterfaceForNatExempt() == null) {
            return cliCommands;
        }

        InterfaceBase insideIntf = context.fetchOriginalEntity(deployedProfile.getInterfaceForNatExempt().getClass(),
                deployedProfile.getInterfaceForNatExempt().getUuid());
        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployedProfile.getOutsideInterfaces() != null && !deployedProfile.getOutsideInterfaces().isEmpty()) {
            for (InterfaceBase outsideInterface : deployedProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchOriginalEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        } else {
            // can specify null as the wildcard for the destination
            // NetworkArea(0.0.0.0/0).
            destInterfaces.add(null);
        }
        // One negation line per destination interface and row, owned by the deployed profile's
        // UUID.
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand cliCommand = AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf,
                        destInterface, srcDestNwgNames[0], srcDestNwgNames[1], CommandType.NO_VPN_TUNNEL_GROUP,
                        deployedProfile.getUuid(), true);
                cliCommands.add(cliCommand);

            }
        }

        return cliCommands;
    }

    /**
     * Called from reGenerateNatExemptRules; builds the same lines as generateNatExemptRuleCommands
     * from the latest entities, and returns an empty list when no NAT-exempt interface is set.
     */
    private static List<CliCommand> generateNatExemptRules(DeltaGenContext context, List<String[]> srcDestNwgCombos,
            SToSConnectionProfile deployingProfile) {

        List<CliCommand> cliCommands = new ArrayList<>();
        if (deployingProfile.getInterfaceForNatExempt() == null) {
            return cliCommands;
        }

        InterfaceBase insideIntf = context.fetchLatestEntity(deployingProfile.getInterfaceForNatExempt().getClass(),
                deployingProfile.getInterfaceForNatExempt().getUuid());
        List<InterfaceBase> destInterfaces = new ArrayList<>();
        if (deployingProfile.getOutsideInterfaces() != null && !deployingProfile.getOutsideInterfaces().isEmpty()) {
            for (InterfaceBase outsideInterface : deployingProfile.getOutsideInterfaces()) {
                outsideInterface = context.fetchLatestEntity(outsideInterface.getClass(), outsideInterface.getUuid());
                destInterfaces.add(outsideInterface);
            }
        } else {
            // can specify null as the wildcard for the destination
            // NetworkArea(0.0.0.0/0).
            destInterfaces.add(null);
        }
        // Outer loop over interfaces and inner loop over rows, so the count is interfaces times
        // rows.
        for (InterfaceBase destInterface : destInterfaces) {
            for (String[] srcDestNwgNames : srcDestNwgCombos) {
                CliCommand cliCommand = AnyConnectNatExemptCliGenHelper.generateOneNatExemptLine(insideIntf,
                        destInterface, srcDestNwgNames[0], srcDestNwgNames[1], CommandType.VPN_TUNNEL_GROUP,
                        deployingProfile.getUuid(), false);
                cliCommands.add(cliCommand);
            }
        }

        return cliCommands;
    }

    /**
     * Create emits the whole profile configuration through createNewProfile.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(SToSConnectionProfile committedObject, DeltaGenContext context) {
        return createNewProfile(committedObject, context);
    }

    /**
     * An update replaces the profile wholesale instead of diffing individual attributes.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(SToSConnectionProfile committedObject,
            SToSConnectionProfile deployedObject, DeltaGenContext context) {
        // Removal comes first because both passes use the same UUID- and IP-based names, so the
        // clears must run before the lines that recreate them. removeDeployedProfile returns an
        // ArrayList, so the creation lines can be appended to it.
        List<CliCommand> updateCommands = removeDeployedProfile(deployedObject, context);
        updateCommands.addAll(createNewProfile(committedObject, context));
        return updateCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SToSConnectionProfile deployedObject, DeltaGenContext context) {
        // Delete emits only the removal lines built from the deployed state.
        return removeDeployedProfile(deployedObject, context);
    }

    /**
     * Builds the create lines in this order: object-groups, ACEs and NAT-exempt lines, then the
     * primary peer's group policy and tunnel group, each backup peer's group policy and tunnel
     * group, the tunnel-group map for dynamic peers, and finally the crypto-map entries.
     */
    private List<CliCommand> createNewProfile(SToSConnectionProfile committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // A static VTI profile returns the empty list here, before any name is built.
        if (committedObject.getStaticVTIEnabled()) {
            return cliCommands;
        }

        String inlineAclName = null;
        // The ACL must exist before the crypto-map lines because "match address" names it; this
        // call also appends the object-group, ACE and NAT-exempt lines to cliCommands.
        inlineAclName = generateInlineAclAndNatExemptLines(committedObject, context, cliCommands);

        String tunnelGroupName = DEFAULT_TUNNEL_GROUP;
        String uuid = committedObject.getUuid();

        // Tunnel group general attributes and IPsec attributes
        cliCommands.addAll(generateCommonCreateCommands(committedObject, false));

        // Each backup peer gets its own tunnel group named by its IP and its own group policy
        // "|s2sGP|" plus that IP. Every key or certificate comes from the peer when set and
        // otherwise falls back to the profile's value.
        if (committedObject.getRemoteBackupPeers() != null && !committedObject.getRemoteBackupPeers().isEmpty()) {
            for (BackupPeer backuppeer : committedObject.getRemoteBackupPeers()) {
                tunnelGroupName = backuppeer.getPeerIpAddress();
                String ikev1Key = "";
                String ikev2LocalKey = "";
                String ikev2RemoteKey = "";
                String ikev1CertName = "";
                String ikev2CertName = "";
                String backuppeerGroupPolicyName = "|s2sGP|" + tunnelGroupName;
                // E.g. a peer with an empty IKEv1 key on a profile whose IKEv1 key is K uses K;
                // isNotEmpty treats null and "" alike, so both fall back.
                if (StringUtils.isNotEmpty(backuppeer.getIkev1PreSharedKey())) {
                    ikev1Key = backuppeer.getIkev1PreSharedKey();
                } else {
                    ikev1Key = committedObject.getIkev1PreSharedKey();
                }
                if (StringUtils.isNotEmpty(backuppeer.getIkev2LocalPreSharedKey())) {
                    ikev2LocalKey = backuppeer.getIkev2LocalPreSharedKey();
                } else {
                    ikev2LocalKey = committedObject.getIkev2LocalPreSharedKey();
                }
                if (StringUtils.isNotEmpty(backuppeer.getIkev2RemotePeerPreSharedKey())) {
                    ikev2RemoteKey = backuppeer.getIkev2RemotePeerPreSharedKey();
                } else {
                    ikev2RemoteKey = committedObject.getIkev2RemotePeerPreSharedKey();
                }
                // Certificate names stay "" when neither peer nor profile has one, and the
                // isNotEmpty checks below then skip the trust-point or certificate lines.
                if (backuppeer.getIkev1IDCertificate() != null) {
                    ikev1CertName = backuppeer.getIkev1IDCertificate().getName();
                } else if (committedObject.getIkev1IDCertificate() != null) {
                    ikev1CertName = committedObject.getIkev1IDCertificate().getName();
                }
                if (backuppeer.getIkev2IDCertificate() != null) {
                    ikev2CertName = backuppeer.getIkev2IDCertificate().getName();
                } else if (committedObject.getIkev2IDCertificate() != null) {
                    ikev2CertName = committedObject.getIkev2IDCertificate().getName();
                }
                // Creating group-policy for backuppeer IP
                createGroupPolicy(cliCommands, committedObject, backuppeerGroupPolicyName, committedObject.getUuid());

                // Same three tunnel-group blocks the primary static peer gets: type ipsec-l2l,
                // general-attributes with the peer's own default group policy, and
                // ipsec-attributes.
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.VPN_TUNNEL_GROUP,
                        String.format(TUNNEL_GROUP + "%s type ipsec-l2l", tunnelGroupName)));

                CliCommand cli = CliCommand.newCommand(committedObject.getUuid(), CommandType.VPN_TUNNEL_GROUP,
                        String.format(TUNNEL_GROUP + "%s general-attributes", tunnelGroupName));
                cliCommands.add(cli);
                cliCommands
                        .add(cli.newSubCommand(String.format("default-group-policy %s", backuppeerGroupPolicyName)));
                cli = CliCommand.newCommand(committedObject.getUuid(), CommandType.VPN_TUNNEL_GROUP,
                        String.format(TUNNEL_GROUP + "%s ipsec-attributes", tunnelGroupName));
                cliCommands.add(cli);
                // Authentication lines use the profile's IKE version flags and auth methods; the
                // peer only supplies keys and certificates. An empty resolved value skips the
                // line, whereas the primary path substitutes an encrypted placeholder.
                if (committedObject.getIkev1Enabled()) {
                    if (committedObject.getIkev1AuthMethod() == AuthMethod.CERTIFICATE) {
                        if (StringUtils.isNotEmpty(ikev1CertName)) {
                            cliCommands.add(cli
                                    .newSubCommand(String.format("ikev1 trust-point %s", ikev1CertName)));
                        }
                    } else {
                        if (StringUtils.isNotEmpty(ikev1Key)) {
                            // Keys are stored encrypted and, as on the primary-peer lines, the
                            // key value is marked secret.
                            cliCommands.add(buildSubCommandWithSecretValue(cli,
                                    String.format("ikev1 pre-shared-key 0 %s", ikev1Key), ikev1Key));
                        }
                    }
                }
                if (committedObject.getIkev2Enabled()) {
                    if (committedObject.getIkev2AuthMethod() == AuthMethod.CERTIFICATE) {
                        if (StringUtils.isNotEmpty(ikev2CertName)) {
                            cliCommands
                                    .add(cli.newSubCommand(String.format("ikev2 local-authentication certificate %s",
                                            ikev2CertName)));
                            cliCommands
                                    .add(cli.newSubCommand("ikev2 remote-authentication certificate"));
                        }
                    } else {
                        // The two IKEv2 pre-shared-key lines are added only together; if either
                        // resolved key is empty, neither is added.
                        if (StringUtils.isNotEmpty(ikev2LocalKey) && StringUtils.isNotEmpty(ikev2RemoteKey)) {
                            cliCommands.add(buildSubCommandWithSecretValue(cli,
                                    String.format("ikev2 local-authentication pre-shared-key 0 %s", ikev2LocalKey),
                                    ikev2LocalKey));
                            cliCommands.add(buildSubCommandWithSecretValue(cli,
                                    String.format("ikev2 remote-authentication pre-shared-key 0 %s", ikev2RemoteKey),
                                    ikev2RemoteKey));
                        }
                    }
                }
            }
        }

        // map dynamic peers to the default tunnel group
        if (committedObject.getIsRemotePeerIpDynamic()) {
            // Dynamic peers have no tunnel group named after an IP, so the map sends them to
            // DefaultL2LGroup.
            cliCommands
                    .add(buildVpnTunnelGroupCliCommand(uuid, "tunnel-group-map default-group " + DEFAULT_TUNNEL_GROUP));
        }

        // E.g. with sequence number 5 the prefixes are "crypto map s2sCryptoMap 5 " and "crypto
        // dynamic-map s2sDynamicCryptoMap 5 "; every crypto line below uses whichever one is
        // chosen, keeping the trailing space.
        String cryptoMapPrefix = "crypto map " + CRYPTO_MAP_NAME + " " + committedObject.getSequenceNumber() + " ";
        String dynamicCryptoMapPrefix = "crypto dynamic-map " + DYNAMIC_CRYPTO_MAP_NAME + " "
                + committedObject.getSequenceNumber() + " ";
        // Using static or dynamic crypto map based on the type of peer IP.
        if (committedObject.getIsRemotePeerIpDynamic()) {
            cryptoMapPrefix = dynamicCryptoMapPrefix;
        }
        // Configure crypto map match "acl"
        cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, cryptoMapPrefix + "match address " + inlineAclName));
        // Peer and trustpoint lines apply only to the static map; a dynamic map entry has no fixed
        // peer.
        if (!committedObject.getIsRemotePeerIpDynamic()) {
            // Configure crypto map set peer ip-address
            String peerIps = committedObject.getRemotePeerIpAddress();
            // peerIps becomes the primary IP followed by each backup IP in list order, space
            // separated, all on a single "set peer" line.
            if (committedObject.getRemoteBackupPeers() != null && !committedObject.getRemoteBackupPeers().isEmpty()) {
                for (BackupPeer backuppeer : committedObject.getRemoteBackupPeers()) {
                    peerIps = peerIps + " " + backuppeer.getPeerIpAddress();
                }
            }
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, cryptoMapPrefix + "set peer " + peerIps));

            // This reads the profile's IKEv1 certificate name without a null check, so a
            // certificate must be set whenever IKEv1 uses CERTIFICATE authentication.
            if (committedObject.getIkev1Enabled()
                    && committedObject.getIkev1AuthMethod() == AuthMethod.CERTIFICATE) {
                cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, cryptoMapPrefix + SET_TRUSTPOINT
                        + committedObject.getIkev1IDCertificate().getName()));
            }

        }

        // cli commands common to both static and dynamic
        if (committedObject.getIkev1Enabled() && committedObject.getIkev1Proposals() != null) {
            // Configure crypto ikev1 transform-set "set"
            for (IkevOneProposal proposal : committedObject.getIkev1Proposals()) {
                // Each proposal reference is resolved through resolveEntity before its name is
                // read, so the transform-set name comes from the fetched entity rather than the
                // reference.
                proposal = resolveEntity(IkevOneProposal.class, proposal, context, true);
                cliCommands.add(buildVpnTunnelGroupCliCommand(uuid,
                        cryptoMapPrefix + "set ikev1 transform-set " + proposal.getName()));
            }
        }
        // Configure crypto ikev2 proposal "set"
        if (committedObject.getIkev2Enabled() && committedObject.getIkev2Proposals() != null) {
            for (IkevTwoProposal proposal : committedObject.getIkev2Proposals()) {
                // IKEv2 proposals are resolved the same way and named in "set ikev2
                // ipsec-proposal" lines.
                proposal = resolveEntity(IkevTwoProposal.class, proposal, context, true);
                cliCommands.add(buildVpnTunnelGroupCliCommand(uuid,
                        cryptoMapPrefix + "set ikev2 ipsec-proposal " + proposal.getName()));
            }
        }

        // Configure crypto ipsec pfs
        if (committedObject.getDiffieHellmanGroup() != null) {
            // PFS is set only when a Diffie-Hellman group is present, using that group's CLI
            // token.
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid,
                    cryptoMapPrefix + "set pfs " + committedObject.getDiffieHellmanGroup().getCliToken()));
        }

        // Configure reverse-route based on SToSConnectionProfile attribute
        // rriEnabled
        if (committedObject.getRriEnabled() && committedObject.getDynamicRRIEnabled()) {
            // rriEnabled with dynamicRRIEnabled gives "set reverse-route dynamic", rriEnabled
            // alone gives "set reverse-route", and dynamic RRI without rriEnabled gives no line.
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, cryptoMapPrefix + "set reverse-route dynamic"));
        } else if (committedObject.getRriEnabled()) {
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, cryptoMapPrefix + "set reverse-route"));
        }

        // The seconds lifetime is optional; the kilobytes line that follows is always emitted, as
        // "unlimited" when the unlimited flag is set and as the kilobyte value otherwise.
        if (committedObject.getIpsecLifetimeInSeconds() != null) {
            // Configure crypto security-association lifetimes seconds
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid,
                    cryptoMapPrefix + "set security-association lifetime seconds "
                            + committedObject.getIpsecLifetimeInSeconds().toString()));
        }

        // Configure crypto security-association lifetimes kilobytes
        cliCommands.add(buildVpnTunnelGroupCliCommand(uuid,
                cryptoMapPrefix + "set security-association lifetime kilobytes "
                        + (committedObject.getIpsecLifetimeUnlimited() ? "unlimited"
                                : committedObject.getIpsecLifetimeInKiloBytes().toString())));

        // configure crypto map for dynamic peers
        if (committedObject.getIsRemotePeerIpDynamic()) {
            // Emitted after the dynamic-map entries, binding the dynamic map into the static map
            // at sequence 30000.
            String dynamicPrefix = "crypto map " + CRYPTO_MAP_NAME + DEFAULT_SEQUENCE_SUFFIX + " ipsec-isakmp dynamic "
                    + DYNAMIC_CRYPTO_MAP_NAME;
            cliCommands.add(buildVpnTunnelGroupCliCommand(uuid, dynamicPrefix));
        }

        return cliCommands;
    }

    /**
     * Builds the primary peer's group policy, tunnel group type, general-attributes and
     * ipsec-attributes. With isDelegate true every top-level command is owned by "crypto" instead
     * of the profile UUID; sub-commands hang off those parents. createNewProfile calls it with
     * false.
     */
    public List<CliCommand> generateCommonCreateCommands(SToSConnectionProfile committedObject, boolean isDelegate) {

        List<CliCommand> cliCommands = new ArrayList<>();
        String groupPolicyName = getGroupPolicyName(committedObject);

        String uuid = committedObject.getUuid();
        // Creating group-policy for static peer IP or for default-tunnel-group for
        // dynamic type.
        createGroupPolicy(cliCommands, committedObject, groupPolicyName, isDelegate ? CRYPTO_UUID : uuid);

        // Dynamic peers keep DefaultL2LGroup as the tunnel-group name.
        String tunnelGroupName = DEFAULT_TUNNEL_GROUP;

        // Here we use the remote peer IP address to configure
        // tunnel-group name if the peer-ip is static, dynamic peers will use default
        if (!committedObject.getIsRemotePeerIpDynamic()) {
            // Only a static peer gets a "type ipsec-l2l" line; DefaultL2LGroup receives attribute
            // lines but no type line.
            tunnelGroupName = committedObject.getRemotePeerIpAddress();
            cliCommands.add(buildVpnTunnelGroupCliCommand(isDelegate ? CRYPTO_UUID : uuid,
                    TUNNEL_GROUP + tunnelGroupName + " type ipsec-l2l"));
        }

        // Configure tunnel-group general-attributes
        CliCommand tunnelGroupGeneralAttributesCommand = buildVpnTunnelGroupCliCommand(isDelegate ? CRYPTO_UUID : uuid,
                TUNNEL_GROUP + tunnelGroupName + " general-attributes");
        // The general-attributes sub-command points the tunnel group at the group policy created
        // just above.
        cliCommands.add(tunnelGroupGeneralAttributesCommand);
        cliCommands.add(tunnelGroupGeneralAttributesCommand.newSubCommand("default-group-policy " + groupPolicyName));

        // Configure tunnel-group ipsec-attributes
        CliCommand tunnelGroupIpsecAttributesCommand = buildVpnTunnelGroupCliCommand(isDelegate ? CRYPTO_UUID : uuid,
                TUNNEL_GROUP + tunnelGroupName + " ipsec-attributes");
        cliCommands.add(tunnelGroupIpsecAttributesCommand);
        if (committedObject.getIkev1Enabled()) {
            // Certificate mode reads the IKEv1 certificate name directly, so a certificate must be
            // present whenever this auth method is chosen.
            if (committedObject.getIkev1AuthMethod() == AuthMethod.CERTIFICATE) {
                String cliString = "ikev1 trust-point " + committedObject.getIkev1IDCertificate().getName();
                cliCommands.add(tunnelGroupIpsecAttributesCommand.newSubCommand(cliString));
            } else {
                // A null key becomes the encrypted placeholder, and that same value is what the
                // key line carries and what is marked secret.
                String ikev1PreSharedKey = getNullableStringValue(committedObject.getIkev1PreSharedKey());
                String keyLine = "ikev1 pre-shared-key 0 " + ikev1PreSharedKey;
                CliCommand cliCommand = buildSubCommandWithSecretValue(tunnelGroupIpsecAttributesCommand, keyLine,
                        ikev1PreSharedKey);
                cliCommands.add(cliCommand);
            }
        }

        if (committedObject.getIkev2Enabled()) {
            // In certificate mode the local side uses the named certificate and the remote side
            // line has no argument; this path also requires a non-null IKEv2 certificate.
            if (committedObject.getIkev2AuthMethod() == AuthMethod.CERTIFICATE) {

                String cli = "ikev2 local-authentication certificate "
                        + committedObject.getIkev2IDCertificate().getName();
                cliCommands.add(tunnelGroupIpsecAttributesCommand.newSubCommand(cli));
                cli = "ikev2 remote-authentication certificate";
                cliCommands.add(tunnelGroupIpsecAttributesCommand.newSubCommand(cli));
            } else {
                // Both IKEv2 keys go through the same null substitution and are added as separate
                // secret-marked sub-commands, local first.
                String ikev2LocalPreSharedKey = getNullableStringValue(
                        committedObject.getIkev2LocalPreSharedKey());
                String keyLine = "ikev2 local-authentication pre-shared-key 0 " + ikev2LocalPreSharedKey;
                CliCommand localAuthCliCommand = buildSubCommandWithSecretValue(tunnelGroupIpsecAttributesCommand,
                        keyLine, ikev2LocalPreSharedKey);
                cliCommands.add(localAuthCliCommand);
                String ikev2RemotePeerPreSharedKey = getNullableStringValue(
                        committedObject.getIkev2RemotePeerPreSharedKey());
                keyLine = "ikev2 remote-authentication pre-shared-key 0 " + ikev2RemotePeerPreSharedKey;
                CliCommand remoteAuthCliCommand = buildSubCommandWithSecretValue(tunnelGroupIpsecAttributesCommand,
                        keyLine, ikev2RemotePeerPreSharedKey);
                cliCommands.add(remoteAuthCliCommand);
            }
        }

        return cliCommands;
    }

    /**
     * Shorthand for a top-level NO_VPN_TUNNEL_GROUP command, used for clear and no lines on
     * removal.
     */
    private CliCommand buildNoVpnTunnelGroupCliCommand(String uuid, String command) {
        return CliCommand.newCommand(uuid, CommandType.NO_VPN_TUNNEL_GROUP, command);
    }

    /**
     * Builds a sub-command of parentCommand whose text contains the key and hands the key value to
     * markSecret, so every pre-shared-key line here goes through this builder.
     */
    private CliCommand buildSubCommandWithSecretValue(CliCommand parentCommand, String command, String secretValue) {
        return CliCommand.Builder.newSubCommand(parentCommand).command(command).markSecret(secretValue).build();
    }

    /**
     * Appends, in order, the source object-groups, the destination object-groups, one ACE per
     * src/dest row and then the NAT-exempt lines, all from the latest entities, and returns the
     * ACL name "|s2sAcl|" plus the profile UUID for the crypto-map match line.
     */
    private String generateInlineAclAndNatExemptLines(SToSConnectionProfile committedObject, DeltaGenContext context,
            List<CliCommand> cliCommands) {
        String uuid = committedObject.getUuid();

        // generating ipv4/ipv6 src network group
        String[] srcNwgNames = new String[] { getAclSrcNetworkGroupNameIpv4(committedObject),
                getAclSrcNetworkGroupNameIpv6(committedObject) };
        // Unlike the removal and regeneration paths, a real command list is passed here, so
        // object-group lines are emitted as well as names nulled.
        generateInlineNetworkGroupCommands(committedObject.getLocalNetworks(), true, context, srcNwgNames, uuid,
                cliCommands);

        // generating ipv4/ipv6 dest network group
        String[] destNwgNames = new String[] { getAclDestNetworkGroupNameIpv4(committedObject),
                getAclDestNetworkGroupNameIpv6(committedObject) };
        generateInlineNetworkGroupCommands(committedObject.getRemoteNetworks(), true, context, destNwgNames, uuid,
                cliCommands);

        // src/dest object-group combinations for both ipv4 and ipv6
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);
        if (srcDestNwgCombos.isEmpty()) {
            String errorMsg = "No access-list line has been generated for the inline ACL, S2S connection-profile name is "
                    + committedObject.getName();
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        }
        // Generate ACE lines with valid src|dest combos
        CommandType cmdType = CommandType.VPN_TUNNEL_GROUP;
        String aclName = getAclName(committedObject);
        // Each row becomes one ACE, so the ACL has one or two lines, matching the rows the
        // NAT-exempt lines are built from.
        for (String[] srcDestNwgNames : srcDestNwgCombos) {
            cliCommands.add(generateOneAceLine(aclName, srcDestNwgNames[0], srcDestNwgNames[1], cmdType, uuid));
        }

        // NAT-exempt lines reuse the same rows, so they cover exactly the traffic the ACL permits.
        cliCommands.addAll(generateNatExemptRuleCommands(context, srcDestNwgCombos, committedObject));

        return aclName;
    }

    /**
     * Builds one permit line; a null name becomes "any". E.g. src null and dest D give
     * "access-list |s2sAcl|<uuid> extended permit ip any object-group D".
     */
    private CliCommand generateOneAceLine(String aclName, String srcNwgName, String destNwgName, CommandType cmdType,
            String ownerUuid) {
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
     * Builds removal lines from the deployed profile: crypto-map entries, tunnel groups and group
     * policies, then the ACL, NAT-exempt negations and finally the object-groups. Static VTI
     * profiles return an empty list.
     */
    private List<CliCommand> removeDeployedProfile(SToSConnectionProfile deployedObject, DeltaGenContext context) {
        String uuid = deployedObject.getUuid();

        List<CliCommand> cliCommands = new ArrayList<>();

        if (deployedObject.getStaticVTIEnabled()) {
            return cliCommands;
        }

        // Computed from the deployed profile so it matches the name used when it was created.
        String groupPolicyName = getGroupPolicyName(deployedObject);

        // tunnel-group delete on dynamic and static vpn types
        if (deployedObject.getIsRemotePeerIpDynamic()) {
            // Negate to remove the crypto-map to dynamic-map binding
            cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid,
                    "clear config crypto map " + CRYPTO_MAP_NAME + DEFAULT_SEQUENCE_SUFFIX));

            // Delete the dynamic-map
            cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid,
                    "clear configure crypto dynamic-map " + DYNAMIC_CRYPTO_MAP_NAME + " "
                            + deployedObject.getSequenceNumber()));

            // Remove the default group policy from the tunnel group
            CliCommand tunnelGroupGeneralAttributesCommand = buildNoVpnTunnelGroupCliCommand(uuid,
                    TUNNEL_GROUP + DEFAULT_TUNNEL_GROUP + " general-attributes");
            // DefaultL2LGroup is shared by dynamic-peer profiles, so it is not cleared; only this
            // profile's default group policy is unset and its ipsec-attributes are negated.
            cliCommands.add(tunnelGroupGeneralAttributesCommand);
            cliCommands.add(tunnelGroupGeneralAttributesCommand
                    .newSubCommand("no default-group-policy " + groupPolicyName));

            // Reset ipsec attributes on the default l2l tunnel group
            cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid,
                    "no " + TUNNEL_GROUP + DEFAULT_TUNNEL_GROUP + " ipsec-attributes"));
        } else {
            // For a static peer, this profile's crypto-map sequence and the tunnel group named by
            // its peer IP are cleared.
            cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid,
                    "clear configure crypto map " + CRYPTO_MAP_NAME + " " + deployedObject.getSequenceNumber()));
            cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid, CLEAR_TUNNEL_GROUP + deployedObject.getRemotePeerIpAddress()));
            // Each backup peer had its own tunnel group and group policy, and both are cleared by
            // that peer's IP; the group-policy clear is typed NO_VPN_GROUP_POLICY.
            if (deployedObject.getRemoteBackupPeers() != null && !deployedObject.getRemoteBackupPeers().isEmpty()) {
                for (BackupPeer backuppeer : deployedObject.getRemoteBackupPeers()) {
                    cliCommands.add(CliCommand.newCommand(uuid, CommandType.NO_VPN_TUNNEL_GROUP,
                            CLEAR_TUNNEL_GROUP + backuppeer.getPeerIpAddress()));
                    cliCommands.add(CliCommand.newCommand(uuid, CommandType.NO_VPN_GROUP_POLICY,
                            "clear configure group-policy |s2sGP|" + backuppeer.getPeerIpAddress()));
                }
            }
        }
        // group policy delete on dynamic and static vpn types
        cliCommands.add(CliCommand.newCommand(uuid, CommandType.NO_VPN_GROUP_POLICY,
                "clear configure group-policy " + groupPolicyName));

        // The ACL is cleared by its UUID-based name before the object-groups it references are
        // deleted.
        String aclName = getAclName(deployedObject);

        cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid, "clear configure access-list " + aclName));

        // deleting old network objectgroups
        String[] srcNwgNames = new String[] { getAclSrcNetworkGroupNameIpv4(deployedObject),
                getAclSrcNetworkGroupNameIpv6(deployedObject) };
        // Names are recomputed from the original networks with no command list, so only groups
        // that held objects survive as non-null and get deletion lines, and the negation rows
        // match the rows used at creation.
        generateInlineNetworkGroupCommands(deployedObject.getLocalNetworks(), false, context, srcNwgNames, uuid, null);
        String[] destNwgNames = new String[] { getAclDestNetworkGroupNameIpv4(deployedObject),
                getAclDestNetworkGroupNameIpv6(deployedObject) };
        generateInlineNetworkGroupCommands(deployedObject.getRemoteNetworks(), false, context, destNwgNames, uuid,
                null);
        // src/dest object-group combinations for both ipv4 and ipv6
        List<String[]> srcDestNwgCombos = getSrcDestNwgCombos(srcNwgNames, destNwgNames);

        // generate NoNatExempt rules
        cliCommands.addAll(generateNegateDeployedNatExemptRuleCommands(context, srcDestNwgCombos, deployedObject));

        // Object-groups are deleted last, after the ACL and NAT lines that reference them; a null
        // name means no group existed for that IP version.
        for (String name : srcNwgNames) {
            if (name != null)
                cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid, "no object-group network " + name));
        }
        for (String name : destNwgNames) {
            if (name != null)
                cliCommands.add(buildNoVpnTunnelGroupCliCommand(uuid, "no object-group network " + name));
        }

        return cliCommands;
    }

    /**
     * Returns the key unchanged when present, otherwise an encrypted "null" placeholder. orElse
     * evaluates its argument eagerly, so EncryptionUtil.encrypt runs on every call, including when
     * the key is present.
     */
    private String getNullableStringValue(String nullableString) {
        return Optional.ofNullable(nullableString).orElse(EncryptionUtil.encrypt(NULL_STRING_REPRESENTATION));
    }

    /**
     * Always adds "group-policy <name> internal"; the attributes block is added only when at least
     * one IKE version is enabled.
     */
    private void createGroupPolicy(List<CliCommand> cliLines, SToSConnectionProfile committedObject,
            String groupPolicyName, String uuid) {
        cliLines.add(CliCommand.newCommand(uuid, CommandType.VPN_TUNNEL_GROUP,
                String.format("group-policy %s internal", groupPolicyName)));

        if (isTrue(committedObject.getIkev1Enabled()) || isTrue(committedObject.getIkev2Enabled())) {

            CliCommand cli = CliCommand.newCommand(uuid, CommandType.VPN_TUNNEL_GROUP,
                    String.format("group-policy %s attributes", groupPolicyName));
            cliLines.add(cli);

            // E.g. both versions enabled gives "vpn-tunnel-protocol ikev1 ikev2", only IKEv2 gives
            // "vpn-tunnel-protocol ikev2".
            StringBuilder sb = new StringBuilder("vpn-tunnel-protocol");
            if (isTrue(committedObject.getIkev1Enabled())) {
                sb.append(" ikev1");
            }
            if (isTrue(committedObject.getIkev2Enabled())) {
                sb.append(" ikev2");
            }
            cliLines.add(cli.newSubCommand(sb.toString()));
        }
    }

    /**
     * Clears the tunnel group named by the deployed peer IP and the profile's group policy, both
     * owned by "crypto"; unlike removeDeployedProfile it touches no crypto map, ACL, NAT or
     * object-group lines.
     */
    public List<CliCommand> generateCommonRemoveCommands(SToSConnectionProfile deployedObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        String groupPolicyName = getGroupPolicyName(deployedObject);

        // delete existing tunnel-group and group-policy with this peer-ip
        cliCommands.add(buildNoVpnTunnelGroupCliCommand(CRYPTO_UUID,
                CLEAR_TUNNEL_GROUP + deployedObject.getRemotePeerIpAddress()));
        cliCommands.add(CliCommand.newCommand(CRYPTO_UUID, CommandType.NO_VPN_GROUP_POLICY,
                "clear configure group-policy " + groupPolicyName));

        return cliCommands;
    }

}
