/*
 * Turns a remote-access VPN object into ordered CLI command lists for create, update and delete.
 * Create collects address pools from every connection profile and group policy, builds object
 * groups for the inside networks, then emits pool object groups and NAT exemption rules through
 * RaVpnNatExemptCliGenHelper, and finally the sysopt permit-vpn line. Delete follows the same path
 * in negate mode, reading deployed and original entities instead of current ones, and ends with
 * the negated sysopt line. Update always negates the old NAT exemption and rebuilds the new one,
 * but emits a sysopt line only when the bypass flag changes. The private pool-comparison methods
 * decide whether deployed and deploying pool sets differ by size, name, UUID and value.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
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
 * This class is responsible to generate RA VPN Cli lines (Nat Exempt and sysopt)
 * for create, update and delete of the RA VPN object.
 */
public class RaVpnCliGenerator implements CliGenerator<RaVpn> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnCliGenerator.class);

    /**
     * Returns a fresh list with NAT exemption commands first and the sysopt line last; the list is
     * empty when the object is null or neither the exempt-NAT nor the bypass flag is set.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(
            RaVpn committedObject,
            DeltaGenContext context) {
        LOGGER.debug("Generating cli lines generateCreateCliCommands");
        return generateCreateCliLinesForRAVPN(committedObject, context);
    }

    /**
     * Both objects are handed on; the update result holds negation commands for the old state
     * before creation commands for the new one.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(RaVpn committedObject,
            RaVpn deployedObject,
            DeltaGenContext context) {
        LOGGER.debug("Generating cli lines generateUpdateCliCommands");
        return editCliLinesForRaVpn(committedObject, deployedObject, context);
    }

    /**
     * Produces only negation commands, built from the deployed object's flags and from deployed or
     * original entities.
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(RaVpn deployedObject,
            DeltaGenContext context) {
        LOGGER.debug("Generating cli lines generateDeleteCliCommands");
        return generateDeleteCliLinesForRAVPN(deployedObject, context);
    }

    /**
     * NAT exemption is rebuilt wholesale rather than diffed, so when both objects have exempt NAT
     * enabled the list holds the full negate set followed by the full create set even if nothing
     * changed.
     */
    private List<CliCommand> editCliLinesForRaVpn(RaVpn deployingRaVpn,
            RaVpn deployedRaVpn,
            DeltaGenContext context) {

        ArrayList<CliCommand> cliCommands = new ArrayList<>();

        //To generate Nat Exempt rules Cli
        forceGenerateEditNatExemptCli(deployingRaVpn, deployedRaVpn, cliCommands, context);

        // Runs after the NAT commands, so any sysopt toggle is the last command in the update
        // list.
        generateEditSysOptCli(deployingRaVpn, deployedRaVpn, cliCommands);

        return cliCommands;
    }

    /**
     * Create order is NAT exemption first, then sysopt.
     */
    private List<CliCommand> generateCreateCliLinesForRAVPN(RaVpn deployingRaVpn,
            DeltaGenContext context) {
        ArrayList<CliCommand> cliCommands = new ArrayList<>();

        // To generate Nat Exempt config Cli lines
        generateCreateNatExemptCli(deployingRaVpn, cliCommands, context);

        generateSysOptCli(deployingRaVpn, cliCommands, context);

        return cliCommands;
    }

    /**
     * Emits the permit-vpn line only when the object and its gateway settings exist and the bypass
     * flag is true; the command is keyed to the RA VPN UUID with type VPN_TUNNEL_GROUP.
     */
    private void generateSysOptCli(RaVpn deployingRaVpn,
            List<CliCommand> cliLines,
            DeltaGenContext context) {
        if (deployingRaVpn != null) {
            VpnGatewaySettings vpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();
            if (vpnGatewaySettings != null && vpnGatewaySettings.getBypassAccessControlForVPNTraffic()) {
                if (cliLines == null) {
                    cliLines = new ArrayList<>();
                }
                cliLines.add(CliCommand.newCommand(deployingRaVpn.getUuid(),
                        CommandType.VPN_TUNNEL_GROUP, "sysopt connection permit-vpn"));
            }
        }
    }

    /**
     * Mirrors generateSysOptCli: the "no" form is emitted only if the deployed object had bypass
     * on, so deleting an object that never enabled it produces no sysopt line.
     */
    private void generateNegateSysOptCli(RaVpn deployedRaVpn,
            List<CliCommand> cliCommands,
            DeltaGenContext context) {
        if (deployedRaVpn != null) {
            VpnGatewaySettings vpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();
            if (vpnGatewaySettings != null && vpnGatewaySettings.getBypassAccessControlForVPNTraffic()) {
                cliCommands.add(CliCommand.newCommand(deployedRaVpn.getUuid(),
                        CommandType.VPN_TUNNEL_GROUP, "no sysopt connection permit-vpn"));
            }
        }
    }

    private void generateEditSysOptCli(RaVpn deployingRaVpn,
            RaVpn deployedRaVpn,
            List<CliCommand> cliCommands) {
        // Sysopt changes only when the bypass flag differs between old and new. Missing gateway
        // settings count as bypass disabled.
        if (deployedRaVpn != null && deployingRaVpn != null) {
            // Either side may lack gateway settings; the booleans below fold that case into false.
            VpnGatewaySettings deployingVpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();
            VpnGatewaySettings deployedVpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();

            boolean deployingRaVpnTraffic = deployingVpnGatewaySettings != null
                    && deployingVpnGatewaySettings.getBypassAccessControlForVPNTraffic();
            boolean deployedRaVpnTraffic = deployedVpnGatewaySettings != null
                    && deployedVpnGatewaySettings.getBypassAccessControlForVPNTraffic();

            // Truth table: old true and new false gives "no sysopt connection permit-vpn", old
            // false and new true gives "sysopt connection permit-vpn", equal values give nothing.
            if (deployingRaVpnTraffic != deployedRaVpnTraffic) {
                if (deployingRaVpnTraffic) {
                    // Both branches key the command to the deployed object's UUID.
                    cliCommands.add(CliCommand.newCommand(deployedRaVpn.getUuid(), CommandType.VPN_TUNNEL_GROUP,
                            "sysopt connection permit-vpn"));
                } else {
                    cliCommands.add(CliCommand.newCommand(deployedRaVpn.getUuid(),
                            CommandType.VPN_TUNNEL_GROUP, "no sysopt connection permit-vpn"));
                }
            }

        }
    }

    /**
     * Delete order matches create order: NAT exemption negation first, then the sysopt negation.
     */
    private List<CliCommand> generateDeleteCliLinesForRAVPN(RaVpn deployedRaVpn,
            DeltaGenContext context) {
        ArrayList<CliCommand> cliCommands = new ArrayList<>();

        // To generate negate config Nat Exempt commands
        generateNegateNatExemptCli(deployedRaVpn, cliCommands, context);

        generateNegateSysOptCli(deployedRaVpn, cliCommands, context);

        return cliCommands;
    }

    //Public and Protected methods to be used from other classes

    public static void generateCreateNatExemptCli(RaVpn raVpn,
            List<CliCommand> cliLines,
            DeltaGenContext context) {
        // Does nothing for a null object or when exempt NAT is off; otherwise the steps below must
        // run in order, because the pool sets and group names filled by the first two steps feed
        // the last one.
        if (raVpn != null) {
            // Fresh sets per call; as HashSets they collapse a pool that is referenced by several
            // profiles or policies into one entry.
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs = new HashSet<>();
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs = new HashSet<>();

            String raVpnName = raVpn.getName();

            VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();
            // The exempt-NAT flag is unboxed here, unlike the null-checked reads in
            // forceGenerateEditNatExemptCli.
            if (vpnGatewaySettings != null && vpnGatewaySettings.getExemptNatRule()) {
                // To collect IPv4 and IPv6 pools from RAVPN connection profiles and group policies.
                collectIpv4AndIpv6PoolListForNatExempt(context, cliLines, raVpnName, ipv4PoolSetFromAllCPsAndGPs,
                        ipv6PoolSetFromAllCPsAndGPs, Boolean.TRUE);

                // To generate network object groups for the inside network(s) and to fetch network object group names.
                String[] ipv4v6Names = generateNwObjGrpCli(context, cliLines, raVpn, Boolean.TRUE, Boolean.TRUE,
                        vpnGatewaySettings.getInsideNetworks());

                // Index 0 of the returned array is the IPv4 inside-network group name and index 1
                // the IPv6 one.
                generateNatExemptCli(raVpn, context, cliLines, vpnGatewaySettings, ipv4v6Names[0], ipv4v6Names[1],
                        ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs);
            }
        }
    }

    /**
     * Negate counterpart of generateCreateNatExemptCli; passing FALSE to both helpers makes them
     * read deployed and original entities and produce removal commands.
     */
    public static void generateNegateNatExemptCli(RaVpn raVpn,
            List<CliCommand> cliCommands,
            DeltaGenContext deltaCliRuntime) {
        if (raVpn != null) {
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs = new HashSet<>();
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs = new HashSet<>();

            String raVpnName = raVpn.getName();

            VpnGatewaySettings vpnGatewaySettings = raVpn.getVpnGatewaySettings();
            if (vpnGatewaySettings != null && vpnGatewaySettings.getExemptNatRule()) {
                // To collect IPv4 and IPv6 pools from RAVPN connection profiles and group policies.
                collectIpv4AndIpv6PoolListForNatExempt(deltaCliRuntime, cliCommands, raVpnName,
                        ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs, Boolean.FALSE);

                // To generate network object groups for the inside network(s) and to fetch network object group names.
                String[] ipv4v6Names = generateNwObjGrpCli(deltaCliRuntime, cliCommands, raVpn, Boolean.FALSE,
                        Boolean.FALSE, vpnGatewaySettings.getInsideNetworks());

                // raVpnName is passed along in addition to the object itself.
                negateNatExemptCli(raVpn, deltaCliRuntime, cliCommands, vpnGatewaySettings, ipv4v6Names[0],
                        ipv4v6Names[1], ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs, raVpnName);
            }
        }
    }

    /**
     * Public entry used for edits; cliCommands must not be null because its size is logged before
     * any check. Negation always precedes creation in the appended commands.
     */
    public static void forceGenerateEditNatExemptCli(RaVpn deployingRaVpn,
            RaVpn deployedRaVpn,
            List<CliCommand> cliCommands,
            DeltaGenContext context) {
        LOGGER.info("forceGenerateEditNatExemptCli - Starts, initial cliCommands size is {}", cliCommands.size());

        /*
         * Considering scenario 1, for delete or edit of VPN EXEMPT Rule object:
         * If the old object (deployedRaVpn) had NatExempt set to true,
         * then generate negate config commands for Nat Exempt.
         */
        if (deployedRaVpn != null) {
            VpnGatewaySettings deployedVpnGatewaySettings = deployedRaVpn.getVpnGatewaySettings();
            // A null exempt-NAT value is treated as false instead of being unboxed.
            boolean deployedNatExempt = deployedVpnGatewaySettings != null
                    && deployedVpnGatewaySettings.getExemptNatRule() != null
                    && deployedVpnGatewaySettings.getExemptNatRule();

            if (deployedNatExempt) {
                // The old object's pools and groups are removed whenever it had exempt NAT,
                // regardless of what the new object holds.
                generateNegateNatExemptCli(deployedRaVpn, cliCommands, context);
            }
        }

        /*
         * Considering scenario 2, for new create or edit of VPN EXEMPT Rule object:
         * If the new object (deployingRaVpn) has NatExempt value set to true,
         * then generate create config commands implementing for Nat Exempt.
         */
        if (deployingRaVpn != null) {
            VpnGatewaySettings deployingVpnGatewaySettings = deployingRaVpn.getVpnGatewaySettings();
            boolean deployingNatExempt = deployingVpnGatewaySettings != null
                    && deployingVpnGatewaySettings.getExemptNatRule() != null
                    && deployingVpnGatewaySettings.getExemptNatRule();

            if (deployingNatExempt) {
                // Runs independently of the negate step, so enabling, disabling and keeping exempt
                // NAT each yield the matching mix of negate and create commands.
                generateCreateNatExemptCli(deployingRaVpn, cliCommands, context);
            }
        }
        LOGGER.info("forceGenerateEditNatExemptCli - Ends, resulted cliCommands size is {}", cliCommands.size());
    }

    /**
     * Maps networks to their names; a null set gives an empty set, and two objects with the same
     * name collapse into one entry.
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

    /*
     * Method to collect IPv4 and IPv6 pools from RaVpnConnectionProfiles, and RaVpnGroupPolicies.
     * @isForDeploying - for create call as true, for negate call as false
     */
    @SuppressWarnings("unchecked")
    protected static void collectIpv4AndIpv6PoolListForNatExempt(DeltaGenContext context,
            List<CliCommand> cliLines,
            String raVpnName,
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs,
            boolean isForDeploying) {
        // With a null command list nothing is collected and the caller's pool sets stay empty.
        if (cliLines != null) {
            SortedSet<NetworkObject> tempIpv4AddressPool = null;
            SortedSet<NetworkObject> tempIpv6AddressPool = null;

            RepositoryParam<RepositoryParam> param = new RepositoryParam();
            param.asDraft(false).userName("").numRefLevels(1);

            Set<RaVpnGroupPolicy> raVpnGroupPolicySet = new HashSet<>();
            // Both the current entity list and the deployed entities are fetched up front, because
            // the branch below picks between them.
            EntityList<RaVpnGroupPolicy> groupPolicyEntityList = context.fetchAllEntitiesOfType(RaVpnGroupPolicy.class);
            Collection<RaVpnGroupPolicy> deployedGroupPolicies = context.fetchAllDeployedEntitiesOfType(RaVpnGroupPolicy.class);
            //Check and get GroupPolicies
            if (groupPolicyEntityList != null && groupPolicyEntityList.getCount() > 0) {
                Collection<RaVpnGroupPolicy> groupPolicyList = groupPolicyEntityList.getEntities();
                if (groupPolicyList != null && groupPolicyList.size() > 0) {
                    if (isForDeploying) {
                        raVpnGroupPolicySet.addAll(groupPolicyList);
                    } else {
                        if (deployedGroupPolicies != null && !deployedGroupPolicies.isEmpty()) {
                            raVpnGroupPolicySet.addAll(deployedGroupPolicies);
                        }
                    }
                }
            } else {
                //otherwise fall back to the deployed entities
                if (deployedGroupPolicies != null && !deployedGroupPolicies.isEmpty()) {
                    // Replaces the empty set rather than adding to it; the effect is the same
                    // since the set is still empty here.
                    raVpnGroupPolicySet = new HashSet<>(deployedGroupPolicies);
                }
            }
            Collection<RaVpnConnectionProfile> connectionProfileList = null;
            EntityList<RaVpnConnectionProfile> connectionProfileEntityList = context.fetchAllEntitiesOfType(RaVpnConnectionProfile.class);
            Collection<RaVpnConnectionProfile> deployedProfiles = context.fetchAllDeployedEntitiesOfType(RaVpnConnectionProfile.class);
            //Check and get Connection Profiles
            if (connectionProfileEntityList != null && connectionProfileEntityList.getCount() > 0) {
                if (isForDeploying) {
                    connectionProfileList = connectionProfileEntityList.getEntities();
                } else {
                    if (deployedProfiles != null && !deployedProfiles.isEmpty()) {
                        connectionProfileList = deployedProfiles;
                    }
                }
            } else {
                //otherwise fall back to the deployed entities
                if (deployedProfiles != null && !deployedProfiles.isEmpty()) {
                    connectionProfileList = deployedProfiles;
                }
            }
            if (connectionProfileList != null && connectionProfileList.size() > 0) {
                for (ConfigEntity profile : connectionProfileList) {
                    // In negate mode each profile is swapped for its original entity; a profile
                    // with no original is skipped entirely.
                    if (!isForDeploying) {
                        profile = context.fetchOriginalEntity(ConfigEntity.class, profile.getUuid());
                    }
                    if (profile != null) {
                        // Collecting IPv4 and IPv6 pools from Connection Profiles
                        tempIpv4AddressPool = (((RaVpnConnectionProfile) profile)).getIpv4LocalAddressPool();
                        tempIpv6AddressPool = (((RaVpnConnectionProfile) profile)).getIpv6LocalAddressPool();

                        if (tempIpv4AddressPool != null && tempIpv4AddressPool.size() > 0) {
                            // Create mode adds pool objects as referenced; negate mode swaps each
                            // one for its original entity and drops those that have none.
                            if (isForDeploying) {
                                ipv4PoolSetFromAllCPsAndGPs.addAll(tempIpv4AddressPool);
                            } else {
                                //get the original entities
                                for (ConfigEntity ipv4Pool : tempIpv4AddressPool) {
                                    ipv4Pool = context.fetchOriginalEntity(ConfigEntity.class, ipv4Pool.getUuid());
                                    if (ipv4Pool != null) {
                                        ipv4PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv4Pool);
                                    }
                                }
                            }
                        }

                        if (tempIpv6AddressPool != null && tempIpv6AddressPool.size() > 0) {
                            if (isForDeploying) {
                                ipv6PoolSetFromAllCPsAndGPs.addAll(tempIpv6AddressPool);
                            } else {
                                //get the original entities
                                for (ConfigEntity ipv6Pool : tempIpv6AddressPool) {
                                    ipv6Pool = context.fetchOriginalEntity(ConfigEntity.class, ipv6Pool.getUuid());
                                    if (ipv6Pool != null) {
                                        ipv6PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv6Pool);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Group policies themselves are not swapped for originals, but their pool objects are,
            // in the same way as for profiles.
            if (raVpnGroupPolicySet != null && raVpnGroupPolicySet.size() > 0) {
                for (RaVpnGroupPolicy groupPolicy : raVpnGroupPolicySet) {
                    // Collecting IPv4 and IPv6 pools from Group Policies
                    tempIpv4AddressPool = groupPolicy.getIpv4LocalAddressPool();
                    if (tempIpv4AddressPool != null && tempIpv4AddressPool.size() > 0) {
                        if (isForDeploying) {
                            ipv4PoolSetFromAllCPsAndGPs.addAll(tempIpv4AddressPool);
                        } else {
                            //get the original entities
                            for (ConfigEntity ipv4Pool : tempIpv4AddressPool) {
                                ipv4Pool = context.fetchOriginalEntity(ConfigEntity.class, ipv4Pool.getUuid());
                                if (ipv4Pool != null) {
                                    ipv4PoolSetFromAllCPsAndGPs.add((NetworkObject) ipv4Pool);
                                }
                            }
                        }
                    }

                    tempIpv6AddressPool = groupPolicy.getIpv6LocalAddressPool();
                    if (tempIpv6AddressPool != null && tempIpv6AddressPool.size() > 0) {
                        if (isForDeploying) {
                            ipv6PoolSetFromAllCPsAndGPs.addAll(tempIpv6AddressPool);
                        } else {
                            //get the original entities
                            for (ConfigEntity ipv6Pool : tempIpv6AddressPool) {
                                ipv6Pool = context.fetchOriginalEntity(ConfigEntity.class, ipv6Pool.getUuid());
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

    /*
     * Generating network-object-group CLIs for inside networks
     */
    protected static String[] generateNwObjGrpCli(DeltaGenContext deltaCliRuntime,
            List<CliCommand> cliCommands,
            RaVpn raVpn,
            boolean isCreate,
            boolean isForDeploying,
            SortedSet<NetworkObjectBase> insideNetworks) {
        // Slot 0 holds the IPv4 group name and slot 1 the IPv6 one; the helper's returned array
        // replaces this one.
        String[] ipv4v6GrpNames = new String[2];
        //Generating network object group Cli for ipv4 and ipv6 inside networks
        ipv4v6GrpNames = RaVpnNatExemptCliGenHelper.generateNwObjGrpCliForInsideNetworks(insideNetworks, raVpn,
                deltaCliRuntime, cliCommands, isForDeploying, isCreate);

        String ipv4InsideNwGrpName = ipv4v6GrpNames[0];
        String ipv6InsideNwGrpName = ipv4v6GrpNames[1];
        // Callers index the result directly, so it must have at least two elements.
        return ipv4v6GrpNames;
    }

    /*
     * Generating negate nat-exempt CLIs
     */
    protected static void negateNatExemptCli(RaVpn raVpn,
            DeltaGenContext context,
            List<CliCommand> cliCommands,
            VpnGatewaySettings vpnGatewaySettings,
            String ipv4InsideNwGrpName,
            String ipv6InsideNwGrpName,
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs,
            String raVpnName) {
        // Only emptiness of the pool sets is passed on for negation, not the pool objects
        // themselves.
        boolean isEmptyIpv4PoolSetFromAllCPsAndGPs = ipv4PoolSetFromAllCPsAndGPs.isEmpty();
        boolean isEmptyIpv6PoolSetFromAllCPsAndGPs = ipv6PoolSetFromAllCPsAndGPs.isEmpty();

        // To generate negate config Nat Exempt Rules
        RaVpnNatExemptCliGenHelper.negateNatExemptRules(context, cliCommands, isEmptyIpv4PoolSetFromAllCPsAndGPs,
                isEmptyIpv6PoolSetFromAllCPsAndGPs, vpnGatewaySettings.getOutsideInterface(),
                vpnGatewaySettings.getInsideInterfaces(), raVpn, ipv4InsideNwGrpName, ipv6InsideNwGrpName);

        // To generate negate config commands - network object groups of IPv4 address pools
        RaVpnNatExemptCliGenHelper.negateNwObjectGrpCliForIpv4PoolSet(cliCommands,
                isEmptyIpv4PoolSetFromAllCPsAndGPs, ipv4InsideNwGrpName, raVpn);

        // To generate negate config commands - network object groups of IPv6 address pool objects
        RaVpnNatExemptCliGenHelper.negateNwObjectGrpCliForIpv6PoolSet(cliCommands,
                isEmptyIpv6PoolSetFromAllCPsAndGPs, ipv6InsideNwGrpName, raVpn);

        // To generate negate config commands - network object group of IPv4 inside Networks
        RaVpnNatExemptCliGenHelper.negateNwObjectGrpCliForIpv4InsideNw(cliCommands, ipv4InsideNwGrpName, raVpn);

        // To generate negate config commands - network object group of IPv6 inside Networks
        RaVpnNatExemptCliGenHelper.negateNwObjectGrpCliForIpv6InsideNw(cliCommands, ipv6InsideNwGrpName, raVpn);
    }

    /*
     * Generating create nat-exempt CLIs
     */
    protected static void generateNatExemptCli(RaVpn raVpn,
            DeltaGenContext context,
            List<CliCommand> cliCommands,
            VpnGatewaySettings vpnGatewaySettings,
            String ipv4InsideNwGrpName,
            String ipv6InsideNwGrpName,
            Set<NetworkObject> ipv4PoolSetFromAllCPsAndGPs,
            Set<NetworkObject> ipv6PoolSetFromAllCPsAndGPs) {

        // Generating CLIs for network object groups of IPv4 address pool objects collected from both connection profiles and group policies
        // and IPv6 address pool objects collected from both connection profiles and group policies.
        RaVpnNatExemptCliGenHelper.generateNwObjGrpCliForAddressPools(cliCommands, ipv4PoolSetFromAllCPsAndGPs, ipv6PoolSetFromAllCPsAndGPs,
                ipv4InsideNwGrpName, ipv6InsideNwGrpName, raVpn);

        // Generating create config Nat Exempt Rules based on the Address Pool Objects present
        RaVpnNatExemptCliGenHelper.generateNatExemptRules(context, cliCommands, ipv4PoolSetFromAllCPsAndGPs,
                ipv6PoolSetFromAllCPsAndGPs, vpnGatewaySettings.getOutsideInterface(),
                vpnGatewaySettings.getInsideInterfaces(), ipv4InsideNwGrpName, ipv6InsideNwGrpName, raVpn);
    }

    /*
     * Method to check if the pool objects have changed between the deployed and deploying RaVpns
     * If yes, then nat exempt commands have to be changed.
     */
    private boolean isPoolChangesInConnProfilesAndGrpPolicies(RaVpn deployingRaVpn,
            RaVpn deployedRaVpn,
            DeltaGenContext context) {
        // Returns true when the pools referenced by connection profiles and group policies differ
        // between deployed and deploying state; two null objects give false.
        boolean isPoolChanges = Boolean.FALSE;

        if (deployingRaVpn != null && deployedRaVpn != null) {
            Set<NetworkObject> deployingIpv4PoolSet = new HashSet<>();
            Set<NetworkObject> deployingIpv6PoolSet = new HashSet<>();
            Set<NetworkObject> deployedIpv4PoolSet = new HashSet<>();
            Set<NetworkObject> deployedIpv6PoolSet = new HashSet<>();

            //Collecting all pool sets
            isPoolChanges = collectPoolSetForConnectionProfile(context, deployingIpv6PoolSet, deployedIpv4PoolSet,
                    deployingIpv4PoolSet, deployedIpv6PoolSet, isPoolChanges);

            // Group policy pools are added to the same four sets, so the checks below compare
            // profile and policy pools together.
            collectPoolSetForGroupPolicy(deployedRaVpn, deployingRaVpn, deployingIpv4PoolSet, deployingIpv6PoolSet,
                    deployedIpv4PoolSet, deployedIpv6PoolSet, context);

            // Only the first matching branch runs. Example: IPv6 sets both empty and IPv4 deployed
            // {A,B} versus deploying {A,C} skips the first branch, enters the IPv4 name check and
            // returns true because C is not in {A,B}.
            if (!isPoolChanges && (deployedIpv6PoolSet.size() != deployingIpv6PoolSet.size())
                    && deployingIpv6PoolSet.size() != 0) {
                isPoolChanges = Boolean.TRUE;
            } else if (!isPoolChanges && (deployedIpv4PoolSet.size() == deployingIpv4PoolSet.size())) {
                // Comparison is by name only here, so a pool keeping its name while its value
                // changes counts as unchanged.
                Set<String> ipv4PoolNames = getNameSetForNws(new HashSet<>(deployedIpv4PoolSet));
                for (NetworkObject ipv4Pool : deployingIpv4PoolSet) {
                    if (ipv4PoolNames.contains(ipv4Pool.getName())) {
                        continue;
                    }
                    isPoolChanges = Boolean.TRUE;
                    break;
                }
            } else if (!isPoolChanges && (deployedIpv4PoolSet.size() != deployingIpv4PoolSet.size())) {
                isPoolChanges = Boolean.TRUE;
            } else if (!isPoolChanges && deployedIpv6PoolSet.size() == deployingIpv6PoolSet.size()) {
                Set<String> ipv6PoolNames = getNameSetForNws(new HashSet<>(deployedIpv6PoolSet));
                for (NetworkObject ipv6Pool : deployingIpv6PoolSet) {
                    if (ipv6PoolNames.contains(ipv6Pool.getName())) {
                        continue;
                    }
                    isPoolChanges = Boolean.TRUE;
                    break;
                }
            } else if (!isPoolChanges && (deployingIpv6PoolSet.size() != deployedIpv6PoolSet.size())) {
                isPoolChanges = Boolean.TRUE;
            }
        }
        return isPoolChanges;
    }

    /**
     * Deployed pools come from deployed group policies and deploying pools from current ones; the
     * sets are appended to, never cleared, so profile pools already present stay.
     */
    private void collectPoolSetForGroupPolicy(RaVpn deployedRaVpn,
            RaVpn deployingRaVpn,
            Set<NetworkObject> deployingIpv4PoolSet,
            Set<NetworkObject> deployingIpv6PoolSet,
            Set<NetworkObject> deployedIpv4PoolSet,
            Set<NetworkObject> deployedIpv6PoolSet,
            DeltaGenContext context) {
        RepositoryParam<RepositoryParam> param = new RepositoryParam();
        param.asDraft(false).userName("").numRefLevels(1);

        SortedSet<NetworkObject> tempIpv4Pool = null;
        SortedSet<NetworkObject> tempIpv6Pool = null;

        Collection<RaVpnGroupPolicy> deployedGroupPolicies = context.fetchAllDeployedEntitiesOfType(RaVpnGroupPolicy.class);
        if (deployedGroupPolicies != null && !deployedGroupPolicies.isEmpty()) {
            for (RaVpnGroupPolicy groupPolicy : deployedGroupPolicies) {
                tempIpv4Pool = groupPolicy.getIpv4LocalAddressPool();
                if (tempIpv4Pool != null && !tempIpv4Pool.isEmpty()) {
                    deployedIpv4PoolSet.addAll(tempIpv4Pool);
                }

                tempIpv6Pool = groupPolicy.getIpv6LocalAddressPool();
                if (tempIpv6Pool != null && !tempIpv6Pool.isEmpty()) {
                    deployedIpv6PoolSet.addAll(tempIpv6Pool);
                }
            }
        }

        EntityList<RaVpnGroupPolicy> deployingGroupPoliciesList = context.fetchAllEntitiesOfType(RaVpnGroupPolicy.class);
        if (deployingGroupPoliciesList != null && deployingGroupPoliciesList.getCount() > 0) {
            Collection<RaVpnGroupPolicy> deployingGroupPolicies = deployingGroupPoliciesList.getEntities();
            if (deployingGroupPolicies != null && !deployingGroupPolicies.isEmpty()) {
                for (RaVpnGroupPolicy groupPolicy : deployingGroupPolicies) {
                    tempIpv4Pool = groupPolicy.getIpv4LocalAddressPool();
                    if (tempIpv4Pool != null && !tempIpv4Pool.isEmpty()) {
                        deployingIpv4PoolSet.addAll(tempIpv4Pool);
                    }

                    tempIpv6Pool = groupPolicy.getIpv6LocalAddressPool();
                    if (tempIpv6Pool != null && !tempIpv6Pool.isEmpty()) {
                        deployingIpv6PoolSet.addAll(tempIpv6Pool);
                    }
                }
            }
        }
    }

    /**
     * Parameter order mixes address families; the caller passes sets matched by name. Each current
     * profile's pools are classified by their latest object state, IPv6 being checked only while
     * no change has been found; if still unchanged, whole pool unions of current and deployed
     * profiles are compared.
     */
    private boolean collectPoolSetForConnectionProfile(DeltaGenContext context,
            Set<NetworkObject> deployingIpv6PoolSet,
            Set<NetworkObject> deployedIpv4PoolSet,
            Set<NetworkObject> deployingIpv4PoolSet,
            Set<NetworkObject> deployedIpv6PoolSet,
            Boolean isPoolChanges) {

        SortedSet<NetworkObject> tempIpv4Pool;
        SortedSet<NetworkObject> tempIpv6Pool;
        // These four sets start empty and are filled inside isPoolSizeChanges.
        Set<NetworkObject> ipv4PoolSetInDeployedProfiles = new HashSet<>();
        Set<NetworkObject> ipv4PoolSetInDeployingProfiles = new HashSet<>();
        Set<NetworkObject> ipv6PoolSetInDeployedProfiles = new HashSet<>();
        Set<NetworkObject> ipv6PoolSetInDeployingProfiles = new HashSet<>();
        EntityList<RaVpnConnectionProfile> connectionProfileEntityList = context.fetchAllEntitiesOfType(RaVpnConnectionProfile.class);
        Collection<RaVpnConnectionProfile> deployedProfileList = context.fetchAllDeployedEntitiesOfType(
                RaVpnConnectionProfile.class);
        if (connectionProfileEntityList != null && connectionProfileEntityList.getCount() > 0) {
            Collection<RaVpnConnectionProfile> connectionProfileList = connectionProfileEntityList.getEntities();
            if (connectionProfileList != null && !connectionProfileList.isEmpty()) {
                for (RaVpnConnectionProfile profile : connectionProfileList) {
                    tempIpv4Pool = profile.getIpv4LocalAddressPool();
                    // The deploying and deployed sets accumulate across profiles, so each size
                    // comparison in populatePoolSet uses running totals.
                    isPoolChanges = populatePoolSet(deployingIpv4PoolSet, deployedIpv4PoolSet, tempIpv4Pool, context,
                            isPoolChanges);
                    if (!isPoolChanges) {
                        tempIpv6Pool = profile.getIpv6LocalAddressPool();
                        isPoolChanges = populatePoolSet(deployingIpv6PoolSet, deployedIpv6PoolSet, tempIpv6Pool,
                                context, isPoolChanges);
                    }
                }

                if (!isPoolChanges) {
                    // Both lists are known non-null here, so the size comparison branch is taken.
                    if (connectionProfileList != null && deployedProfileList != null) {
                        isPoolChanges = isPoolSizeChanges(isPoolChanges, ipv4PoolSetInDeployedProfiles,
                                ipv4PoolSetInDeployingProfiles, ipv6PoolSetInDeployedProfiles,
                                ipv6PoolSetInDeployingProfiles, deployedProfileList, connectionProfileList);
                    } else if (connectionProfileList == null || deployedProfileList == null) {
                        isPoolChanges = Boolean.TRUE;
                    }
                }
            }
        }
        return isPoolChanges;
    }

    /**
     * Builds IPv4 and IPv6 pool unions for current and deployed profiles. A size difference in
     * either family gives true; otherwise the IPv4 unions are compared member by member. Example:
     * IPv4 {P1,P2} versus {P1} gives true on size alone.
     */
    private Boolean isPoolSizeChanges(Boolean isPoolChanges,
            Set<NetworkObject> ipv4PoolSetInDeployedProfiles,
            Set<NetworkObject> ipv4PoolSetInDeployingProfiles,
            Set<NetworkObject> ipv6PoolSetInDeployedProfiles,
            Set<NetworkObject> ipv6PoolSetInDeployingProfiles,
            Collection<RaVpnConnectionProfile> deployedProfileList,
            Collection<RaVpnConnectionProfile> connectionProfileList) {
        for (RaVpnConnectionProfile profile : connectionProfileList) {
            if (profile.getIpv4LocalAddressPool() != null) {
                ipv4PoolSetInDeployingProfiles.addAll(profile.getIpv4LocalAddressPool());
            }
            if (profile.getIpv6LocalAddressPool() != null) {
                ipv6PoolSetInDeployingProfiles.addAll(profile.getIpv6LocalAddressPool());
            }
        }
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

    /**
     * Returns true if any deployed pool lacks a deploying pool with the same UUID, name and value;
     * otherwise the incoming flag is returned unchanged, so a true input stays true. Cost is the
     * product of the two set sizes.
     */
    private Boolean isPoolChangesForNetwork(Boolean isPoolChanges, Set<NetworkObject> ipPoolSetInDeployedProfiles,
            Set<NetworkObject> ipPoolSetInDeployingProfiles) {
        for (NetworkObject deployedNet : ipPoolSetInDeployedProfiles) {
            boolean isMatchFound = Boolean.FALSE;
            for (NetworkObject deployingNet : ipPoolSetInDeployingProfiles) {
                if (deployingNet.getUuid().equals(deployedNet.getUuid())
                        && deployingNet.getName().equals(deployedNet.getName())
                        && deployingNet.getValue().equals(deployedNet.getValue())) {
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

    private boolean populatePoolSet(Set<NetworkObject> deployingPoolSet, Set<NetworkObject> deployedPoolSet,
            SortedSet<NetworkObject> ipPool, DeltaGenContext context, Boolean isPoolChanges) {
        // ipPool is iterated directly, so it must not be null; each pool is replaced by its latest
        // entity looked up by UUID.
        for (NetworkObjectBase net : ipPool) {
            net = context.fetchLatestEntity(NetworkObjectBase.class, net.getUuid());
            // COMMITTED or DEPLOYING pools count as deploying, DEPLOYED ones as deployed, and any
            // other state is ignored.
            if (net.getObjectState() == ObjectState.COMMITTED || net.getObjectState() == ObjectState.DEPLOYING) {
                deployingPoolSet.add((NetworkObject) net);
            } else if (net.getObjectState() == ObjectState.DEPLOYED) {
                deployedPoolSet.add((NetworkObject) net);
            }
        }
        // A change is flagged only when the running sizes differ and the deploying side is
        // non-empty. Example: deployed {P1} against deploying {P1,P2} gives 1 versus 2 and returns
        // true; deploying empty never sets the flag.
        if ((deployedPoolSet.size() != deployingPoolSet.size()) && deployingPoolSet.size() != 0) {
            isPoolChanges = Boolean.TRUE;
        }
        return isPoolChanges;
    }

    /**
     * Builds the group-policy attributes header; a name of "GP1" yields "group-policy GP1
     * attributes".
     */
    private String getGroupPolicyAttributesLine(String groupPolicyName) {
        return "group-policy " + groupPolicyName + " attributes";
    }

}
