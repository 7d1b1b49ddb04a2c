/*
 * Turns a create, delete or edit of a remote-access VPN into delta CLI lines appended to the
 * runtime's shared line list. It handles two things: the sysopt permit-vpn line, which follows the
 * gateway's bypass-access-control flag, and NAT exemption rules built from the inside networks and
 * the local address pools on every connection profile and group policy in the repository. Create
 * emits NAT exemption lines and then sysopt; delete negates them in the same order. Edit compares
 * the deployed and deploying copies and regenerates NAT exemption only when the flag flips or its
 * inputs differ. Whenever NAT exemption is handled for a VPN, its UUID is recorded in a set cached
 * on the runtime.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generator for RaVpn objects. deployingObject is the target state and deployedObject is the state
 * on the device, which is why create reads the first, delete reads the second and edit compares
 * both.
 */
public class RaVpnCli extends GenericDeployingObjectCli<RaVpn> {
    /**
     * Used only by the edit path, to log that NAT exemption rules were regenerated.
     */
    private static Logger logger = LoggerFactory.getLogger(RaVpnCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Dispatches on the base class's deployingAction. Any action other than CREATE, DEL or
        // EDIT produces no lines and records nothing.
        if (this.deployingAction == ActionType.CREATE) {
            generateCreateCliLinesForRAVPN(deployingObject, deltaCliRuntime);
            // Create and delete mark the UUID even when the exempt flag is off and no NAT lines
            // were added. Edit marks it only when rules were actually regenerated.
            addToNatExemptDoneUuids(deployingObject, deltaCliRuntime);
        } else if (this.deployingAction == ActionType.DEL) {
            generateDeleteCliLinesForRAVPN(deployedObject, deltaCliRuntime);
            addToNatExemptDoneUuids(deployedObject, deltaCliRuntime);
        } else if (this.deployingAction == ActionType.EDIT) {
            editCliLinesForRaVpn(deployingObject, deployedObject, deltaCliRuntime);
        }
    }

    /**
     * Fetches the set cached under "raVpnNatExemptDoneUuids", creating and caching an empty
     * HashSet on first use, then adds this VPN's UUID. Repeated adds for the same VPN leave the
     * set unchanged. The cast is unchecked, so anything else that stores data under that key must
     * store a Set of String.
     */
    private void addToNatExemptDoneUuids(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime) {
        Set<String> ravpnNatExemptDoneUuids =
                (Set<String>) deltaCliRuntime.getOrPutCachedData("raVpnNatExemptDoneUuids", new HashSet<>(0));
        ravpnNatExemptDoneUuids.add(raVpn.getUuid());
    }

    private void editCliLinesForRaVpn(RaVpn deployingRaVpn, RaVpn deployedRaVpn, DeltaCliRuntime deltaCliRuntime) {
        // The NAT exemption diff runs before the sysopt diff, so its negate and create lines come
        // before any sysopt line in the list. Its boolean result is the only thing that decides
        // whether the UUID gets recorded.
        boolean natExemptDone = generateEditNatExemptCli(deployingRaVpn, deployedRaVpn, deltaCliRuntime);
        generateEditSysOptCli(deployingRaVpn, deployedRaVpn, deltaCliRuntime);
        if (natExemptDone == true) {
            logger.info("editCliLinesForRaVpn - NAT exempt rules have been re-generated for {}", deployingRaVpn.getName());
            addToNatExemptDoneUuids(deployingRaVpn, deltaCliRuntime);
        }
    }


    /**
     * Create order is NAT exemption lines first, then the sysopt line.
     */
    private void generateCreateCliLinesForRAVPN(RaVpn deployingRaVpn, DeltaCliRuntime deltaCliRuntime) {
        generateCreateNatExemptCli(deployingRaVpn, deltaCliRuntime);
        generateSysOptCli(deployingRaVpn, deltaCliRuntime);

    }

    /**
     * Generate the byPass Access Control Policy for the VPN traffic
     */
    private void generateSysOptCli(RaVpn deployingRaVpn, DeltaCliRuntime deltaCliRuntime) {
        // A null VPN, missing gateway settings or a false bypass flag all emit nothing. Otherwise
        // one permit-vpn line of command type VPN_TUNNEL_GROUP is added to the runtime's list.
        if (deployingRaVpn != null) {
            List<CliLine> cliLines = deltaCliRuntime.getCliLines();
            VpnGatewaySettings vpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();

            if ((vpnGatewaySettings != null) && (vpnGatewaySettings.getBypassAccessControlForVPNTraffic())) {
                if (cliLines == null) {
                    cliLines = new ArrayList<>();
                }
                final CliLine connectionPermit =
                        new CliLine(0, "sysopt connection permit-vpn", CliLine.CommandType.VPN_TUNNEL_GROUP);
                cliLines.add(connectionPermit);
            }
        }
    }

    private void generateNegateSysOptCli(RaVpn deployedRaVpn, DeltaCliRuntime deltaCliRuntime) {
        // Delete counterpart. It emits the "no" form only when the deployed VPN had bypass
        // enabled, so removing a VPN that never added the sysopt line does not try to remove it.
        if (deployedRaVpn != null) {
            List<CliLine> cliLines = deltaCliRuntime.getCliLines();
            VpnGatewaySettings vpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();

            if ((vpnGatewaySettings != null) && (vpnGatewaySettings.getBypassAccessControlForVPNTraffic())) {
                if (cliLines == null) {
                    cliLines = new ArrayList<>();
                }
                final CliLine connectionPermit =
                        new CliLine(0, "no sysopt connection permit-vpn", CliLine.CommandType.VPN_TUNNEL_GROUP);
                cliLines.add(connectionPermit);
            }
        }
    }

