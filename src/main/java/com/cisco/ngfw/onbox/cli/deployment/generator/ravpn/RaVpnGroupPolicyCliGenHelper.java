package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.ServerHostAndPort;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaVpnGroupPolicyCliGenHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaVpnGroupPolicyCliGenHelper.class);
    public static final String NEGATED_CLIENT_PROFILES = "negatedProfiles";
    private static final String DEFAULT_CLIENT_PROFILE = "defaultClientProfile";
    private static final String DEFAULT_CLIENT_PROFILE_XML = DEFAULT_CLIENT_PROFILE + ".xml";
    private static final String ANY_CONN_CPROFS = "anyconncprofs";
    private static final String ANYCONN_CPROF_LINA_PATH_PREFIX = "disk0:/" + ANY_CONN_CPROFS + "/";

    /**
     * Returns the group-policy attributes line for the provided group policy
     * name.
     *
     * @param groupPolicyName the name of the RA VPN group policy.
     * @return the 'group-policy attributes' line.
     */
    protected String getGroupPolicyAttributesLine(String groupPolicyName) {
        groupPolicyName = getGroupPolicyName(groupPolicyName);
        return "group-policy " + groupPolicyName + " attributes";
    }

    /**
     * Returns a properly formatted group policy name. If the group policy name
     * has any spaces within it, it will appropriately surround it with double
     * quotes to make it a valid LINA token.
     *
     * @param groupPolicyName the group policy name.
     * @return the group policy name.
     */
    protected String getGroupPolicyName(String groupPolicyName) {
        // Only a space triggers quoting. For example, "Sales VPN" becomes "\"Sales VPN\"" while
        // "SalesVPN" stays unchanged. A null name throws NullPointerException.
        if (groupPolicyName.contains(" ")) {
            groupPolicyName = '"' + groupPolicyName + '"';
        }

        return groupPolicyName;
    }

    /**
     * Returns a name for an ACL to be used on firewall LINA for configuring
     * split tunnel networks.
     */
    private String getSplitTunnelAclName(RaVpnGroupPolicy raVpnGroupPolicy) {
        // Example: policy "My GP" gives the ACL name "\"My GP\"|splitAcl", and policy "gp1" gives
        // "gp1|splitAcl". The same name must be produced when negating, so both paths use this
        // method.
        return getGroupPolicyName(raVpnGroupPolicy.getName()) + "|splitAcl";
    }

    /**
     * Generate command to delete the VPN Group Policy.
     */
    protected List<CliCommand> generateDeleteLines(RaVpnGroupPolicy deployedGroupPolicy, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // The group policy is cleared first. Its split-tunnel ACL and any now-unreferenced client
        // profiles are then removed, after nothing points at them.
        CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.NO_VPN_GROUP_POLICY,
                "clear configure group-policy " + getGroupPolicyName(deployedGroupPolicy.getName()));
        cliCommands.add(headCommand);
        // Split-tunnel ACL removal is emitted only when the deployed policy had split-tunnel
        // networks, because the ACL is created only in that case.
        negateFullCliSplitTunnel(deployedGroupPolicy, cliCommands);
        negateInLineClientProfiles(deployedGroupPolicy, cliCommands, context);
        return cliCommands;
    }

    /**
     * Generate all full-CLI lines for either full-CLI deployment or when creating
     * this group policy.
     *
     * @param groupPolicy the group policy to generate commands for.
     * @return the cli lines.
     */
    protected List<CliCommand> generateFullCliLines(RaVpnGroupPolicy groupPolicy, DeltaGenContext context) {
        if (groupPolicy == null) {
            return null;
        }

        List<CliCommand> cliCommands = new ArrayList<>();
        // DfltGrpPolicy already exists on the device, so only other names get a "group-policy
        // <name> internal" creation line. That line must come before every attributes block below.
        if (!groupPolicy.getName().equals("DfltGrpPolicy")) {
            // We need to create a new group policy with the appropriate name -- and
            // explicitly make it internal.
            cliCommands.add(CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    "group-policy " + getGroupPolicyName(groupPolicy.getName()) + " internal"));
        }
        // Each generator below opens its own "attributes" block and closes it with "exit". They
        // can therefore be reordered, but the block-local ordering inside each one must stay.
        generateSupportedProtocol(groupPolicy, cliCommands);

        // Generate banner lines, if any.
        generateBannerLines(groupPolicy, cliCommands);
        generateFullCliDnsDomain(groupPolicy, cliCommands, context);

        // isDiff is false here, so a policy with no custom profiles and no gateway FQDN still gets
        // an explicit "anyconnect profiles none".
        generateFullCliClientProfiles(groupPolicy, cliCommands, context,false);
        generateFullCliSessionSettings(groupPolicy, cliCommands);
        generateFullTrafficFilterSettings(groupPolicy, cliCommands);
        generateFullAnyConnectSettings(groupPolicy, cliCommands);
        generateFullCliBrowserProxy(groupPolicy, cliCommands);
        generateSplitTunnelCommands(groupPolicy, cliCommands, context);
        generateSplitDnsCommands(groupPolicy, cliCommands);
        generateAddressAssignments(groupPolicy, cliCommands, context);
        return cliCommands;
    }

    private void generateBannerLines(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        String banner = groupPolicy.getBanner();

        // A null banner emits nothing, while an empty or blank banner emits "banner none".
        if (banner != null) {
            CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    getGroupPolicyAttributesLine(groupPolicy.getName()));
            cliCommands.add(headCommand);
            List<CliCommand> subLines = getBannerSubLines(headCommand, groupPolicy.getBanner());
            cliCommands.addAll(subLines);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    private void generateSupportedProtocol(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand("vpn-tunnel-protocol ssl-client"));// Use vpn-tunnel-protocol ssl-client
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    /**
     * Generate split tunnel related settings.
     * command for generating an object-group:
     * <p>
     * '
     * access-list example-acl line 1 extended permit ip object-group nw-326963 object-group
     * nw-21136
     *
     * @param groupPolicy the raVpn group policy.
     * @param cliLines cliLines where commands will be added to.
     * @param context context to fetch the most recent version of the entity.
     */
    protected void generateSplitTunnelCommands(RaVpnGroupPolicy groupPolicy,
            List<CliCommand> cliLines, DeltaGenContext context) {
        // First create ACLs corresponding to the split tunnel lists.
        String aclName = getSplitTunnelAclName(groupPolicy);
        // A TreeSet merges the IPv4 and IPv6 lists, drops duplicates by compareTo and sorts them.
        // This makes the generated ACL lines come out in a stable order across runs. The elements
        // must be Comparable.
        SortedSet<NetworkObject> ipv4v6Networks = new TreeSet<>();
        SortedSet<NetworkObject> ipv4Networks = groupPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject> ipv6Networks = groupPolicy.getIpv6SplitTunnelNetworks();
        if (ipv4Networks != null) {
            ipv4v6Networks.addAll(ipv4Networks);
        }
        if (ipv6Networks != null) {
            ipv4v6Networks.addAll(ipv6Networks);
        }

        // Create the command that generates the ACL for split tunnels
        for (NetworkObjectBase networkObjectBase : ipv4v6Networks) {
            // Each entry is re-read from the context so that the latest name, and whether it is a
            // group or a single object, are used rather than the copy held by the policy.
            networkObjectBase = context.fetchLatestEntity(NetworkObjectBase.class,
                    networkObjectBase.getUuid());
            String objectType = "object ";
            // A group needs the "object-group" keyword and a single network needs "object". Using
            // the wrong keyword would reference a different kind of LINA object.
            if (networkObjectBase instanceof NetworkObjectGroup) {
                objectType = "object-group ";
            }
            cliLines.add(CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY, "access-list "
                    + aclName + " extended permit ip " + objectType
                    + NetworkObjectCliGenerator.getLinaCliName(networkObjectBase) + " any"));
        }

        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliLines.add(headCommand);

        // Both policy lines are always emitted. getIpv4SplitTunnelSetting() and
        // getIpv6SplitTunnelSetting() must be non-null here.
        cliLines.add(headCommand.newSubCommand("split-tunnel-policy " +
                groupPolicy.getIpv4SplitTunnelSetting().xmlValue()));
        cliLines.add(headCommand.newSubCommand("ipv6-split-tunnel-policy " +
                groupPolicy.getIpv6SplitTunnelSetting().xmlValue()));

        boolean splitTunnelAclConfigured = (ipv4v6Networks != null)
                & (ipv4v6Networks.size() > 0);
        if (splitTunnelAclConfigured) {
            // The network list is attached only when at least one ACL line was generated above, so
            // the policy never references an ACL that was not created.
            cliLines.add(headCommand.newSubCommand("split-tunnel-network-list value " + aclName));
        }

        cliLines.add(headCommand.newSubCommand("exit"));
    }

    /**
     * Generate splitDNS related settings.
     * Ex.
     * '
     * group-policy sampleGp1 attributes
     * split-dns none
     * split-tunnel-all-dns enable
     * exit
     *
     * @param groupPolicy the raVpn group policy.
     * @param cliCommands cliLines where commands will be added to.
     */
    protected void generateSplitDnsCommands(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);
        // USE_SPLIT_TUNNEL_SETTING and TUNNEL_ALL both clear the domain list, so DNS follows
        // either the split-tunnel ACL or goes entirely through the tunnel. Any other value leaves
        // the block empty apart from "exit".
        switch(groupPolicy.getSplitDNSRequestPolicy()) {
            case USE_SPLIT_TUNNEL_SETTING:
                cliCommands.add(headCommand.newSubCommand("split-dns none"));
                cliCommands.add(headCommand.newSubCommand("split-tunnel-all-dns disable"));
                break;
            case TUNNEL_ALL:
                cliCommands.add(headCommand.newSubCommand("split-dns none"));
                cliCommands.add(headCommand.newSubCommand("split-tunnel-all-dns enable"));
                break;
            case TUNNEL_SPECIFIED_DOMAINS:
                cliCommands.add(headCommand.newSubCommand("split-tunnel-all-dns disable"));
                // Example: "a.example, b.example" becomes "a.example b.example " from
                // formatDomainList, and trim() removes the trailing space. A null domain list
                // throws NullPointerException.
                String domainList = (formatDomainList(groupPolicy.getSplitDNSDomainList())).trim();
                cliCommands.add(headCommand.newSubCommand("split-dns value " + domainList));
                break;
            default:
                break;
        }
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    //Function will take the list of domain names seprated by comma and returns space separated domain names
    private String formatDomainList(String domainList) {
        // Splits on commas only and trims each part. Empty parts such as in "a,,b" still
        // contribute an extra space.
        String[] domainLists = domainList.split(",");
        String domains = "";
        for (String domain : domainLists) {
            domains += domain.trim() + " ";
        }
        return domains;
    }

    /**
     * Generate DNS server commands, Domain name commands, and Default domain commands.
     *
     * Example:
     *
     * ngfw(config)# group-policy DfltGrpPolicy attributes
     * ngfw(config-group-policy)# dns-server value 10.83.28.58 1.1.1.2 10.82.142.232
     * ngfw(config-group-policy)# default-domain value onbox.example
     *
     * Note: Domain name related CLI (not Default-domain name) is generated as a part of AnyConnect webvpn CLI.
     *
     * @param groupPolicy the raVpn group policy.
     * @param cliCommands cliLines where commands will be added to.
     * @param context the Delta Gen context.
     */
    protected void generateFullCliDnsDomain(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            DeltaGenContext context) {

        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));

        // true selects the latest, about-to-be-deployed DNS server group rather than the
        // originally deployed one.
        String dnsServerValue = getDnsServerValue(context, groupPolicy, true);
        List<CliCommand> lines = new ArrayList<>();

        // dns-server and default-domain are emitted independently. The attributes block is added
        // only if at least one of them produced a line.
        if (!(dnsServerValue == null || dnsServerValue.isEmpty())) {
            lines.add(headCommand.newSubCommand("dns-server value " + dnsServerValue));
        }
        String defaultDomain = groupPolicy.getDefaultDomainName();
        if (!(defaultDomain == null || defaultDomain.isEmpty())) {
            lines.add(headCommand.newSubCommand("default-domain value " + defaultDomain));
        }

        if (!lines.isEmpty()) {
            CliCommand headComand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    getGroupPolicyAttributesLine(groupPolicy.getName()));
            cliCommands.add(headComand);
            cliCommands.addAll(lines);
            cliCommands.add(headComand.newSubCommand("exit"));
        }
    }

    public String getDnsServerValue(DeltaGenContext context, RaVpnGroupPolicy groupPolicy, boolean isDeploying) {

        DNSServerGroup dnsServerGroup = groupPolicy.getDnsServerGroup();
        // Without a context, the group held directly by the policy is used as it is.
        if (context != null && dnsServerGroup != null) {
            if (isDeploying) {
                dnsServerGroup = context.fetchLatestEntity(DNSServerGroup.class, dnsServerGroup.getUuid());
            } else {
                // With isDeploying false, the originally deployed group is read, which describes
                // what is currently on the device.
                dnsServerGroup = context.fetchOriginalEntity(DNSServerGroup.class, dnsServerGroup.getUuid());
            }
        }

        StringBuilder sb = new StringBuilder();
        if (dnsServerGroup != null) {
            List<DNSServer> dnsServers = dnsServerGroup.getDnsServers();
            if (dnsServers != null) {
                for (DNSServer dnsServer : dnsServers) {
                    sb.append(' ').append(dnsServer.getIpAddress());
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * Generate anyconnect client-profiles related settings.
     * ngfw(config)# group-policy testGP1 attributes
     * ngfw(config-group-policy)# webvpn
     * ngfw(config-group-webvpn)# anyconnect profiles value clientProfile1 type user
     * ngfw(config-group-webvpn)# anyconnect profiles value clientProfile2 type user
     * ngfw(config-group-webvpn)# exit
     *
     * @param groupPolicy the raVpn group policy.
     * @param cliCommands cliLines where commands will be added to.
     * @param context  the deployment context to get all the group policies so
     *                 that we can determine if there are any shared objects.
     * @param isDiff tells us if this call is being done to build a diff configuration
     *               to deploy the ra vpn group policy or if its the full cli
     *               being built. If it is a diff config, this causes the container
     *               commands to only be generated if it is needed.
     */
    protected void generateFullCliClientProfiles(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            DeltaGenContext context, boolean isDiff) {
        String groupPolicyName = groupPolicy.getName();
        // Precedence: custom profiles are listed first. Otherwise the generated default profile is
        // used when the gateway FQDN is set. Otherwise "profiles none" is emitted, but only for
        // full CLI.
        if (hasCustomClientProfiles(groupPolicy)) {
            CliCommand firstLevelCommand = CliCommand.newCommand(groupPolicy.getUuid(),
                    CommandType.VPN_GROUP_POLICY,
                    getGroupPolicyAttributesLine(groupPolicyName));
            cliCommands.add(firstLevelCommand);
            CliCommand secondLevelCommand = firstLevelCommand.newSubCommand("webvpn");
            cliCommands.add(secondLevelCommand);
            for (AnyConnectClientProfile cprof : groupPolicy.getClientProfiles()) {
                // The name comes from the latest entity so that a renamed profile is referenced by
                // its new name. The module type is still read from the profile stored on the
                // policy.
                ConfigEntity resolvedEntity = context.fetchLatestEntity(AnyConnectClientProfile.class,
                        cprof.getUuid());
                String profType = cprof.anyConnectModuleType.xmlValue();
                final String line = "anyconnect profiles value " + resolvedEntity.getName() + " type " + profType;
                cliCommands.add(secondLevelCommand.newSubCommand(line));
            }
            cliCommands.add(secondLevelCommand.newSubCommand("exit"));
            cliCommands.add(firstLevelCommand.newSubCommand("exit"));
        // If client profiles are not configured, but the RAVPN's VPN-Gateway is configured
        // provide the information available in the RAVPN module in the full CLI of the
        // VPN Group-policy.
        } else if (isRaVpnOutsideFqdnConfigured(context)) {
            addDefaultClientProfileCli(groupPolicy, cliCommands);
        } else if (!isDiff) {
            addNoClientProfileLines(groupPolicy, cliCommands, CommandType.VPN_GROUP_POLICY);
        }
    }

    public static boolean hasCustomClientProfiles(RaVpnGroupPolicy groupPolicy) {
        return CollectionUtils.isNotEmpty(groupPolicy.getClientProfiles());
    }

    /**
     * Returns "" when the RaVpn, its gateway settings or the FQDN is null, so callers can test it
     * with isNotEmpty alone.
     */
    public static String getOutsideFqdn(RaVpn raVpn) {
        // Using Optional interface to avoid multiple nested 'if' checks.
        return Optional.ofNullable(raVpn).map(RaVpn::getVpnGatewaySettings)
                .map(VpnGatewaySettings::getOutsideFqdn).orElse("");
    }

    /**
     * By definition, any policy without custom client profiles relies on the default profile.
     */
    private static boolean hasDefaultClientProfile(RaVpnGroupPolicy groupPolicy) {
        return !hasCustomClientProfiles(groupPolicy);
    }

    private static boolean isRaVpnOutsideFqdnConfigured(DeltaGenContext context) {
        Collection<RaVpn> entities = context.fetchAllEntitiesOfType(RaVpn.class).getEntities();
        // Only the first RaVpn returned is checked. Any further RaVpn entities never affect the
        // result, and an empty collection gives false.
        return entities.stream().findFirst().filter(RaVpnGroupPolicyCliGenHelper::isRaVpnOutsideFqdnConfigured).isPresent();
    }

    public static boolean isRaVpnOutsideFqdnConfigured(RaVpn raVpn) {
        String outsideFqdn = getOutsideFqdn(raVpn);
        return StringUtils.isNotEmpty(outsideFqdn);
    }

    /**
     * Add CLI to disable anyconnect profile type for the given group-policy.
     *
     * @param groupPolicy the group policy that needs to be disabled.
     * @param cliCommands cliLines where commands will be added to.
     * @param commandType the type of command being generated.
     */
    protected void addNoClientProfileLines(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CommandType commandType) {
        CliCommand firstLevelCommand = CliCommand.newCommand(groupPolicy.getUuid(),
                commandType, getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(firstLevelCommand);
        CliCommand secondLevelCommand = firstLevelCommand.newSubCommand("webvpn");
        cliCommands.add(secondLevelCommand);
        cliCommands.add(secondLevelCommand.newSubCommand("anyconnect profiles none"));
        cliCommands.add(secondLevelCommand.newSubCommand("exit"));
        cliCommands.add(firstLevelCommand.newSubCommand("exit"));
    }

    /**
     * 1) If the bannerValue is blank, generate the "banner none" command.
     * 2) Otherwise split the value on line breaks and generate one
     * "banner value XXX" command for each non-blank, trimmed line.
     *
     * @param headCommand the parent node for generating the parent banner commands.
     * @param bannerValue the banner value
     * @return, if bannerString is blank then returns banner none, otherwise return
     * a set of sub-commands as the number of lines for banner string. Each line of
     * this string will be formatted "banner value XXX".
     */
    protected List<CliCommand> getBannerSubLines(CliCommand headCommand, String bannerValue) {
        List<CliCommand> subLines = null;
        // A whitespace-only banner becomes "banner none" rather than no lines at all.
        if (StringUtils.isBlank(bannerValue)) {
            subLines = new ArrayList<>(1);
            subLines.add(headCommand.newSubCommand("banner none"));
        } else {
            // StringUtils.split treats '\r' and '\n' as separate delimiters and drops empty
            // tokens. For example, "Hi\r\n\r\nBye" gives ["Hi", "Bye"], so blank lines never
            // produce a "banner value" line.
            String[] bannerLines = StringUtils.split(bannerValue, "\r\n");
            subLines = new ArrayList<>(bannerLines.length);
            for (String bannerLine : bannerLines) {
                String trimmedBannerLine = bannerLine.trim();
                if (!StringUtils.isBlank(trimmedBannerLine)) {
                    subLines.add(headCommand.newSubCommand("banner value "  + trimmedBannerLine));
                }
            }
        }
        return subLines;
    }


    /**
     * Negate all ACLs that were generated for split tunnels and negate the
     * split tunnel setting.
     *
     * @param raVpnGroupPolicy the ravpn group policy.
     * @param cliCommands the cliLines where these commands will be added to.
     */
    protected void negateSplitTunnelInlineAclCommands(RaVpnGroupPolicy raVpnGroupPolicy,
            List<CliCommand> cliCommands) {
        String aclName = getSplitTunnelAclName(raVpnGroupPolicy);

        CliCommand headCommand = CliCommand.newCommand(raVpnGroupPolicy.getUuid(), CommandType.NO_VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(raVpnGroupPolicy.getName()));
        cliCommands.add(headCommand);

        // The policy stops referencing the ACL before the ACL is cleared.
        cliCommands.add(headCommand.newSubCommand("no split-tunnel-network-list value " + aclName));
        cliCommands.add(headCommand.newSubCommand("exit"));

        // Now get rid of the entire ACL.
        cliCommands.add(CliCommand.newCommand(raVpnGroupPolicy.getUuid(), CommandType.NO_VPN_GROUP_POLICY,
                "clear configure access-list " + aclName));
    }

    /**
     * Generate LINA CLI commands for disabling split tunnel lists that were configured on the FTD for
     * the input group policy.
     *
     * @param deployedRaVpnGroupPolicy the deployed group policy.
     * @param cliCommands cliLines where these commands will be added to.
     */
    protected void negateFullCliSplitTunnel(RaVpnGroupPolicy deployedRaVpnGroupPolicy,
            List<CliCommand> cliCommands) {
        // Negate the ACLs that were generated to implement split tunnels.
        SortedSet<NetworkObject> ipv4v6Networks = new TreeSet<>();
        SortedSet<NetworkObject> ipv4Networks = deployedRaVpnGroupPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject> ipv6Networks = deployedRaVpnGroupPolicy.getIpv6SplitTunnelNetworks();
        if (ipv4Networks != null) {
            ipv4v6Networks.addAll(ipv4Networks);
        }
        if (ipv6Networks != null) {
            ipv4v6Networks.addAll(ipv6Networks);
        }

        // Clearing is emitted only when the deployed policy had split-tunnel networks, matching
        // when the ACL was created.
        if (ipv4v6Networks.size() > 0) {
            String aclName = getSplitTunnelAclName(deployedRaVpnGroupPolicy);
            cliCommands.add(CliCommand.newCommand(deployedRaVpnGroupPolicy.getUuid(),
                    CommandType.NO_VPN_GROUP_POLICY, "clear configure access-list " + aclName));
        }
    }

    /**
     * Generate Session Settings CLI for a group policy.
     *
     * @param groupPolicy the group policy.
     * @param cliCommands the cli lines where the new CLI will be added.
     */
	protected void generateFullCliSessionSettings(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);

        generateMaxConnectionTimeoutCli(groupPolicy, cliCommands, headCommand);
        generateMaxConnectionTimeAlertIntervalCli(groupPolicy, cliCommands, headCommand);
        generateVpnIdleTimeoutCli(groupPolicy, cliCommands, headCommand);
        generateVpnIdleTimeoutAlertIntervalCli(groupPolicy, cliCommands, headCommand);

        // Always emitted. The value is concatenated as it is, so a null would produce
        // "vpn-simultaneous-logins null".
        cliCommands.add(headCommand.newSubCommand("vpn-simultaneous-logins " + groupPolicy.getSimultaneousLoginPerUser()));

        cliCommands.add(headCommand.newSubCommand("exit"));
	}

    protected void generateVpnIdleTimeoutAlertIntervalCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand headCommand) {
        final String command = "vpn-idle-timeout alert-interval";
        Integer vpnIdleTimeoutAlertInterval = groupPolicy.getVpnIdleTimeoutAlertInterval();
        // A null interval maps to "none" rather than being omitted, so an interval set earlier is
        // replaced.
        if (vpnIdleTimeoutAlertInterval == null) {
            cliLines.add(headCommand.newSubCommand("vpn-idle-timeout alert-interval none"));
        } else {
            cliLines.add(headCommand.newSubCommand(command + " " + vpnIdleTimeoutAlertInterval));
        }
    }

    protected void  generateVpnIdleTimeoutCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands, CliCommand headCommand) {
        Integer vpnIdleTimeout = groupPolicy.getVpnIdleTimeout();
        // null means no idle timeout and is written as "none".
        if (vpnIdleTimeout == null) {
            cliCommands.add(headCommand.newSubCommand("vpn-idle-timeout none"));
        } else {
            cliCommands.add(headCommand.newSubCommand("vpn-idle-timeout " + vpnIdleTimeout));
        }
    }

    protected void generateMaxConnectionTimeAlertIntervalCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        final String command = "vpn-session-timeout alert-interval";
        Integer maxConnectionTimeAlertInterval = groupPolicy.getMaxConnectionTimeAlertInterval();
        // A null alert interval is written as "none".
        if (maxConnectionTimeAlertInterval == null) {
            cliCommands.add(headCommand.newSubCommand(command + " none"));
        } else {
            cliCommands.add(headCommand.newSubCommand(command + " " + maxConnectionTimeAlertInterval));
        }
    }

    protected void generateMaxConnectionTimeoutCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand headCommand) {
        final String command = "vpn-session-timeout";
        Integer maxConnectionTimeout = groupPolicy.getMaxConnectionTimeout();
        // A null session timeout is written as "none".
        if (maxConnectionTimeout == null) {
            cliLines.add(headCommand.newSubCommand(command + " none"));
        } else {
            cliLines.add(headCommand.newSubCommand(command + " " + maxConnectionTimeout));
        }
    }

    /**
     * Generates Traffic Filter Settings CLI commands for the input group policy.
     *
     * The difference between the two commands is that the first one operates on VPN traffic after
     * tunnel decryption, while the second one uses VLAN tagging to selectively route traffic.
     *
     * @param groupPolicy the Group Policy.
     * @param cliCommands the cli commands.
     */
    protected void generateFullTrafficFilterSettings(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);

        // Only the ACL name is used. It must match an ACL that exists on the device under that
        // name.
        if (groupPolicy.getVpnTrafficFilterACL() != null) {
            cliCommands.add(headCommand.newSubCommand("vpn-filter value " +
                    groupPolicy.getVpnTrafficFilterACL().getName()));
        } else {
            cliCommands.add(headCommand.newSubCommand("vpn-filter none"));
        }

        // The VLAN id is used only when the restriction is enabled. Otherwise "vlan none" is
        // emitted.
        if (groupPolicy.getEnableRestrictVPNToVLAN()) {
            cliCommands.add(headCommand.newSubCommand("vlan " + groupPolicy.getRestrictVPNToVLANId()));
        } else {
            cliCommands.add(headCommand.newSubCommand("vlan none"));
        }

        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    /**
     * Generate the any-connect related settings for this group-policy.
     * NOTE: This method does not generate CLI for anyconnect client profiles. That is handled by
     * a different handler.
     * @param groupPolicy the group policy.
     * @param cliCommands cliLines where commands will be added to.
     */
    protected void generateFullAnyConnectSettings(RaVpnGroupPolicy groupPolicy,
            List<CliCommand> cliCommands) {
        CliCommand firstLevelCommand = CliCommand.newCommand(groupPolicy.getUuid(),
                CommandType.VPN_GROUP_POLICY, getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(firstLevelCommand);
        CliCommand secondLevelCommand = firstLevelCommand.newSubCommand("webvpn");
        cliCommands.add(secondLevelCommand);

        generateCliForEnableDTLS(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForEnableDTLSCompression(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForSSLCompression(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForRekeyMethod(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForRekeyInterval(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForIgnoreDFBit(groupPolicy, cliCommands, secondLevelCommand);
        // Always emitted. The MTU is written as returned by getMtuSize().
        cliCommands.add(secondLevelCommand.newSubCommand("anyconnect mtu " +
                groupPolicy.getMtuSize()));
        generateCliForAlwaysOnVPN(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForKeepAliveMessages(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForEnableClientDPD(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForEnableGatewayDPD(groupPolicy, cliCommands, secondLevelCommand);
        generateCliForAnyConnectModules(groupPolicy, cliCommands, secondLevelCommand);

        // The webvpn submode is closed before client-bypass-protocol, because that command belongs
        // to the attributes level.
        cliCommands.add(secondLevelCommand.newSubCommand("exit"));

        // This is added under firstLevelCommand, not the webvpn command, matching its place in the
        // CLI hierarchy.
        generateCliForBypassSupportProtocol(groupPolicy, cliCommands, firstLevelCommand);
        cliCommands.add(firstLevelCommand.newSubCommand("exit"));
    }

    /**
     * Generate the CLI which configures the anyconnect SSL compression in RA VPN group-policy.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head anyconnect ssl compression cli command.
     */
     protected void generateCliForSSLCompression(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
             CliCommand headCommand) {
        // DISABLED maps to the keyword "none". Every other value uses its xmlValue directly.
        if (!groupPolicy.getSslCompression().equals(RaVpnGroupPolicy.SSLCompressionEnum.DISABLED)) {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl compression " +
                     groupPolicy.getSslCompression().xmlValue()));
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl compression none"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated DPD Interval in RA VPN group-policy.
     *
     * @param groupPolicy the raVpn group-policy
     * @param cliLines    cliLines where commands will be added to.
     * @param headCommand the head DPD Interval cli command.
     */
    protected void generateCliForEnableGatewayDPD(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand headCommand) {
        if (groupPolicy.getEnableGatewayDPD()) {
            cliLines.add(headCommand.newSubCommand("anyconnect dpd-interval gateway " +
                    groupPolicy.getGatewayDPDInterval()));
        } else {
            cliLines.add(headCommand.newSubCommand("anyconnect dpd-interval gateway none"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated DPD Interval in RA VPN group-policy.
     *
     * @param groupPolicy the raVpn group-policy
     * @param cliLines    cliLines where commands will be added to.
     * @param headCommand the head DPD Interval cli command.
     */
    protected void generateCliForEnableClientDPD(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand headCommand) {
        if (groupPolicy.getEnableClientDPD()) {
            cliLines.add(headCommand.newSubCommand("anyconnect dpd-interval client " +
                    groupPolicy.getClientDPDInterval()));
        } else {
            cliLines.add(headCommand.newSubCommand("anyconnect dpd-interval client none"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated enterble keep alive message.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head anyconnect ssl keepalive cli command.
     */
    protected void generateCliForKeepAliveMessages(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        if (groupPolicy.getEnableKeepAliveMessages()) {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl keepalive "
                    + groupPolicy.getKeepAliveMessageInterval()));
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl keepalive none"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated always-on-vpn message.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head any-connect profile cli command.
     */
    protected void generateCliForAlwaysOnVPN(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        if (groupPolicy.getUseAlwaysOnVPNSettingInProfile()) {
            cliCommands.add(headCommand.newSubCommand("always-on-vpn profile-setting"));
        } else {
            cliCommands.add(headCommand.newSubCommand("always-on-vpn disable"));
        }
    }

    /**
     * Generate the CLI for client-bypass-protocol
     *
     * @param groupPolicy the group-policy.
     * @param cliLines the cli commands.
     * @param firstLevelCommand the head group-policy attributes cli command.
     */
    protected void generateCliForBypassSupportProtocol(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand firstLevelCommand) {
        if (groupPolicy.isBypassUnsupportProtocol()) {
            cliLines.add(firstLevelCommand.newSubCommand("client-bypass-protocol enable"));
        } else {
            cliLines.add(firstLevelCommand.newSubCommand("client-bypass-protocol disable"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated anyconnect ssl df-bit-ignore.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head anyconnect ssl df-bit-ignore cli command.
     */
    protected void generateCliForIgnoreDFBit(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        if (groupPolicy.isIgnoreDFBit()) {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl df-bit-ignore enable"));
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl df-bit-ignore disable"));
        }
    }

    /**
     * Generate the CLI which configures default prepopulated anyconnect time to rekey.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head anyconnect rekey time cli command.
     */
    protected void generateCliForRekeyInterval(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        int rekeyInterval = groupPolicy.getRekeyInterval();
        if (groupPolicy.isEnableSSLrekey()) {
            // An interval of 0 is treated the same as rekey being disabled and emits "none".
            if (rekeyInterval == 0) {
                cliCommands.add(headCommand.newSubCommand("anyconnect ssl rekey time none"));
            } else {
                cliCommands.add(headCommand.newSubCommand("anyconnect ssl rekey time "
                        + rekeyInterval));
            }
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl rekey time none"));
        }
    }

    /**
     * Generate the CLI which configures default SSL end-points are using to perform rekey.
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head anyconnect rekey method cli command.
     */
    protected void generateCliForRekeyMethod(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        RaVpnGroupPolicy.RekeyMethodEnum rekeyMethod = groupPolicy.getRekeyMethod();

        // When rekey is enabled and the method is anything other than NEW_TUNNEL, no method line
        // is emitted at all.
        if (groupPolicy.isEnableSSLrekey()) {
            if (rekeyMethod.equals(RaVpnGroupPolicy.RekeyMethodEnum.NEW_TUNNEL)) {
                cliCommands.add(headCommand.newSubCommand("anyconnect ssl rekey method new-tunnel"));
            }
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl rekey method none"));
        }
    }

    /**
     * Generate the CLI which enables the DTLS compression
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head any connect dtls cli command.
     */
    protected void generateCliForEnableDTLSCompression(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        if (groupPolicy.isEnableDTLSCompression()) {
            cliCommands.add(headCommand.newSubCommand("anyconnect dtls compression lzs"));
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect dtls compression none"));
        }
    }

    /**
     * Generate the CLI which enable the DTLS
     *
     * @param groupPolicy the group-policy.
     * @param cliCommands the cli commands.
     * @param headCommand the head any connect dtls cli command.
     */
    protected void generateCliForEnableDTLS(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        if (groupPolicy.isEnableDTLS()) {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl dtls enable"));
        } else {
            cliCommands.add(headCommand.newSubCommand("anyconnect ssl dtls none"));
        }
    }

    /**
     * Generate browser proxy related CLI keywords for the provided group policy.
     * For example:
     *  group-policy <group policy name>
     *  msie-proxy method
     *  msie-proxy server value
     *  msie-proxy except-list value
     *
     * @param groupPolicy the group policy.
     * @param cliCommands the list of commands to be updated with the browser proxy CLI.
     */
    protected void generateFullCliBrowserProxy(RaVpnGroupPolicy groupPolicy,
            List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);

        switch (groupPolicy.getBrowserProxyType()) {
            case NO_MODIFY:
                cliCommands.add(headCommand.newSubCommand("msie-proxy method no-modify"));
                break;
            case NO_PROXY:
                cliCommands.add(headCommand.newSubCommand("msie-proxy method no-proxy"));
                break;
            case AUTO_DETECT:
                cliCommands.add(headCommand.newSubCommand("msie-proxy method auto-detect"));
                break;
            case USE_SERVER:
                cliCommands.add(headCommand.newSubCommand("msie-proxy method use-server"));
                // A missing proxy host is logged and generation stops at this point.
                String browserProxyServer = getProxyServerAndPortValue(groupPolicy);
                if (null == browserProxyServer) {
                    LOGGER.error("Proxy Server needs to be set when Browser proxy type is set to USE_SERVER");
                    return;
                }
                cliCommands.add(headCommand.newSubCommand("msie-proxy server value " +
                browserProxyServer));
                String exceptionListString = getProxyExceptionsStr(groupPolicy);
                // With no exceptions, "except-list none" is written and local-bypass is left
                // untouched.
                if (null == exceptionListString) {
                    cliCommands.add(headCommand.newSubCommand("msie-proxy except-list none"));
                    break;
                }
                cliCommands.add(headCommand.newSubCommand("msie-proxy except-list value "
                        + exceptionListString));
                // Local bypass is enabled only together with a non-empty exception list.
                cliCommands.add(headCommand.newSubCommand("msie-proxy local-bypass enable"));
                break;
            default:
                break;
        }
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    /**
     * Generate the any-connect module type set in RA VPN group-policy.
     *
     * @param groupPolicy the group-policy.
     * @param cliLines the cli commands.
     * @param secondLevelCommand the head webvpn cli command.
     */
    protected void generateCliForAnyConnectModules(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            CliCommand secondLevelCommand) {
        List<String> xmlValueModulesType = groupPolicy.getEnabledAnyConnectModules().stream()
                .map(t -> t.xmlValue()).collect(Collectors.toList());
        if (xmlValueModulesType != null && !xmlValueModulesType.isEmpty()) {
            // Sorting keeps the module list identical between runs regardless of set order. For
            // example, ["vpngina", "dart"] becomes "dart,vpngina" with no spaces.
            Collections.sort(xmlValueModulesType);
            final String modulesType = String.join(",", xmlValueModulesType);
            cliLines.add(secondLevelCommand.newSubCommand("anyconnect modules value " + modulesType));
        } else {
            cliLines.add(secondLevelCommand.newSubCommand("anyconnect modules none"));
        }
    }

    /**
     * Negate browser proxy related CLI keywords for the provided group policy if the group policy's
     * browser proxy type is set to "Use Server", should be disabled in order to switch back to other
     * browser proxy configs.
     * For example:
     *   no msie-proxy method use-server
     *   no msie-proxy except-list
     *   no msie-proxy local-bypass enable
     *
     * @param groupPolicy the group policy.
     * @param cliCommands the list of commands to be updated with the negated browser proxy CLI.
     */
    protected void negateBrowserProxySetting(RaVpnGroupPolicy groupPolicy,
            List<CliCommand> cliCommands) {
        // Only USE_SERVER adds server, except-list and local-bypass lines, so only that type needs
        // them removed before switching.
        if (groupPolicy.getBrowserProxyType() != RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER) {
            return;
        }

        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand("no msie-proxy method use-server"));
        cliCommands.add(headCommand.newSubCommand("no msie-proxy except-list"));
        cliCommands.add(headCommand.newSubCommand("no msie-proxy local-bypass enable"));
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    /**
     * @return proxy server and port string if specified in the input proxy object.
     * Returned string format is <proxy-server>:<port> if port specified, otherwise
     * it is just <proxy-server>.
     */
    protected String getProxyServerAndPortValue(RaVpnGroupPolicy groupPolicy) {
        // Format: <proxy-ip>[:<proxy-port>]
        String serverIp = groupPolicy.getProxy() != null ? groupPolicy.getProxy().getServerHost() : null;

        // A null proxy or an empty host both mean no server is configured.
        if (StringUtils.isEmpty(serverIp)) {
            return null;
        }

        Integer port = groupPolicy.getProxy().getPort();
        return port == null ? serverIp : serverIp + ":" + port;
    }

    /**
     * Get the set of proxy exceptions value to be used in exception list if any given by user in gui.
     *
     * @param deployingGroupPolicy the modified group policy.
     * @return proxy exceptions string if given. It can be IPs or FQDNs, format is : <ip/fqdn>:[port].
     */
    protected String getProxyExceptionsStr(RaVpnGroupPolicy deployingGroupPolicy) {
        if (deployingGroupPolicy.getProxyExceptions() == null
                || deployingGroupPolicy.getProxyExceptions().isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (ServerHostAndPort exp : deployingGroupPolicy.getProxyExceptions()) {
            // The separator is added before every entry except the first. For example, a:80 and b
            // give "a:80;b".
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(exp.getServerHost());
            if (exp.getPort() != null) {
                sb.append(':').append(exp.getPort());
            }
        }

        return sb.toString(); // format <ip>[:port[;<ip>[:port]]]
    }

    /**
     * Generates the address pool(ipv4and ipv6) and dhcp-network-scope obj cli commands
     * for the modified group policy.
     *
     * @param groupPolicy the modified group policy.
     * @param cliCommands cliCommands where commands will be added to.
     * @param context  the deployment context to get all the group policies so
     *                 that we can determine if there are any shared objects.
     */
    protected void generateAddressAssignments(RaVpnGroupPolicy groupPolicy,
            List<CliCommand> cliCommands, DeltaGenContext context) {

        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(headCommand);

        // ipv4 pool subcommand
        generateIPv4PoolCli(groupPolicy, cliCommands, context, headCommand);

        // ipv6 pool sub command
        generateIPv6PoolCli(groupPolicy, cliCommands, context, headCommand);

        // dhcp-network-scope sub command
        generateDHCPNetworkScopeCli(groupPolicy, cliCommands, headCommand);
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    protected void generateDHCPNetworkScopeCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            CliCommand headCommand) {
        NetworkObject dhcpServer = groupPolicy.getDhcpScope();
        // Only the network object's IP address is written. With no scope set, "dhcp-network-scope
        // none" is emitted.
        if (dhcpServer != null) {
            cliCommands.add(headCommand.newSubCommand("dhcp-network-scope " + dhcpServer.getIpAddress()));
        } else {
            cliCommands.add(headCommand.newSubCommand("dhcp-network-scope none"));
        }
    }

    protected void generateIPv6PoolCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            DeltaGenContext context, CliCommand headCommand) {
        NetworkObject ipv6Pool;
        // An empty IPv6 pool list gives "ipv6-address-pools none". The list itself must not be
        // null.
        if (!groupPolicy.getIpv6LocalAddressPool().isEmpty()) {
            StringBuilder ipv6PoolName = new StringBuilder();
            for (NetworkObject ipv6Nw : groupPolicy.getIpv6LocalAddressPool()) {
                // Each entry is re-fetched so that its current LINA name is used. For example,
                // pools v6a and v6b give "ipv6-address-pools value v6a v6b".
                ipv6Pool = context.fetchLatestEntity(NetworkObject.class, ipv6Nw.getUuid());
                ipv6PoolName.append(NetworkObjectCliGenerator.getLinaCliName(ipv6Pool)).append(' ');
            }
            if (ipv6PoolName.length() > 0) {
                cliCommands.add(headCommand.newSubCommand("ipv6-address-pools value "
                        + ipv6PoolName.toString().trim()));
            }
        } else {
            cliCommands.add(headCommand.newSubCommand("ipv6-address-pools none"));
        }
    }

    protected void generateIPv4PoolCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            DeltaGenContext context, CliCommand headCommand) {
        NetworkObject ipv4Pool;
        // An empty pool list gives "address-pools none". getIpv4LocalAddressPool() must not be
        // null.
        if (!groupPolicy.getIpv4LocalAddressPool().isEmpty()) {
            StringBuilder ipv4PoolName = new StringBuilder();
            for (NetworkObject ipv4Nw : groupPolicy.getIpv4LocalAddressPool()) {
                // Each pool is re-fetched so that its current LINA name is used. Names are
                // space-separated and the trailing space is trimmed.
                ipv4Pool = context.fetchLatestEntity(NetworkObject.class, ipv4Nw.getUuid());
                ipv4PoolName.append(NetworkObjectCliGenerator.getLinaCliName(ipv4Pool)).append(' ');
            }
            if (ipv4PoolName.length() > 0) {
                cliCommands.add(headCommand.newSubCommand("address-pools value "
                        + ipv4PoolName.toString().trim()));
            }
        } else {
            cliCommands.add(headCommand.newSubCommand("address-pools none"));
        }
    }

    /**
     * Negation of FTD-anyconnect profile operation.
     *
     * @param deployedGroupPolicy the deployed group policy.
     * @param context the deployment context.
     * @param commandOwnerUuid the uuid owning the generated commands.
     * @return the negation commands for the default client profile, possibly empty.
     */
    public static List<CliCommand> generateNegateInLineDefaultClientProfile(RaVpnGroupPolicy deployedGroupPolicy,
            DeltaGenContext context, String commandOwnerUuid) {

        Collection<RaVpn> deployedRaVpns = context.getConfigurationEntityRepository()
                .getAllDeployedObjectsOfType(RaVpn.class, context.getParam());
        boolean isDeletionNeeded = Boolean.FALSE;
        String configuredFqdn = null;
        String deployedFqdn = null;
        // Only exactly one deployed RaVpn is considered. With zero or several, both FQDNs stay
        // null and the early return below yields an empty list.
        if (deployedRaVpns != null && deployedRaVpns.size() == 1) {
            RaVpn deployedRaVpn = deployedRaVpns.iterator().next();
            final RaVpn configuredRaVpn = context.fetchLatestEntity(RaVpn.class, deployedRaVpn.getUuid());
            VpnGatewaySettings deployedSettings = deployedRaVpn.getVpnGatewaySettings();
            if (deployedSettings != null) {
                deployedFqdn = deployedSettings.getOutsideFqdn();
            }
            if (configuredRaVpn != null && configuredRaVpn.getVpnGatewaySettings() != null) {
                configuredFqdn = configuredRaVpn.getVpnGatewaySettings().getOutsideFqdn();
            }
        }
        List<CliCommand> cliCommands = new ArrayList<>();
        // An empty deployed FQDN means the default profile was never deployed through the VPN
        // gateway. In that case this returns an empty list and emits nothing, whatever the
        // configured state is.
        if(deployedFqdn == null || deployedFqdn.isEmpty()){
            return cliCommands;
        }
        // Deletion is flagged only when the deployed FQDN was set and the configured FQDN is now
        // null or empty. A changed but non-empty FQDN does not flag it.
        if ((deployedFqdn != null && !deployedFqdn.isEmpty()) && (configuredFqdn == null || configuredFqdn.isEmpty())) {
            isDeletionNeeded = Boolean.TRUE;
        }

        if (shouldGenerateNegateCommandForDefaultClientProfile(deployedGroupPolicy, context, isDeletionNeeded)) {
            generateNegateAnyConnectClientCli(commandOwnerUuid, cliCommands, DEFAULT_CLIENT_PROFILE);
        }

        return cliCommands;
    }

    void addDefaultClientProfileCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands) {
        // The profile must be defined under global webvpn before the group policy references it by
        // name, so the definition is emitted first.
        generateAnyConnectClientCli(groupPolicy, cliCommands, DEFAULT_CLIENT_PROFILE);
        generateClientProfileForGroupPolicy(groupPolicy, cliCommands, DEFAULT_CLIENT_PROFILE);
    }

    void generateClientProfileForGroupPolicy(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliCommands,
            String linaFileObjectName) {
        final String line = new StringBuilder().append("anyconnect profiles value ").append(linaFileObjectName)
                .append(" type ").append("user").toString();

        CliCommand firstLevelCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                getGroupPolicyAttributesLine(groupPolicy.getName()));
        cliCommands.add(firstLevelCommand);
        CliCommand secondLevelCommand = firstLevelCommand.newSubCommand("webvpn");
        cliCommands.add(secondLevelCommand);
        cliCommands.add(secondLevelCommand.newSubCommand(line));
        cliCommands.add(secondLevelCommand.newSubCommand("exit"));
        cliCommands.add(firstLevelCommand.newSubCommand("exit"));
    }

    void generateAnyConnectClientCli(RaVpnGroupPolicy groupPolicy, List<CliCommand> cliLines,
            String linaFileObjectName) {
        // The file path is always disk0:/anyconncprofs/defaultClientProfile.xml, whatever
        // linaFileObjectName is passed in.
        final String linaFilePath = ANYCONN_CPROF_LINA_PATH_PREFIX + DEFAULT_CLIENT_PROFILE_XML;
        final String line = "anyconnect profiles " + linaFileObjectName + " " + linaFilePath;
        // This is global webvpn mode, not the group policy's webvpn submode, and it is tagged
        // NEW_OBJECT rather than as group-policy CLI.
        CliCommand headCommand = CliCommand.newCommand(groupPolicy.getUuid(), CommandType.NEW_OBJECT, "webvpn");
        cliLines.add(headCommand);
        cliLines.add(headCommand.newSubCommand(line));
        cliLines.add(headCommand.newSubCommand("exit"));
    }

    void negateInLineClientProfiles(RaVpnGroupPolicy deployedGroupPolicy, List<CliCommand> cliCommands,
            DeltaGenContext context) {
        SortedSet<AnyConnectClientProfile> clientProfiles = deployedGroupPolicy.getClientProfiles();
        if (clientProfiles != null && !clientProfiles.isEmpty()) {
            EntityList<RaVpnGroupPolicy> configuredGroupPolicyEntities = context
                    .fetchAllEntitiesOfType(RaVpnGroupPolicy.class);
            // With no configured group policies at all, this block is skipped, so no "no
            // anyconnect profiles" line is produced for the deleted policy's profiles.
            if (configuredGroupPolicyEntities != null && configuredGroupPolicyEntities.getCount() > 0) {
                Collection<RaVpnGroupPolicy> configuredGroupPolicies = configuredGroupPolicyEntities
                        .getEntities();
                for (AnyConnectClientProfile profile : clientProfiles) {
                    // A profile from the deployed policy is negated only if no configured policy
                    // still lists it. This lets a profile shared by several policies survive the
                    // deletion of one of them. Membership is checked with contains() on each
                    // policy's SortedSet.
                    boolean isDeletionNeeded = Boolean.TRUE;
                    // If the configured entity list has no collection, no profile negation is
                    // emitted for any profile.
                    if (configuredGroupPolicies != null) {
                        for (RaVpnGroupPolicy groupPolicy : configuredGroupPolicies) {
                            if (hasCustomClientProfiles(groupPolicy)) {
                                if (groupPolicy.getClientProfiles().contains(profile)) {
                                    isDeletionNeeded = Boolean.FALSE;
                                    break;
                                }
                            }
                        }
                        if (isDeletionNeeded) {
                            generateNegateAnyConnectClientCli(deployedGroupPolicy.getUuid(), cliCommands,
                                    profile.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when there are no configured group policies, or when every configured policy
     * has custom client profiles. In both cases nothing depends on the default profile any more.
     */
    private static boolean isDefaultClientNeedsToBeDeleted(DeltaGenContext context) {
        boolean isdeletionNeeded = Boolean.TRUE;
        EntityList<RaVpnGroupPolicy> configuredGroupPolicies = context
                .fetchAllEntitiesOfType(RaVpnGroupPolicy.class);
        if (configuredGroupPolicies != null && configuredGroupPolicies.getCount() > 0) {
            Collection<RaVpnGroupPolicy> allGroupPolicies = configuredGroupPolicies.getEntities();
            if (allGroupPolicies == null || allGroupPolicies.isEmpty()) {
                return isdeletionNeeded;
            }
            for (RaVpnGroupPolicy groupPolicy : allGroupPolicies) {
                // The default profile is still needed while any group policy relies on it.
                if (hasDefaultClientProfile(groupPolicy)) {
                    isdeletionNeeded = Boolean.FALSE;
                    break;
                }
            }
        }
        return isdeletionNeeded;
    }

    private static void generateNegateAnyConnectClientCli(String ownerUuid, List<CliCommand> cliCommands,
            String clientName) {
        final String line = "no anyconnect profiles " + clientName;
        // The removal runs in global webvpn mode and is tagged as group-policy negation, under the
        // owner uuid passed in.
        CliCommand headCommand = CliCommand.newCommand(ownerUuid, CommandType.NO_VPN_GROUP_POLICY, "webvpn");
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand(line));
        cliCommands.add(headCommand.newSubCommand("exit"));
    }

    private static boolean shouldGenerateNegateCommandForDefaultClientProfile(
            RaVpnGroupPolicy deployedGroupPolicy, DeltaGenContext context,
            boolean isDeletionNeeded) {

        // Java binds && tighter than ||, so this reads as (isDeletionNeeded && this policy used
        // the default profile) || no configured policy still relies on the default profile. When
        // the second part is true, the first part does not matter.
        return isDeletionNeeded && hasDefaultClientProfile(deployedGroupPolicy)
                || isDefaultClientNeedsToBeDeleted(context);
    }
}
