/*
 * Builds the ordered list of CLI commands that turn a deployed remote-access VPN group policy into
 * the deploying one. diffDeltaCli first compares the two names: if they differ, it emits delete
 * lines for the deployed policy followed by full creation lines for the deploying one. Otherwise
 * it runs a fixed sequence of per-area diff methods, and each appends to the same shared command
 * list. Most areas wrap their sub-commands in a group-policy attributes head command, keyed by the
 * deployed policy's UUID and closed by "exit", and add nothing when no field in that area differs.
 * The text of complex commands is built by one RaVpnGroupPolicyCliGenHelper instance.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Generate the delta CLI of a {@link RaVpnGroupPolicy}
 */
public class RaVpnGroupPolicyCliGenDiffer {
    /**
     * One helper instance serves every diff method here; it supplies the attributes header text
     * and most value-specific sub-commands, and several of its methods append directly to the list
     * passed in.
     */
    private RaVpnGroupPolicyCliGenHelper raVpnGroupPolicyCliGen = new RaVpnGroupPolicyCliGenHelper();

    /**
     * Both policies must be non-null because their names are read straight away; the deploying
     * policy is the target and the deployed one is the current state.
     */
    public List<CliCommand> diffDeltaCli(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            DeltaGenContext context) {
        String deployingPolicyName = deployingGroupPolicy.getName();
        String deployedPolicyName = deployedGroupPolicy.getName();

        if (!ConfigEntityCliGenerator.equalStrings(deployingPolicyName, deployedPolicyName, false)) {
            // On a rename, none of the per-field diffs below run; the result is a complete
            // teardown of the old policy plus a full rebuild of the new one.
            return renameGroupPolicy(deployingGroupPolicy, deployedGroupPolicy, context);
        }

        // Every diff method below appends to this one list, so the call order is also the order of
        // the output. Several separate attributes blocks can result: a change in DNS server and in
        // domain name gives two head/exit groups.
        List<CliCommand> cliCommands = new ArrayList<>();
        diffDnsServer(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands, context);
        diffDomainName(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands);
        diffBanner(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands);
        diffClientProfiles(deployingGroupPolicy, deployedGroupPolicy, context, cliCommands);
        diffSessionSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands);
        diffTrafficFilterSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands);
        diffAnyConnectSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, cliCommands);
        diffBrowserProxy(deployingGroupPolicy, deployedGroupPolicy, cliCommands);
        diffSplitTunnel(deployingGroupPolicy, deployedGroupPolicy, context, cliCommands);
        diffSplitDnsTunnel(deployingGroupPolicy, deployedGroupPolicy, cliCommands);
        diffAddressPool(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, context, cliCommands);

        return cliCommands;
    }

    private List<CliCommand> renameGroupPolicy(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy, DeltaGenContext context) {
        // The delete lines come before the create lines, so the old policy is removed before the
        // new name is configured.
        List<CliCommand> deleteCliCommands = raVpnGroupPolicyCliGen.generateDeleteLines(deployedGroupPolicy, context);
        List<CliCommand> createCliCommands = raVpnGroupPolicyCliGen.generateFullCliLines(deployingGroupPolicy, context);
        List<CliCommand> cliCommands = new ArrayList<>();
        cliCommands.addAll(deleteCliCommands);
        cliCommands.addAll(createCliCommands);
        return cliCommands;
    }

    private void diffDnsServer(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands, DeltaGenContext context) {
        // an empty deploying value clears the dns-server with "dns-server none"
        String deployingDnsServer = raVpnGroupPolicyCliGen.getDnsServerValue(context, deployingGroupPolicy, true);
        String deployedDnsServer = raVpnGroupPolicyCliGen.getDnsServerValue(context, deployedGroupPolicy, false);
        if (!ConfigEntityCliGenerator.equalStrings(deployingDnsServer, deployedDnsServer, false)) {
            // The head is keyed by the deployed UUID but uses policyName; on this path the names
            // are already equal.
            CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));
            cliCommands.add(headCommand);
            if (deployingDnsServer.length() == 0) {
                cliCommands.add(headCommand.newSubCommand("dns-server none"));
            } else {
                cliCommands.add(headCommand.newSubCommand("dns-server value " + deployingDnsServer));
            }
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    private void diffDomainName(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands) {
        String deployingDomain = deployingGroupPolicy.getDefaultDomainName();
        String deployedDomain = deployedGroupPolicy.getDefaultDomainName();
        // A null and an empty domain both lead to the "none" branch below if the deploying value
        // is the one missing.
        if (!ConfigEntityCliGenerator.equalStrings(deployingDomain, deployedDomain, false)) {
            String line = raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName);
            CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    line);
            cliCommands.add(headCommand);
            if (StringUtils.isEmpty(deployingDomain)) {
                // trim removes the trailing space, so the sub-command is exactly "default-domain
                // none".
                cliCommands.add(headCommand.newSubCommand("default-domain none ".trim()));
            } else {
                cliCommands.add(headCommand.newSubCommand("default-domain value " + deployingDomain));
            }
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    private void diffBanner(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands) {
        // The head is built up front but is added to the output only if the checks below produce
        // at least one sub-line.
        CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));
        List<CliCommand> subLines = null;

        // a blank deploying banner clears the deployed one; a changed banner is
        // cleared first and then written again
        String deployingBanner = deployingGroupPolicy.getBanner();
        String deployedBanner = deployedGroupPolicy.getBanner();
        // Cases: both blank gives nothing; deploying blank with deployed set gives "banner none";
        // deploying set and different (including deployed null) gives "banner none" followed by
        // the helper's lines for the new text; equal non-blank banners give nothing.
        if (StringUtils.isBlank(deployingBanner)) {
            if (!StringUtils.isBlank(deployedBanner)) {
                subLines = new ArrayList<>(1);
                subLines.add(headCommand.newSubCommand("banner none"));
            }
        } else if (!deployingBanner.equals(deployedBanner)) {
            // For a change from "Hi" to "Hello", the output is head, "banner none", the helper's
            // sub-lines for "Hello", then "exit".
            List<CliCommand> bannerSubLines = raVpnGroupPolicyCliGen.getBannerSubLines(headCommand, deployingBanner);
            // Capacity covers the helper's lines plus the leading "banner none".
            subLines = new ArrayList<>(bannerSubLines.size() + 1);
            subLines.add(headCommand.newSubCommand("banner none"));
            subLines.addAll(bannerSubLines);
        }

        // subLines stays null when nothing changed, so both checks are needed before adding the
        // block.
        if (subLines != null && subLines.size() > 0) {
            cliCommands.add(headCommand);
            cliCommands.addAll(subLines);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    /**
     * check the deltas for group policy - client settings
     *
     * @param deployingGroupPolicy
     * @param deployedGroupPolicy
     * @param context
     * @param cliCommands
     *            receives the generated commands
     */
    protected void diffClientProfiles(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            DeltaGenContext context, List<CliCommand> cliCommands) {

        // negate the deployed client profiles, then generate the deploying ones
        raVpnGroupPolicyCliGen.addNoClientProfileLines(deployedGroupPolicy, cliCommands,
                CommandType.NO_VPN_GROUP_POLICY);
        // Both helper calls run whether or not the profiles differ; this method does no comparison
        // of its own, so any filtering is up to the helper.
        raVpnGroupPolicyCliGen.generateFullCliClientProfiles(deployingGroupPolicy, cliCommands, context, true);
    }

    private void diffSplitTunnel(RaVpnGroupPolicy deployingPolicy, RaVpnGroupPolicy deployedPolicy,
            DeltaGenContext context, List<CliCommand> cliCommands) {
        // The IPv4 and IPv6 sets are merged only so their combined size can be tested; a null set
        // counts as empty.
        SortedSet<NetworkObject> allDeployedNetworks = new TreeSet<>();
        SortedSet<NetworkObject> ipv4NetworksDeployed = deployedPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject> ipv6NetworksDeployed = deployedPolicy.getIpv6SplitTunnelNetworks();
        if (ipv4NetworksDeployed != null) {
            allDeployedNetworks.addAll(ipv4NetworksDeployed);
        }
        if (ipv6NetworksDeployed != null) {
            allDeployedNetworks.addAll(ipv6NetworksDeployed);
        }
        SortedSet<NetworkObject> allDeployingNetworks = new TreeSet<>();
        SortedSet<NetworkObject> ipv4NetworksDeploying = deployingPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject> ipv6NetworksDeploying = deployingPolicy.getIpv6SplitTunnelNetworks();
        if (ipv4NetworksDeploying != null) {
            allDeployingNetworks.addAll(ipv4NetworksDeploying);
        }
        if (ipv6NetworksDeploying != null) {
            allDeployingNetworks.addAll(ipv6NetworksDeploying);
        }
        // Both sides non-empty: the deployed split-tunnel commands are negated and the deploying
        // ones generated, without comparing the elements, so identical sets are still rewritten.
        if (allDeployedNetworks.size() > 0 && allDeployingNetworks.size() > 0) {
            raVpnGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployedPolicy, cliCommands);
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliCommands, context);
        }
        // If deployed network size is greater than 0 but the deploying is 0,
        // then it needs to negate all the deployed commands and generate the
        // split-tunnel commands of the deploying policy
        if (allDeployedNetworks.size() > 0 && allDeployingNetworks.size() == 0) {
            raVpnGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployedPolicy, cliCommands);
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliCommands, context);
        }
        // If deployed network size is 0 but the deploying is greater than 0, then
        // it needs to generate the cli command only
        if (allDeployedNetworks.size() == 0 && allDeployingNetworks.size() > 0) {
            // When both sides are empty, none of the three branches match and no command is
            // produced.
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliCommands, context);
        }
    }

    private void diffSplitDnsTunnel(RaVpnGroupPolicy deployingPolicy, RaVpnGroupPolicy deployedPolicy,
            List<CliCommand> cliCommands) {
        // A change in the request-policy type always regenerates the split-DNS commands for the
        // deploying policy.
        if (deployingPolicy.getSplitDNSRequestPolicy() != deployedPolicy.getSplitDNSRequestPolicy()) {
            raVpnGroupPolicyCliGen.generateSplitDnsCommands(deployingPolicy, cliCommands);
        } else if ((deployingPolicy.getSplitDNSRequestPolicy()
                == RaVpnGroupPolicy.SplitDnsRequestPolicyType.TUNNEL_SPECIFIED_DOMAINS)
                && (deployingPolicy.getSplitDNSDomainList() != deployedPolicy.getSplitDNSDomainList())) {
            raVpnGroupPolicyCliGen.generateSplitDnsCommands(deployingPolicy, cliCommands);
        }
    }

    private void diffSessionSettings(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands) {
        // All session settings share one attributes block. Each field is compared with
        // equalObjects, so two nulls count as unchanged.
        List<CliCommand> subCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));

        if (!equalObjects(deployingGroupPolicy.getMaxConnectionTimeout(),
                deployedGroupPolicy.getMaxConnectionTimeout())) {
            // The helper appends the timeout sub-command under headCommand into subCommands, not
            // into cliCommands.
            raVpnGroupPolicyCliGen.generateMaxConnectionTimeoutCli(deployingGroupPolicy, subCommands, headCommand);
        }
        if (!equalObjects(deployingGroupPolicy.getMaxConnectionTimeAlertInterval(),
                deployedGroupPolicy.getMaxConnectionTimeAlertInterval())) {
            raVpnGroupPolicyCliGen.generateMaxConnectionTimeAlertIntervalCli(deployingGroupPolicy, subCommands,
                    headCommand);
        }

        if (!equalObjects(deployingGroupPolicy.getVpnIdleTimeout(), deployedGroupPolicy.getVpnIdleTimeout())) {
            raVpnGroupPolicyCliGen.generateVpnIdleTimeoutCli(deployingGroupPolicy, subCommands, headCommand);
        }
        if (!equalObjects(deployingGroupPolicy.getVpnIdleTimeoutAlertInterval(),
                deployedGroupPolicy.getVpnIdleTimeoutAlertInterval())) {
            raVpnGroupPolicyCliGen.generateVpnIdleTimeoutAlertIntervalCli(deployingGroupPolicy, subCommands,
                    headCommand);
        }
        if (!equalObjects(deployingGroupPolicy.getSimultaneousLoginPerUser(),
                deployedGroupPolicy.getSimultaneousLoginPerUser())) {
            // For example, deployed 3 and deploying 5 give "vpn-simultaneous-logins 5".
            subCommands.add(headCommand.newSubCommand(
                    "vpn-simultaneous-logins " + deployingGroupPolicy.getSimultaneousLoginPerUser()));
        }

        // The header and the closing exit are added only when at least one session field changed.
        if (!subCommands.isEmpty()) {
            cliCommands.add(headCommand);
            cliCommands.addAll(subCommands);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    /**
     * When traffic filter setting has changed,the new one will cover the old one
     * and there is no need to negate the old one first
     *
     * @param deployingGroupPolicy
     * @param deployedGroupPolicy
     * @param policyName
     * @param cliCommands
     */
    private void diffTrafficFilterSettings(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands) {
        CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));
        List<CliCommand> subCommands = new ArrayList<>();

        // ACL names are compared ignoring case, so "Acl1" against "acl1" produces no vpn-filter
        // command. If neither policy has an ACL, no branch matches.
        if ((deployingGroupPolicy.getVpnTrafficFilterACL() != null)
                && (deployedGroupPolicy.getVpnTrafficFilterACL() != null)) {
            if (!(deployingGroupPolicy.getVpnTrafficFilterACL().getName())
                    .equalsIgnoreCase(deployedGroupPolicy.getVpnTrafficFilterACL().getName())) {
                subCommands.add(headCommand.newSubCommand(
                        "vpn-filter " + "value " + deployingGroupPolicy.getVpnTrafficFilterACL().getName()));
            }
        } else if ((deployingGroupPolicy.getVpnTrafficFilterACL() == null)
                && (deployedGroupPolicy.getVpnTrafficFilterACL() != null)) {
            // A deploying policy with no ACL clears the deployed filter.
            subCommands.add(headCommand.newSubCommand("vpn-filter none"));
        } else if ((deployingGroupPolicy.getVpnTrafficFilterACL() != null)
                && (deployedGroupPolicy.getVpnTrafficFilterACL() == null)) {
            subCommands.add(headCommand
                    .newSubCommand("vpn-filter " + "value " + deployingGroupPolicy.getVpnTrafficFilterACL().getName()));
        }

        // If VLAN restriction is enabled in the deploying policy, "vlan <id>" is written only when
        // the ID differs; if it is disabled there but enabled in the deployed one, "vlan none" is
        // written; if it is disabled in both, nothing is written.
        if (deployingGroupPolicy.getEnableRestrictVPNToVLAN()) {
            if (!equalObjects(deployingGroupPolicy.getRestrictVPNToVLANId(),
                    deployedGroupPolicy.getRestrictVPNToVLANId())) {
                subCommands.add(headCommand.newSubCommand("vlan " + deployingGroupPolicy.getRestrictVPNToVLANId()));
            }
        } else if (!deployingGroupPolicy.getEnableRestrictVPNToVLAN() && deployedGroupPolicy.getEnableRestrictVPNToVLAN()) {
            subCommands.add(headCommand.newSubCommand("vlan none"));
        }

        // The filter and VLAN changes share one attributes block.
        if (!subCommands.isEmpty()) {
            cliCommands.add(headCommand);
            cliCommands.addAll(subCommands);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }

    private void diffAnyConnectSettings(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            String policyName, List<CliCommand> cliCommands) {
        List<CliCommand> subCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));
        // AnyConnect sub-commands are children of this "webvpn" sub-mode under the attributes
        // head. The block is closed by two exits, the inner one first.
        CliCommand secondLevelCommand = headCommand.newSubCommand("webvpn");

        if (deployedGroupPolicy.isEnableDTLS() != deployingGroupPolicy.isEnableDTLS()) {
            raVpnGroupPolicyCliGen.generateCliForEnableDTLS(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        if (deployedGroupPolicy.isEnableDTLSCompression() != deployingGroupPolicy.isEnableDTLSCompression()) {
            raVpnGroupPolicyCliGen.generateCliForEnableDTLSCompression(deployingGroupPolicy, subCommands,
                    secondLevelCommand);
        }

        // SSL compression is compared by the xmlValue strings of the two settings, not by the
        // setting objects themselves.
        if (!(deployedGroupPolicy.getSslCompression().xmlValue())
                .equals(deployingGroupPolicy.getSslCompression().xmlValue())) {
            raVpnGroupPolicyCliGen.generateCliForSSLCompression(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        if (deployedGroupPolicy.isEnableSSLrekey() != deployingGroupPolicy.isEnableSSLrekey()) {
            raVpnGroupPolicyCliGen.generateCliForRekeyMethod(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        // The rekey interval is regenerated when either the enable flag or the interval changes,
        // so a flag change emits both the rekey-method and the rekey-interval commands.
        if ((deployedGroupPolicy.isEnableSSLrekey() != deployingGroupPolicy.isEnableSSLrekey()) || (!equalObjects(
                deployedGroupPolicy.getRekeyInterval(), deployingGroupPolicy.getRekeyInterval()))) {
            raVpnGroupPolicyCliGen.generateCliForRekeyInterval(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        if (deployedGroupPolicy.isIgnoreDFBit() != deployingGroupPolicy.isIgnoreDFBit()) {
            raVpnGroupPolicyCliGen.generateCliForIgnoreDFBit(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        if (!equalObjects(deployedGroupPolicy.getMtuSize(), deployingGroupPolicy.getMtuSize())) {
            // For example, an MTU change to 1406 gives "anyconnect mtu 1406".
            subCommands.add(secondLevelCommand
                    .newSubCommand("anyconnect " + "mtu " + deployingGroupPolicy.getMtuSize()));
        }

        if (deployedGroupPolicy.getUseAlwaysOnVPNSettingInProfile() != deployingGroupPolicy
                .getUseAlwaysOnVPNSettingInProfile()) {
            raVpnGroupPolicyCliGen.generateCliForAlwaysOnVPN(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        // Keep-alive is regenerated when either its enable flag or its interval differs. The
        // client and gateway DPD checks below follow the same rule.
        if (!(deployedGroupPolicy.getEnableKeepAliveMessages() == deployingGroupPolicy.getEnableKeepAliveMessages())
                || !equalObjects(deployedGroupPolicy.getKeepAliveMessageInterval(),
                        deployingGroupPolicy.getKeepAliveMessageInterval())) {
            raVpnGroupPolicyCliGen.generateCliForKeepAliveMessages(deployingGroupPolicy, subCommands,
                    secondLevelCommand);
        }

        if (!(deployedGroupPolicy.getEnableClientDPD() == deployingGroupPolicy.getEnableClientDPD()) || !equalObjects(
                deployedGroupPolicy.getClientDPDInterval(), deployingGroupPolicy.getClientDPDInterval())) {
            raVpnGroupPolicyCliGen.generateCliForEnableClientDPD(deployingGroupPolicy, subCommands, secondLevelCommand);
        }

        if (!(deployedGroupPolicy.getEnableGatewayDPD() == deployingGroupPolicy.getEnableGatewayDPD())
                || !equalObjects(deployedGroupPolicy.getGatewayDPDInterval(),
                        deployingGroupPolicy.getGatewayDPDInterval())) {
            raVpnGroupPolicyCliGen.generateCliForEnableGatewayDPD(deployingGroupPolicy, subCommands,
                    secondLevelCommand);
        }

        if (deployedGroupPolicy.getEnabledAnyConnectModules() != deployingGroupPolicy.getEnabledAnyConnectModules()) {
            raVpnGroupPolicyCliGen.generateCliForAnyConnectModules(deployingGroupPolicy, subCommands,
                    secondLevelCommand);
        }

        // The order of output is head, webvpn, the changed sub-commands, the webvpn exit, then the
        // head exit.
        if (!subCommands.isEmpty()) {
            cliCommands.add(headCommand);
            cliCommands.add(secondLevelCommand);
            cliCommands.addAll(subCommands);
            cliCommands.add(secondLevelCommand.newSubCommand("exit"));
            cliCommands.add(headCommand.newSubCommand("exit"));
        }

        // The bypass setting goes in its own attributes block outside webvpn, after the AnyConnect
        // block. A fresh head is built, and the helper writes between that head and its exit
        // directly in cliCommands.
        if (deployedGroupPolicy.isBypassUnsupportProtocol() != deployingGroupPolicy.isBypassUnsupportProtocol()) {
            headCommand = CliCommand.newCommand(deployedGroupPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));
            cliCommands.add(headCommand);
            raVpnGroupPolicyCliGen.generateCliForBypassSupportProtocol(deployingGroupPolicy, cliCommands, headCommand);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }

    }

    private void diffBrowserProxy(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            List<CliCommand> cliCommands) {
        boolean doDiff = false;
        // When both policies use USE_SERVER, the server-and-port strings and the exception-list
        // strings are compared; a change in either triggers a rewrite.
        if (deployingGroupPolicy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER
                && deployedGroupPolicy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER) {
            String browserProxyServerDeploying = raVpnGroupPolicyCliGen.getProxyServerAndPortValue(
                deployingGroupPolicy);
            String exceptionListStringDeploying = raVpnGroupPolicyCliGen.getProxyExceptionsStr(
                deployingGroupPolicy);
            String browserProxyServerDeployed = raVpnGroupPolicyCliGen.getProxyServerAndPortValue(
                deployedGroupPolicy);
            String exceptionListStringDeployed = raVpnGroupPolicyCliGen.getProxyExceptionsStr(deployedGroupPolicy);
            if (!ConfigEntityCliGenerator.equalStrings(browserProxyServerDeploying, browserProxyServerDeployed, false)
                    || !ConfigEntityCliGenerator.equalStrings(exceptionListStringDeploying,
                            exceptionListStringDeployed, false)) {
                doDiff = true;
            }
        } else if (deployingGroupPolicy.getBrowserProxyType() != deployedGroupPolicy.getBrowserProxyType()) {
            doDiff = true;
        }

        if (doDiff) {
            // A rewrite negates the deployed proxy setting before generating the full deploying
            // setting, so the old value does not remain.
            raVpnGroupPolicyCliGen.negateBrowserProxySetting(deployedGroupPolicy, cliCommands);
            raVpnGroupPolicyCliGen.generateFullCliBrowserProxy(deployingGroupPolicy, cliCommands);
        }
    }

    /**
     * comparing two Object
     *
     * @param obj1
     * @param obj2
     * @return true if both are null or obj1 equals obj2, otherwise false
     */
    public static boolean equalObjects(Object obj1, Object obj2) {
        // Null-safe equality: (null, null) gives true, (5, null) and (null, 5) give false, and
        // otherwise obj1's equals decides.
        if (obj1 == null) {
            return (obj2 == null);
        } else {
            return (obj1.equals(obj2));
        }
    }

    /**
     * check the deltas for the IPv4/IPv6 address pools and the DHCP scope
     *
     * @param deployingPolicy
     * @param deployedPolicy
     * @param policyName
     * @param context
     * @param cliCommands
     */
    private void diffAddressPool(RaVpnGroupPolicy deployingPolicy, RaVpnGroupPolicy deployedPolicy, String policyName,
            DeltaGenContext context, List<CliCommand> cliCommands) {
        // The IPv4 pools, IPv6 pools and DHCP scope share one attributes block.
        List<CliCommand> subCommands = new ArrayList<>();
        CliCommand headCommand = CliCommand.newCommand(deployedPolicy.getUuid(), CommandType.VPN_GROUP_POLICY,
                raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName));

        // IPv4 cases: deployed empty and deploying non-empty generate the pool; deployed non-empty
        // and deploying empty give "address-pools none"; both non-empty clear and then regenerate
        // without comparing contents; both empty give nothing. A null pool counts as empty.
        if (deployedPolicy.getIpv4LocalAddressPool() == null || deployedPolicy.getIpv4LocalAddressPool().isEmpty()) {
            if ((deployingPolicy.getIpv4LocalAddressPool() != null)
                    && (!deployingPolicy.getIpv4LocalAddressPool().isEmpty())) {
                raVpnGroupPolicyCliGen.generateIPv4PoolCli(deployingPolicy, subCommands, context, headCommand);
            }
        } else if ((deployingPolicy.getIpv4LocalAddressPool() == null)
                || (deployingPolicy.getIpv4LocalAddressPool().isEmpty())) {
            subCommands.add(headCommand.newSubCommand("address-pools none"));
        } else {
            // Clearing before regenerating ensures the old pool does not remain next to the new
            // one.
            subCommands.add(headCommand.newSubCommand("address-pools none"));
            raVpnGroupPolicyCliGen.generateIPv4PoolCli(deployingPolicy, subCommands, context, headCommand);
        }

        // IPv6 pools follow the same four cases, using "ipv6-address-pools none".
        if (deployedPolicy.getIpv6LocalAddressPool() == null || deployedPolicy.getIpv6LocalAddressPool().isEmpty()) {
            if ((deployingPolicy.getIpv6LocalAddressPool() != null)
                    && (!deployingPolicy.getIpv6LocalAddressPool().isEmpty())) {
                raVpnGroupPolicyCliGen.generateIPv6PoolCli(deployingPolicy, subCommands, context, headCommand);
            }
        } else if ((deployingPolicy.getIpv6LocalAddressPool() == null)
                || (deployingPolicy.getIpv6LocalAddressPool().isEmpty())) {
            subCommands.add(headCommand.newSubCommand("ipv6-address-pools none"));
        } else {
            subCommands.add(headCommand.newSubCommand("ipv6-address-pools none"));
            raVpnGroupPolicyCliGen.generateIPv6PoolCli(deployingPolicy, subCommands, context, headCommand);
        }

        // The DHCP scope is regenerated when the two getDhcpScope results are not the same
        // reference.
        if (deployedPolicy.getDhcpScope() != deployingPolicy.getDhcpScope()) {
            raVpnGroupPolicyCliGen.generateDHCPNetworkScopeCli(deployingPolicy, subCommands, headCommand);
        }

        // The header and exit are added only if some pool or scope command was produced.
        if (!subCommands.isEmpty()) {
            cliCommands.add(headCommand);
            cliCommands.addAll(subCommands);
            cliCommands.add(headCommand.newSubCommand("exit"));
        }
    }
}