    private void generateEditSysOptCli(RaVpn deployingRaVpn, RaVpn deployedRaVpn, DeltaCliRuntime deltaCliRuntime) {
        // Both copies must be present or nothing is compared.
        if ((deployedRaVpn != null) && (deployingRaVpn != null)) {
            VpnGatewaySettings deployingVpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();
            VpnGatewaySettings deployedVpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();
            // Missing gateway settings count as bypass disabled.
            boolean deployingRaVpnTraffic = (deployingVpnGatewaySettings != null)
                    && deployingVpnGatewaySettings.getBypassAccessControlForVPNTraffic();
            boolean deployedRaVpnTraffic = (deployedVpnGatewaySettings != null)
                    && deployedVpnGatewaySettings.getBypassAccessControlForVPNTraffic();

            // A line is emitted only when the effective flags differ. For example, deployed false
            // and deploying true emits "sysopt connection permit-vpn". Deployed true and deploying
            // false, or deploying settings removed, emits the "no" form. Equal flags emit nothing.
            if (deployingRaVpnTraffic != deployedRaVpnTraffic) {
                List<CliLine> cliLines = deltaCliRuntime.getCliLines();
                if (cliLines == null) {
                    cliLines = new ArrayList<>();
                }

                if (deployingRaVpnTraffic == true) {
                    final CliLine connectionPermit =
                            new CliLine(0, "sysopt connection permit-vpn", CliLine.CommandType.VPN_TUNNEL_GROUP);
                    cliLines.add(connectionPermit);
                } else {
                    final CliLine connectionPermit =
                            new CliLine(0, "no sysopt connection permit-vpn", CliLine.CommandType.VPN_TUNNEL_GROUP);
                    cliLines.add(connectionPermit);
                }
            }
        }
    }

    private void generateDeleteCliLinesForRAVPN(RaVpn deployedRaVpn, DeltaCliRuntime deltaCliRuntime) {
        // Delete order mirrors create: NAT exemption negation first, then the sysopt negation.
        generateNegateNatExemptCli(deployedRaVpn, deltaCliRuntime);
        generateNegateSysOptCli(deployedRaVpn, deltaCliRuntime);

    }

    /**
     * Create Nat exempt CLI. This method adds the createNatExempt CLI lines, if the exempt NAT rule flag is TRUE
     */
    public static void generateCreateNatExemptCli(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime) {

        // Three steps run in order. First, pools are collected from all connection profiles and
        // group policies in deploying mode; these are not filtered to this VPN. Second,
        // inside-network object-group lines are built in create mode, and their IPv4 and IPv6
        // group names are returned. Third, pool object groups and NAT rules are emitted using
        // those names. Missing gateway settings or a false exempt flag produce no lines.
        if (raVpn != null) {
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs = new HashSet<>();
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs = new HashSet<>();
            String raVpnName = raVpn.getName();
            List<CliLine> cliLines = deltaCliRuntime.getCliLines();
            VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();

            if ((vpnGatewaySettings != null) && vpnGatewaySettings.getExemptNatRule()) {
                collectIpv4AndIpv6PoolListForNatExempt(deltaCliRuntime, cliLines, raVpnName, ipv4PoolSetFromAllCPsAndGPs,
                        ipv6PoolSetFromAllCPsAndGPs, Boolean.TRUE);

                // Index 0 holds the IPv4 inside-network group name and index 1 holds the IPv6 one.
                // They are passed on in that order.
                String[] ipv4v6Names =
                        generateNwObjGrpCli(deltaCliRuntime, cliLines, raVpnName, Boolean.TRUE, Boolean.TRUE,
                                vpnGatewaySettings.getInsideNetworks());

                generateNatExemptCli(raVpn, deltaCliRuntime, cliLines, vpnGatewaySettings, ipv4v6Names[0], ipv4v6Names[1],
                        ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs, raVpnName);
            }
        }
    }

    /**
     * Negate existing nat exempt CLI. This method adds the negating CLI lines, if the exempt NAT rule flag is TRUE
     */
    public static void generateNegateNatExemptCli(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime) {

        // Mirror of the create path, but pools are collected in deployed mode and the group names
        // come back with both create and deploying flags false. Callers pass the deployed copy, so
        // the negation matches what is on the device.
        if (raVpn != null) {
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs = new HashSet<>();
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs = new HashSet<>();
            String raVpnName = raVpn.getName();
            List<CliLine> cliLines = deltaCliRuntime.getCliLines();
            VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();

            if ((vpnGatewaySettings != null) && vpnGatewaySettings.getExemptNatRule()) {
                collectIpv4AndIpv6PoolListForNatExempt(deltaCliRuntime, cliLines, raVpnName, ipv4PoolSetFromAllCPsAndGPs,
                        ipv6PoolSetFromAllCPsAndGPs, Boolean.FALSE);
                String[] ipv4v6Names =
                        generateNwObjGrpCli(deltaCliRuntime, cliLines, raVpnName, Boolean.FALSE, Boolean.FALSE,
                                vpnGatewaySettings.getInsideNetworks());

                negateNatExemptCli(raVpn, deltaCliRuntime, cliLines, vpnGatewaySettings, ipv4v6Names[0], ipv4v6Names[1],
                        ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs, raVpnName);
            }
        }
    }

    /**
     * Edit Nat Exempt CLI
     */
    private boolean generateEditNatExemptCli(RaVpn deployingRaVpn, RaVpn deployedRaVpn,
                                             DeltaCliRuntime deltaCliRuntime) {

        // Returns true only if this method called the create or negate path. The caller uses that
        // to decide whether to record the UUID.
        boolean natExemptRulesGenerated = false;

        if ((deployedRaVpn != null) && (deployingRaVpn != null)) {
            VpnGatewaySettings deployingVpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();
            VpnGatewaySettings deployedVpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();

            // If either side lacks gateway settings, nothing is compared and false is returned.
            // Adding or removing the whole settings block therefore emits no NAT exemption lines
            // here.
            if ((deployingVpnGatewaySettings == null) || (deployedVpnGatewaySettings == null)) {
                return natExemptRulesGenerated;
            }

            boolean deployingNatExempt = deployingVpnGatewaySettings.getExemptNatRule();
            boolean deployedNatExempt = deployedVpnGatewaySettings.getExemptNatRule();

            //If NAT Exempt flag itself is changed from non-exempt to exempt OR from exempt to non-exempt
            //only then generate rules
            if (deployedNatExempt != deployingNatExempt) {
                //Natexempt flag changes from false to true
                if (deployingNatExempt == true) {
                    // Creation reads the deploying copy. The negation in the else branch reads the
                    // deployed copy, whose settings describe the rules currently on the device.
                    generateCreateNatExemptCli(deployingRaVpn, deltaCliRuntime);
                } else {
                    //Natexempt flag changes from true to false
                    generateNegateNatExemptCli(deployedRaVpn, deltaCliRuntime);
                }

                // Any flip of the exempt flag counts as regeneration, even if the called path
                // found nothing to emit.
                natExemptRulesGenerated = true;
            } else {
                if (deployingNatExempt == true) {
                    //Negate the existing rules and create new rules when
                    // 1. naExmpp inside interfaces are changed
                    // 2. naExmpp inside networks are changed
                    // 3. deployingRaVpn address pools are changed
                    // 4. outside interface is changed
                    boolean isNatConfigChanged = Boolean.FALSE;
                    // Reached only when the flag is true on both sides. If it is false on both
                    // sides, nothing happens. The four checks run in order, and each later check
                    // is skipped once an earlier one has found a change.
                    SortedSet<InterfaceBase> deployingInsideInterfaces =
                            deployingVpnGatewaySettings.getInsideInterfaces();
                    SortedSet<InterfaceBase> deployedInsideInterfaces =
                            deployedVpnGatewaySettings.getInsideInterfaces();
                    // 1. naExmpp inside interfaces are changed
                    if (deployedInsideInterfaces.size() == deployingInsideInterfaces.size()) {
                        // Inside interfaces are compared by name, ignoring order. Equal counts and
                        // every deploying name present among the deployed names means unchanged.
                        // For example, deployed {inside, dmz} and deploying {inside, lab} differ
                        // because "lab" is absent. Different counts are a change without comparing
                        // names.
                        Set<String> insideInterfacesNames = new HashSet<>();
                        if (deployedInsideInterfaces != null) {
                            for (InterfaceBase intf : deployedInsideInterfaces) {
                                insideInterfacesNames.add(intf.getName());
                            }
                        }

                        for (InterfaceBase intf : deployingInsideInterfaces) {
                            if (insideInterfacesNames.contains(intf.getName())) {
                                continue;
                            }
                            isNatConfigChanged = Boolean.TRUE;
                            break;
                        }
                    } else {
                        isNatConfigChanged = Boolean.TRUE;
                    }

                    // 2. naExmpp inside networks are changed
                    if (!isNatConfigChanged) {
                        SortedSet<NetworkObjectBase> deployingInsideNetworks =
                                deployingVpnGatewaySettings.getInsideNetworks();
                        SortedSet<NetworkObjectBase> deployedInsideNetworks =
                                deployedVpnGatewaySettings.getInsideNetworks();

                        if (deployingInsideNetworks.size() == deployedInsideNetworks.size()) {
                            // Inside networks use the same name-set comparison. A network edited
                            // in place while keeping its name is not detected by this check.
                            Set<String> deployedInsideNetworkNames = getNameSetForNws(deployedInsideNetworks);

                            for (NetworkObjectBase insideNw : deployingInsideNetworks) {
                                if (deployedInsideNetworkNames.contains(insideNw.getName())) {
                                    continue;
                                }
                                isNatConfigChanged = Boolean.TRUE;
                                break;
                            }
                        } else {
                            isNatConfigChanged = Boolean.TRUE;
                        }
                    }

                    // 3.deployingRaVpn address pools are changed
                    if (!isNatConfigChanged) {
                        // Pools are compared across every connection profile and group policy in
                        // the repository, not only those tied to this VPN.
                        isNatConfigChanged = isPoolChangesInConnProfilesAndGrpPolicies(deployingRaVpn, deployedRaVpn,
                                deltaCliRuntime);
                    }

                    // 4.outside interface is changed
                    if (!isNatConfigChanged) {
                        InterfaceBase deployingOutsideInterface = deployingVpnGatewaySettings.getOutsideInterface();
                        InterfaceBase deployedOutsideInterface = deployedVpnGatewaySettings.getOutsideInterface();
                        // The outside interface is compared by UUID, so renaming the same
                        // interface does not count as a change.
                        if (!deployedOutsideInterface.getUuid().equals(deployingOutsideInterface.getUuid())) {
                            isNatConfigChanged = Boolean.TRUE;
                        }
                    }

                    // Any detected change negates everything built from the deployed copy and then
                    // recreates it from the deploying copy. Negation comes first, so the removal
                    // lines precede the new ones in the list.
                    if (isNatConfigChanged) {
                        generateNegateNatExemptCli(deployedRaVpn, deltaCliRuntime);
                        generateCreateNatExemptCli(deployingRaVpn, deltaCliRuntime);
                        natExemptRulesGenerated = true;
                    }
                }
            }
        }
        return natExemptRulesGenerated;
    }

    /**
     * Builds the set of names from the given networks; null input yields an empty set. Callers
     * compare by this set, so two networks sharing a name count once.
     */
    private Set<String> getNameSetForNws(Set<NetworkObjectBase> deployedNetworks) {
        Set<String> deployedInsideNetworkNames = new HashSet<>();
        if (deployedNetworks != null) {
            for (NetworkObjectBase deployedNw : deployedNetworks) {
                deployedInsideNetworkNames.add(deployedNw.getName());
            }
        }
        return deployedInsideNetworkNames;
    }

    /**
     * Fills the two caller-owned pool sets. When isForDeploying is true, entities from the
     * repository are used as they are. When false, each group policy, profile and pool is swapped
     * for its device-side copy via getDeployedEntityByUuid, and any without a deployed copy is
     * skipped. Nothing is collected when cliLines is null.
     */
    protected static void collectIpv4AndIpv6PoolListForNatExempt(DeltaCliRuntime deltaCliRuntime,
                                                                 List<CliLine> cliLines,
                                                                 String raVpnName,
                                                                 Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
                                                                 Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs,
                                                                 boolean isForDeploying) {
        // collect address pools from all connection profiles and group policies
        if (cliLines != null) {
            SortedSet<NetworkObject> tempIpv4AddressPool = null;
            SortedSet<NetworkObject> tempIpv6AddressPool = null;
            // Every repository lookup in this class is built with these same non-draft,
            // one-reference-level parameters.
            RepositoryParam param = new RepositoryParam();
            param.asDraft(false)
                    .userName("")
                    .numRefLevels(1);

            Set<RaVpnGroupPolicy> raVpnGroupPolicySet = new HashSet<>();
            EntityList<RaVpnGroupPolicy> groupPolicyEntityList =
                    deltaCliRuntime.getConfigurationEntityRepository()
                            .getAll(RaVpnGroupPolicy.class, param);

            if ((groupPolicyEntityList != null) && (groupPolicyEntityList.getCount() > 0)) {
                Collection<RaVpnGroupPolicy> groupPolicyList = groupPolicyEntityList.getEntities();
                if ((groupPolicyList != null) && (groupPolicyList.size() > 0)) {
                    // In deploying mode the repository's group policies are taken whole. Otherwise
                    // each is replaced by its deployed copy, and policies with no deployed copy
                    // are dropped.
                    if (isForDeploying) {
                        raVpnGroupPolicySet.addAll(groupPolicyList);
                    } else {
                        for (ConfigEntity groupPolicy : groupPolicyList) {
                            groupPolicy = deltaCliRuntime.getDeployedEntityByUuid(groupPolicy.getUuid());
                            if (groupPolicy != null) {
                                raVpnGroupPolicySet.add((RaVpnGroupPolicy) groupPolicy);
                            }
                        }
                    }
                }
            }

            Collection<RaVpnConnectionProfile> connectionProfileList = null;
            EntityList<RaVpnConnectionProfile> connectionProfileEntityList =
                    deltaCliRuntime.getConfigurationEntityRepository()
                            .getAll(RaVpnConnectionProfile.class, param);

            // Deployed profiles are fetched separately, so profiles that exist only on the device
            // still contribute pools.
            Collection<RaVpnConnectionProfile> deployedProfiles = deltaCliRuntime.getConfigurationEntityRepository().getAllDeployedObjectsOfType(RaVpnConnectionProfile.class, param);

            if ((connectionProfileEntityList != null) && (connectionProfileEntityList.getCount() > 0)) {
                connectionProfileList = connectionProfileEntityList.getEntities();

                // Profiles in the deployed list whose UUID is missing from the repository list are
                // appended to it. For example, repository {A, B} and deployed {B, C} yields A, B,
                // C. The append goes into the collection returned by getEntities, so it must be
                // modifiable.
                if (deployedProfiles != null) {
                    Set<String> uuids = new HashSet<>();
                    for (RaVpnConnectionProfile connProfile : connectionProfileList) {
                        uuids.add(connProfile.getUuid());
                    }

                    for (RaVpnConnectionProfile connectionProfile : deployedProfiles) {
                        if (!uuids.contains(connectionProfile.getUuid()))
                            connectionProfileList.add(connectionProfile);
                    }
                }

            } else {
                // When the repository list is null or empty, only the deployed profiles are used,
                // if any exist.
                if ((deployedProfiles != null) && !deployedProfiles.isEmpty()) {
                    connectionProfileList = deployedProfiles;
                }
            }
            if ((connectionProfileList != null) && (connectionProfileList.size() > 0)) {
                for (ConfigEntity profile : connectionProfileList) {
                    // In negate mode each profile is swapped for its deployed copy by UUID. A null
                    // result means no deployed copy exists, and that profile adds no pools.
                    if (!isForDeploying) {
                        profile = deltaCliRuntime.getDeployedEntityByUuid(profile.getUuid());
                    }

                    if (profile != null) {
                        tempIpv4AddressPool = ((RaVpnConnectionProfile) profile).getIpv4LocalAddressPool();
                        tempIpv6AddressPool = ((RaVpnConnectionProfile) profile).getIpv6LocalAddressPool();

                        // The same rule applies to each pool: taken whole when deploying,
                        // otherwise mapped one by one to deployed copies, skipping any with none.
                        if ((tempIpv4AddressPool != null) && (tempIpv4AddressPool.size() > 0)) {
                            if (isForDeploying) {
                                ipv4PoolSetFromAllCPsAndGPs.addAll(tempIpv4AddressPool);
                            } else {
                                for (ConfigEntity ipv4Pool : tempIpv4AddressPool) {
                                    ipv4Pool = deltaCliRuntime.getDeployedEntityByUuid(ipv4Pool.getUuid());
                                    if (ipv4Pool != null) {
                                        ipv4PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv4Pool);
                                    }
                                }
                            }
                        }

                        if ((tempIpv6AddressPool != null) && (tempIpv6AddressPool.size() > 0)) {
                            if (isForDeploying) {
                                ipv6PoolSetFromAllCPsAndGPs.addAll(tempIpv6AddressPool);
                            } else {
                                for (ConfigEntity ipv6Pool : tempIpv6AddressPool) {
                                    ipv6Pool = deltaCliRuntime.getDeployedEntityByUuid(ipv6Pool.getUuid());
                                    if (ipv6Pool != null) {
                                        ipv6PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv6Pool);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Group-policy pools are added after the profile pools into the same sets. In negate
            // mode the policies are already deployed copies, but each pool is still mapped
            // individually to its deployed copy.
            if ((raVpnGroupPolicySet != null) && (raVpnGroupPolicySet.size() > 0)) {
                for (RaVpnGroupPolicy groupPolicy : raVpnGroupPolicySet) {
                    tempIpv4AddressPool = groupPolicy.getIpv4LocalAddressPool();
                    if ((tempIpv4AddressPool != null) && (tempIpv4AddressPool.size() > 0)) {
                        if (isForDeploying) {
                            ipv4PoolSetFromAllCPsAndGPs.addAll(tempIpv4AddressPool);
                        } else {
                            for (ConfigEntity ipv4Pool : tempIpv4AddressPool) {
                                ipv4Pool = deltaCliRuntime.getDeployedEntityByUuid(ipv4Pool.getUuid());
                                if (ipv4Pool != null) {
                                    ipv4PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv4Pool);
                                }
                            }
                        }
                    }

                    tempIpv6AddressPool = groupPolicy.getIpv6LocalAddressPool();
                    if ((tempIpv6AddressPool != null) && (tempIpv6AddressPool.size() > 0)) {
                        if (isForDeploying) {
                            ipv6PoolSetFromAllCPsAndGPs.addAll(tempIpv6AddressPool);
                        } else {
                            for (ConfigEntity ipv6Pool : tempIpv6AddressPool) {
                                ipv6Pool = deltaCliRuntime.getDeployedEntityByUuid(ipv6Pool.getUuid());
                                if (ipv6Pool != null) {
                                    ipv6PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv6Pool);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to RaVpnNatExemptCliGen, which may append inside-network object-group lines to
     * cliLines and returns a two-element array of IPv4 and IPv6 group names. Note that the
     * delegate takes isForDeploying before isCreate, which is the reverse of this method's
     * parameter order.
     */
    protected static String[] generateNwObjGrpCli(DeltaCliRuntime deltaCliRuntime,
                                                  List<CliLine> cliLines,
                                                  String raVpnName,
                                                  boolean isCreate,
                                                  boolean isForDeploying,
                                                  SortedSet<NetworkObjectBase> insideNetworks) {
        String[] ipv4v6GrpNames = new String[2];
        ipv4v6GrpNames = RaVpnNatExemptCliGen.generateNwObjGrpCliForInsideNetworks(insideNetworks,
                raVpnName, deltaCliRuntime, cliLines, isForDeploying, isCreate);
        String ipv4InsideNwGrpName = ipv4v6GrpNames[0];
        String ipv6InsideNwGrpName = ipv4v6GrpNames[1];
        return ipv4v6GrpNames;
    }

    /**
     * Only whether each pool set is empty is passed on, not its contents. The NAT rule negations
     * are emitted before the negations of the pool groups and inside-network groups that those
     * rules name.
     */
    protected static void negateNatExemptCli(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime,
                                             List<CliLine> cliLines, VpnGatewaySettings vpnGatewaySettings,
                                             String ipv4InsideNwGrpName, String ipv6InsideNwGrpName,
                                             Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
                                             Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs, String raVpnName) {

        boolean isEmptyIpv4PoolSetFromAllCPsAndGPs = ipv4PoolSetFromAllCPsAndGPs.isEmpty();
        boolean isEmptyIpv6PoolSetFromAllCPsAndGPs = ipv6PoolSetFromAllCPsAndGPs.isEmpty();

        RaVpnNatExemptCliGen.negateNatExemptRules(deltaCliRuntime, isEmptyIpv4PoolSetFromAllCPsAndGPs,
                isEmptyIpv6PoolSetFromAllCPsAndGPs, vpnGatewaySettings.getOutsideInterface(),
                vpnGatewaySettings.getInsideInterfaces(), raVpnName, ipv4InsideNwGrpName,
                ipv6InsideNwGrpName);

        RaVpnNatExemptCliGen.negateNwObjectGrpCliForIpv4PoolSet(cliLines, isEmptyIpv4PoolSetFromAllCPsAndGPs,
                ipv4InsideNwGrpName, raVpnName);

        RaVpnNatExemptCliGen.negateNwObjectGrpCliForIpv6PoolSet(cliLines, isEmptyIpv6PoolSetFromAllCPsAndGPs,
                ipv6InsideNwGrpName, raVpnName);

        RaVpnNatExemptCliGen.negateNwObjectGrpCliForIpv4InsideNw(cliLines, ipv4InsideNwGrpName, raVpnName);

        RaVpnNatExemptCliGen.negateNwObjectGrpCliForIpv6InsideNw(cliLines, ipv6InsideNwGrpName, raVpnName);
    }

    /**
     * The order is the reverse of negation. Pool object-group lines come first, then the NAT rules
     * that use the pools and the inside-network group names.
     */
    protected static void generateNatExemptCli(RaVpn raVpn, DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines,
                                               VpnGatewaySettings vpnGatewaySettings,
                                               String ipv4InsideNwGrpName, String ipv6InsideNwGrpName,
                                               Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
                                               Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs,
                                               String raVpnName) {
        RaVpnNatExemptCliGen.generateNwObjGrpCliForAddressPools(cliLines,
                ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs,
                ipv4InsideNwGrpName, ipv6InsideNwGrpName, raVpnName);

        RaVpnNatExemptCliGen.generateNatExemptRules(deltaCliRuntime, ipv4PoolSetFromAllCPsAndGPs,
                ipv6PoolSetFromAllCPsAndGPs, vpnGatewaySettings.getOutsideInterface(),
                vpnGatewaySettings.getInsideInterfaces(), ipv4InsideNwGrpName, ipv6InsideNwGrpName, raVpnName);
    }

    /***
     * This method checks if any of the Profile pools or Group policy pool(s) are changed.
     */
    private boolean isPoolChangesInConnProfilesAndGrpPolicies(RaVpn deployingRaVpn, RaVpn deployedRaVpn,
                                                              DeltaCliRuntime deltaCliRuntime) {

        // The two VPN arguments are only checked for null; pools are gathered from all profiles
        // and group policies. The arguments to the connection-profile collector are in the order
        // its signature expects: deploying IPv6, deployed IPv4, deploying IPv4, deployed IPv6.
        boolean isPoolChanges = Boolean.FALSE;

        if ((deployingRaVpn != null) && (deployedRaVpn != null)) {
            Set<NetworkObject> deployingIpv4PoolSet = new HashSet<>();
            Set<NetworkObject> deployingIpv6PoolSet = new HashSet<>();

            Set<NetworkObject> deployedIpv4PoolSet = new HashSet<>();
            Set<NetworkObject> deployedIpv6PoolSet = new HashSet<>();

            isPoolChanges = collectPoolSetForConnectionProfile(deltaCliRuntime, deployingIpv6PoolSet,
                    deployedIpv4PoolSet, deployingIpv4PoolSet, deployedIpv6PoolSet, isPoolChanges);

            collectPoolSetForGroupPolicy(deployedRaVpn, deployingRaVpn, deployingIpv4PoolSet,
                    deployingIpv6PoolSet, deployedIpv4PoolSet, deployedIpv6PoolSet,
                    deltaCliRuntime);

            // Only one branch of this chain runs. The first marks a change when IPv6 counts differ
            // and deploying IPv6 is non-empty. Otherwise, equal IPv4 counts lead to a name check
            // on IPv4; failing that, equal IPv6 counts lead to a name check on IPv6. For example,
            // deployed IPv4 {p1} and deploying IPv4 {p2} with no IPv6 pools takes the second
            // branch, and "p2" is absent, so the result is true.
            if ((!isPoolChanges) && (deployedIpv6PoolSet.size() != deployingIpv6PoolSet.size()) && (deployingIpv6PoolSet.size() != 0)) {
                isPoolChanges = Boolean.TRUE;
            } else if ((!isPoolChanges) && (deployedIpv4PoolSet.size() == deployingIpv4PoolSet.size())) {
                Set<String> ipv4PoolNames = getNameSetForNws(new HashSet<NetworkObjectBase>(deployedIpv4PoolSet));
                for (NetworkObject ipv4Pool : deployingIpv4PoolSet) {
                    if (ipv4PoolNames.contains(ipv4Pool.getName())) {
                        continue;
                    }
                    isPoolChanges = Boolean.TRUE;
                    break;
                }
            } else if ((!isPoolChanges) && (deployedIpv6PoolSet.size() == deployingIpv6PoolSet.size())) {
                Set<String> ipv6PoolNames = getNameSetForNws(new HashSet<NetworkObjectBase>(deployedIpv6PoolSet));
                for (NetworkObject ipv6Pool : deployingIpv6PoolSet) {
                    if (ipv6PoolNames.contains(ipv6Pool.getName())) {
                        continue;
                    }
                    isPoolChanges = Boolean.TRUE;
                    break;
                }
            }
        }

        return isPoolChanges;
    }

    /***
     * Collect Group policy deployed deployingIpv4PoolSet, deployingIpv6PoolSet, deployedIpv4PoolSet,
     * deployedIpv6PoolSet
     */
    private void collectPoolSetForGroupPolicy(RaVpn deployedRaVpn, RaVpn deployingRaVpn,
                                              Set<NetworkObject> deployingIpv4PoolSet, Set<NetworkObject> deployingIpv6PoolSet,
                                              Set<NetworkObject> deployedIpv4PoolSet, Set<NetworkObject> deployedIpv6PoolSet,
                                              DeltaCliRuntime deltaCliRuntime) {
        // Deployed pools come from getAllDeployedObjectsOfType and deploying pools from getAll.
        // Pools are added as found, without mapping them to deployed copies, and the VPN arguments
        // are not read.
        RepositoryParam param = new RepositoryParam();
        param.asDraft(false)
                .userName("")
                .numRefLevels(1);
        Collection<RaVpnGroupPolicy> deployedGroupPolicies =
                deltaCliRuntime.getConfigurationEntityRepository().getAllDeployedObjectsOfType(RaVpnGroupPolicy.class, param);

        if ((deployedGroupPolicies != null) && !deployedGroupPolicies.isEmpty()) {
            for (RaVpnGroupPolicy groupPolicy : deployedGroupPolicies) {
                SortedSet<NetworkObject> tempIpv4Pool = groupPolicy.getIpv4LocalAddressPool();
                if ((tempIpv4Pool != null) && !tempIpv4Pool.isEmpty()) {
                    deployedIpv4PoolSet.addAll(tempIpv4Pool);
                }

                SortedSet<NetworkObject> tempIpv6Pool = groupPolicy.getIpv6LocalAddressPool();
                if ((tempIpv6Pool != null) && !tempIpv6Pool.isEmpty()) {
                    deployedIpv6PoolSet.addAll(tempIpv6Pool);
                }
            }
        }

        EntityList<RaVpnGroupPolicy> deployingGroupPoliciesList =
                deltaCliRuntime.getConfigurationEntityRepository().getAll(RaVpnGroupPolicy.class, param);

        if ((deployingGroupPoliciesList != null) && (deployingGroupPoliciesList.getCount() > 0)) {
            Collection<RaVpnGroupPolicy> deployingGroupPolicies = deployingGroupPoliciesList.getEntities();
            if ((deployingGroupPolicies != null) && !deployingGroupPolicies.isEmpty()) {
                for (RaVpnGroupPolicy groupPolicy : deployingGroupPolicies) {
                    SortedSet<NetworkObject> tempIpv4Pool = groupPolicy.getIpv4LocalAddressPool();
                    if ((tempIpv4Pool != null) && !tempIpv4Pool.isEmpty()) {
                        deployingIpv4PoolSet.addAll(tempIpv4Pool);
                    }

                    SortedSet<NetworkObject> tempIpv6Pool = groupPolicy.getIpv6LocalAddressPool();
                    if ((tempIpv6Pool != null) && !tempIpv6Pool.isEmpty()) {
                        deployingIpv6PoolSet.addAll(tempIpv6Pool);
                    }
                }
            }
        }
    }

    /***
     * Collect deployingIpv4PoolSet, deployingIpv6PoolSet, deployedIpv4PoolSet and deployedIpv6PoolSet
     * from deployed and deploying connection profiles
     */
    private boolean collectPoolSetForConnectionProfile(DeltaCliRuntime deltaCliRuntime,
                                                       Set<NetworkObject> deployingIpv6PoolSet,
                                                       Set<NetworkObject> deployedIpv4PoolSet,
                                                       Set<NetworkObject> deployingIpv4PoolSet,
                                                       Set<NetworkObject> deployedIpv6PoolSet,
                                                       Boolean isPoolChanges) {
        // These four sets start empty and are filled inside isPoolSizeChanges. The Boolean
        // parameter is reassigned only locally, so callers see the result only through the return
        // value.
        Set<NetworkObject> ipv4PoolSetInDeployedProfiles = new HashSet<>();
        Set<NetworkObject> ipv4PoolSetInDeployingProfiles = new HashSet<>();
        Set<NetworkObject> ipv6PoolSetInDeployedProfiles = new HashSet<>();
        Set<NetworkObject> ipv6PoolSetInDeployingProfiles = new HashSet<>();

        RepositoryParam param = new RepositoryParam();
        param.asDraft(false)
                .userName("")
                .numRefLevels(1);
        ConfigurationEntityRepository configurationRepository =
                deltaCliRuntime.getConfigurationEntityRepository();
        EntityList<RaVpnConnectionProfile> connectionProfileEntityList =
                deltaCliRuntime.getConfigurationEntityRepository()
                        .getAll(RaVpnConnectionProfile.class, param);

        Collection<RaVpnConnectionProfile> deployedProfileList =
                configurationRepository.getAllDeployedObjectsOfType(RaVpnConnectionProfile.class, param);

        if ((connectionProfileEntityList != null)
                && (connectionProfileEntityList.getCount() > 0)) {

            Collection<RaVpnConnectionProfile> connectionProfileList =
                    connectionProfileEntityList.getEntities();

            // For each profile, IPv4 pools are sorted first, and IPv6 only while no change has
            // been found. The same deploying and deployed sets accumulate across profiles, so the
            // size test in populatePoolSet compares running totals.
            if ((connectionProfileList != null)
                    && !connectionProfileList.isEmpty()) {
                for (RaVpnConnectionProfile profile : connectionProfileList) {
                    SortedSet<NetworkObject> tempIpv4Pool =
                            profile.getIpv4LocalAddressPool();
                    isPoolChanges = populatePoolSet(deployingIpv4PoolSet, deployedIpv4PoolSet, tempIpv4Pool,
                            param, configurationRepository, isPoolChanges);
                    if (!isPoolChanges) {
                        SortedSet<NetworkObject> tempIpv6Pool = profile.getIpv6LocalAddressPool();
                        isPoolChanges = populatePoolSet(deployingIpv6PoolSet, deployedIpv6PoolSet, tempIpv6Pool,
                                param, configurationRepository, isPoolChanges);
                    }
                }

                // The whole-profile comparison runs only if the per-pool pass found nothing. The
                // list is non-null here because of the check at 633, so the else branch fires only
                // when the deployed profiles are null, which counts as a change.
                if (!isPoolChanges) {
                    if (connectionProfileList != null && deployedProfileList != null) {
                        isPoolChanges =
                                isPoolSizeChanges(isPoolChanges, ipv4PoolSetInDeployedProfiles,
                                        ipv4PoolSetInDeployingProfiles,
                                        ipv6PoolSetInDeployedProfiles,
                                        ipv6PoolSetInDeployingProfiles,
                                        deployedProfileList,
                                        connectionProfileList);
                    } else if (connectionProfileList == null || deployedProfileList == null) {
                        isPoolChanges = Boolean.TRUE;
                    }
                }
            }
        }
        return isPoolChanges;
    }

    /**
     * Merges pools across all deploying profiles and all deployed profiles, then compares them.
     * Differing IPv4 counts mean a change; otherwise differing IPv6 counts mean a change;
     * otherwise the IPv4 sets go to isPoolChangesForNetwork. For example, deploying IPv4 {a, b}
     * against deployed {a} gives 2 ≠ 1, so the result is true.
     */
    private Boolean isPoolSizeChanges(Boolean isPoolChanges,
                                      Set<NetworkObject> ipv4PoolSetInDeployedProfiles,
                                      Set<NetworkObject> ipv4PoolSetInDeployingProfiles,
                                      Set<NetworkObject> ipv6PoolSetInDeployedProfiles,
                                      Set<NetworkObject> ipv6PoolSetInDeployingProfiles,
                                      Collection<RaVpnConnectionProfile> deployedProfileList,
                                      Collection<RaVpnConnectionProfile> connectionProfileList) {
        // read deploying ipv4 and ipv6 pools
        for (RaVpnConnectionProfile profile : connectionProfileList) {
            if (profile.getIpv4LocalAddressPool() != null) {
                ipv4PoolSetInDeployingProfiles.addAll(profile.getIpv4LocalAddressPool());
            }
            if (profile.getIpv6LocalAddressPool() != null) {
                ipv6PoolSetInDeployingProfiles.addAll(profile.getIpv6LocalAddressPool());
            }
        }

        // read deployed ipv4 and ipv6 pools
        for (RaVpnConnectionProfile profile : deployedProfileList) {
            if (profile.getIpv4LocalAddressPool() != null) {
                ipv4PoolSetInDeployedProfiles.addAll(profile.getIpv4LocalAddressPool());
            }
            if (profile.getIpv6LocalAddressPool() != null) {
                ipv6PoolSetInDeployedProfiles.addAll(profile.getIpv6LocalAddressPool());
            }
        }

        if (ipv4PoolSetInDeployingProfiles.size() != ipv4PoolSetInDeployedProfiles.size()) {
            isPoolChanges = Boolean.TRUE;
        } else if (ipv6PoolSetInDeployingProfiles.size() != ipv6PoolSetInDeployedProfiles.size()) {
            isPoolChanges = Boolean.TRUE;
        } else if (ipv4PoolSetInDeployingProfiles.size() == ipv4PoolSetInDeployedProfiles.size()) {
            isPoolChanges = isPoolChangesForNetwork(isPoolChanges, ipv4PoolSetInDeployedProfiles,
                    ipv4PoolSetInDeployingProfiles);
        } else if (ipv6PoolSetInDeployingProfiles.size() == ipv6PoolSetInDeployedProfiles.size()) {
            isPoolChanges = isPoolChangesForNetwork(isPoolChanges, ipv6PoolSetInDeployedProfiles,
                    ipv6PoolSetInDeployingProfiles);
        }

        return isPoolChanges;
    }

    private Boolean isPoolChangesForNetwork(Boolean isPoolChanges,
                                            Set<NetworkObject> ipPoolSetInDeployedProfiles,
                                            Set<NetworkObject> ipPoolSetInDeployingProfiles) {
        for (NetworkObject deployedNet : ipPoolSetInDeployedProfiles) {
            boolean isMatchFound = Boolean.FALSE;
            for (NetworkObject deployingNet : ipPoolSetInDeployingProfiles) {
                if (deployingNet.getUuid().equals(deployedNet.getUuid()) && deployingNet.getName().equals(deployedNet.getName()) && deployingNet.getValue().equals(deployedNet.getValue())) {
                    isMatchFound = Boolean.TRUE;
                    break;
                }
            }
            if (!isMatchFound) {
                isPoolChanges = Boolean.TRUE;
                break;
            }
        }
        return isPoolChanges;
    }

    /**
     * Re-reads each pool by UUID from the repository and sorts it by state: COMMITTED or DEPLOYING
     * goes to the deploying set, DEPLOYED goes to the deployed set, and other states are ignored.
     * The flag is then set when the set sizes differ and the deploying set is non-empty. For
     * example, 1 deploying against 0 deployed gives true; 0 deploying against 2 deployed leaves
     * the flag as it was.
     */
    private boolean populatePoolSet(Set<NetworkObject> deployingPoolSet,
                                    Set<NetworkObject> deployedPoolSet,
                                    SortedSet<NetworkObject> ipPool,
                                    RepositoryParam param,
                                    ConfigurationEntityRepository configurationRepository,
                                    Boolean isPoolChanges) {
        for (NetworkObjectBase net : ipPool) {
            net = configurationRepository.getObjectByUuid(NetworkObjectBase.class, net.getUuid(), param);
            if ((net.getObjectState() == ObjectState.COMMITTED) || (net.getObjectState() == ObjectState.DEPLOYING)) {
                deployingPoolSet.add((NetworkObject) net);
            } else if (net.getObjectState() == ObjectState.DEPLOYED) {
                deployedPoolSet.add((NetworkObject) net);
            }
        }
        if ((deployedPoolSet.size() != deployingPoolSet.size()) && (deployingPoolSet.size() != 0)) {
            isPoolChanges = Boolean.TRUE;
        }
        return isPoolChanges;
    }

    /**
     * Builds the group-policy attributes command; for example, "sales" gives "group-policy sales
     * attributes".
     */
    private String getGroupPolicyAttributesLine(String groupPolicyName) {
        return "group-policy " + groupPolicyName + " attributes";
    }

}
