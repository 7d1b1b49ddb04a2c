/*
 * Turns the difference between a group policy already on the device (deployed) and the one about
 * to be pushed (deploying) into the smallest set of CLI lines that moves the device from one to
 * the other. diffDeltaCli is the single entry point: a name change is handled as a delete followed
 * by a full rebuild, otherwise each settings area is compared by its own private method. Every
 * method appends to the one line list owned by the DeltaCliRuntime, so the order of calls fixes
 * the order of the output. Most areas gather their lines first and wrap them in a group-policy
 * attributes header and an "exit" only when something changed, so an unchanged policy adds no
 * header blocks.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to compare two RA VPN group policies and generate an appropriate
 * delta CLI.
 */
public class RaVpnGroupPolicyCliDiffer {

    private static Logger logger = LoggerFactory.getLogger(RaVpnGroupPolicyCliDiffer.class);

    /**
     * Shared generator that builds the actual command text, including the attributes header line
     * used to open every block below, and the full, negation and sub-line commands each diff
     * method delegates to.
     */
    private RaVpnGroupPolicyCliGen raVpnGroupPolicyCliGen = new RaVpnGroupPolicyCliGen();

    public void diffDeltaCli(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            DeltaCliRuntime deltaCliRuntime) {
        // The deploying policy's name is the one passed to every per-area diff, because after this
        // call the device should carry that name.
        String deployingPolicyName = deployingGroupPolicy.getName();
        String deployedPolicyName = deployedGroupPolicy.getName();

        // A rename cannot be patched field by field, since every block below opens the attributes
        // section by name; a differing name sends the whole policy through delete-and-recreate and
        // skips every per-area diff.
        if (!GenericDeployingObjectCli.equalStrings(deployingPolicyName,
                deployedPolicyName,false)) {
            // group policy name changes, delete the group policy and add a whole new group policy
            renameGroupPolicy(deployingGroupPolicy, deployedGroupPolicy, deltaCliRuntime);
        } else {
            // Each diff call appends its own self-contained block (header, settings, "exit") to
            // the runtime's list, so these calls can be reordered only if the device accepts the
            // areas in any order.
            diffDnsServer(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffDomainName(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffBanner(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffClientProfiles(deployingGroupPolicy, deployedGroupPolicy, deltaCliRuntime);
            diffSessionSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffTrafficFilterSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffAnyConnectSettings(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffBrowserProxy(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName, deltaCliRuntime);
            diffSplitTunnel(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName,  deltaCliRuntime);
            diffSplitDnsTunnel(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName,  deltaCliRuntime);
            diffAddressPool(deployingGroupPolicy, deployedGroupPolicy, deployingPolicyName,  deltaCliRuntime);
        }
    }

    /**
     * Delete lines come first so the old name is removed before the new policy is created in full;
     * swapping the two calls would emit the full configuration and then the delete lines after it.
     */
    private void renameGroupPolicy(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
                                        DeltaCliRuntime deltaCliRuntime) {

        raVpnGroupPolicyCliGen.generateDeleteLines(deployedGroupPolicy, deltaCliRuntime);
        raVpnGroupPolicyCliGen.generateFullCliLines(deployingGroupPolicy, deltaCliRuntime);
    }

    private void diffDnsServer(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
                               String policyName, DeltaCliRuntime deltaCliRuntime) {
        // Both sides go through the same generator helper, so the comparison uses the same text
        // that would be emitted, not the raw model fields.
        String deployingDnsServer = raVpnGroupPolicyCliGen.getDnsServerValue(deployingGroupPolicy);
        String deployedDnsServer = raVpnGroupPolicyCliGen.getDnsServerValue(deployedGroupPolicy);
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        if(!GenericDeployingObjectCli.equalStrings(deployingDnsServer, deployedDnsServer, false)){
            cliLines.add(new CliLine(0, raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            // An empty deploying value means the servers were removed, which is expressed as
            // "dns-server none" rather than an empty "value".
            if(deployingDnsServer.length() == 0) {
                cliLines.add(new CliLine(1, "dns-server none"));
            } else {
                cliLines.add(new CliLine(1, "dns-server value " + deployingDnsServer));
            }
            cliLines.add(new CliLine(1, "exit"));
        } 
    }

    private void diffDomainName (RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
                                 String policyName, DeltaCliRuntime deltaCliRuntime) {
        String deployingDomain = deployingGroupPolicy.getDefaultDomainName();
        String deployedDomain = deployedGroupPolicy.getDefaultDomainName();

        if(!GenericDeployingObjectCli.equalStrings(deployingDomain,deployedDomain,false)){
            List<CliLine> cliLines = deltaCliRuntime.getCliLines();
            String line = raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName);
            cliLines.add(new CliLine(0, line, CliLine.CommandType.VPN_GROUP_POLICY));
            // StringUtils.isEmpty treats both null and "" as cleared, so either one yields the
            // "none" form.
            if(StringUtils.isEmpty(deployingDomain)) {
                cliLines.add(new CliLine(1, "default-domain none "));
            } else {
                cliLines.add(new CliLine(1, "default-domain value " + deployingDomain));
            }
            cliLines.add(new CliLine(1, "exit"));
        }
    }


    private void diffBanner (RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
                             String policyName, DeltaCliRuntime deltaCliRuntime) {
        // Stays null when nothing changed; the null check further down is what suppresses the
        // header and "exit" in that case.
        List<CliLine> subLines = null;

        String deployingBanner = deployingGroupPolicy.getBanner();
        String deployedBanner = deployedGroupPolicy.getBanner();

        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Four cases: both blank adds nothing; deploying blank but deployed set adds "banner
        // none"; deploying set and equal to deployed adds nothing; deploying set and different
        // adds "banner none" followed by the new banner sub-lines. Blank here includes
        // whitespace-only text.
        if(StringUtils.isBlank(deployingBanner)) {
            if(!StringUtils.isBlank(deployedBanner)) {
                subLines = new ArrayList<>(1);
                subLines.add(new CliLine(1, "banner none"));
            }
        } else {
            if(!deployingBanner.equals(deployedBanner)) {
                List<CliLine>  bannerSubLines = raVpnGroupPolicyCliGen.getBannerSubLines(deployingBanner);
                subLines = new ArrayList<>(bannerSubLines.size() + 1);

                // "banner none" goes before the new sub-lines so the existing banner text is
                // cleared first and the new lines replace it instead of adding to it.
                subLines.add(new CliLine(1, "banner none"));
                subLines.addAll(bannerSubLines);
            }
        }
        if((subLines != null) && (subLines.size() > 0)){
            String line = raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName);
            cliLines.add(new CliLine(0, line, CliLine.CommandType.VPN_GROUP_POLICY));
            cliLines.addAll(subLines);
            cliLines.add(new CliLine(1, "exit"));
        }
    }

    /**
     * Runs without any comparison: every call removes the deployed policy's client profile lines
     * and its inline default profile, then writes the deploying profiles in full, so profiles are
     * re-sent even when unchanged.
     */
    protected void diffClientProfiles(RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
            DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Uses the deployed policy's name for the removal lines; in the non-rename path the two
        // names are already known to be equal.
        raVpnGroupPolicyCliGen.addNoClientProfileLines(deployedGroupPolicy.getName(), cliLines, CliLine.CommandType.NO_VPN_GROUP_POLICY);
        raVpnGroupPolicyCliGen.negateInLineDefaultClientProfile(
                deployedGroupPolicy, cliLines, deltaCliRuntime);
        raVpnGroupPolicyCliGen.generateFullCliClientProfiles(deployingGroupPolicy, cliLines, deltaCliRuntime, true);
    }

    private void diffSplitTunnel(RaVpnGroupPolicy deployingPolicy,
                             RaVpnGroupPolicy deployedPolicy,
                             String policyName,
                             DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Deployed IPv4 and IPv6 split-tunnel networks are merged into one sorted set only to
        // learn whether any network exists at all; a null set counts as empty.
        SortedSet<NetworkObject> allDeployedNetworks;
        allDeployedNetworks = new TreeSet<>();

        SortedSet<NetworkObject> ipv4NetworksDeployed = deployedPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject> ipv6NetworksDeployed = deployedPolicy.getIpv6SplitTunnelNetworks();

        if (ipv4NetworksDeployed != null) {
            allDeployedNetworks.addAll(ipv4NetworksDeployed);
        }

        if (ipv6NetworksDeployed != null) {
            allDeployedNetworks.addAll(ipv6NetworksDeployed);
        }

        SortedSet<NetworkObject> allDeployingNetworks;
        allDeployingNetworks = new TreeSet<>();

        SortedSet<NetworkObject> ipv4NetworksDeploying = deployingPolicy.getIpv4SplitTunnelNetworks();
        SortedSet<NetworkObject>  ipv6NetworksDeploying = deployingPolicy.getIpv6SplitTunnelNetworks();

        if(ipv4NetworksDeploying != null) {
            allDeployingNetworks.addAll(ipv4NetworksDeploying);
        }

        if(ipv6NetworksDeploying != null) {
            allDeployingNetworks.addAll(ipv6NetworksDeploying);
        }

        // Both sides have networks: the deployed inline ACL commands are negated and the deploying
        // ones regenerated, even if the network lists are identical.
        if (allDeployedNetworks.size() > 0 && allDeployingNetworks.size() > 0) {
            raVpnGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployedPolicy, deltaCliRuntime);
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliLines, deltaCliRuntime);
        }


        // Networks removed entirely: the deployed commands are negated and the generator is still
        // called for the deploying policy so it can emit whatever the empty configuration
        // requires.
        if (allDeployedNetworks.size() > 0 && allDeployingNetworks.size() == 0) {
            raVpnGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployedPolicy, deltaCliRuntime);
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliLines, deltaCliRuntime);
        }

        // Networks added from nothing: there is nothing to negate, so only the generation step
        // runs. When both sides are empty none of the three branches matches and no split-tunnel
        // lines are added.
        if (allDeployedNetworks.size() == 0 && allDeployingNetworks.size() > 0) {
            raVpnGroupPolicyCliGen.generateSplitTunnelCommands(deployingPolicy, cliLines, deltaCliRuntime);
        }

    }

    private void diffSplitDnsTunnel(RaVpnGroupPolicy deployingPolicy,
                             RaVpnGroupPolicy deployedPolicy,
                             String policyName,
                             DeltaCliRuntime deltaCliRuntime) {

        // The request-policy enum values are compared directly; any change of policy type rewrites
        // the split DNS commands from the deploying policy.
        if (deployingPolicy.getSplitDNSRequestPolicy() != deployedPolicy.getSplitDNSRequestPolicy()){
            raVpnGroupPolicyCliGen.generateSplitDnsCommands(deployingPolicy, deltaCliRuntime.getCliLines(), deltaCliRuntime);
        } else if(deployingPolicy.getSplitDNSRequestPolicy() == RaVpnGroupPolicy.SplitDnsRequestPolicyType.TUNNEL_SPECIFIED_DOMAINS) {
            // The two domain-list values are compared with !=, which tests whether they are the
            // same object, not whether their contents match.
            if(deployingPolicy.getSplitDNSDomainList() != deployedPolicy.getSplitDNSDomainList()) {
                raVpnGroupPolicyCliGen.generateSplitDnsCommands(deployingPolicy, deltaCliRuntime.getCliLines(), deltaCliRuntime);
            }
        }

    }

    private void diffSessionSettings(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy, String policyName, DeltaCliRuntime deltaCliRuntime) {

        // Local buffer so the attributes header and "exit" are added only when at least one
        // session setting differs.
        List<CliLine> cliLines = new ArrayList<>();

        // equalObjects is used because these values may be null on either side; for example a
        // timeout of null on both sides is equal and adds nothing, while null against 30 produces
        // the deploying setting.
        if (!equalObjects(deployingGroupPolicy.getMaxConnectionTimeout(),
                          deployedGroupPolicy.getMaxConnectionTimeout())) {
            raVpnGroupPolicyCliGen.generateMaxConnectionTimeoutCli(deployingGroupPolicy, cliLines);
        }

        if (!equalObjects(deployingGroupPolicy.getMaxConnectionTimeAlertInterval(),
                          deployedGroupPolicy.getMaxConnectionTimeAlertInterval())) {
            raVpnGroupPolicyCliGen.generateMaxConnectionTimeAlertIntervalCli(deployingGroupPolicy, cliLines);
        }

        if (!equalObjects(deployingGroupPolicy.getVpnIdleTimeout(), deployedGroupPolicy.getVpnIdleTimeout())) {
            raVpnGroupPolicyCliGen.generateVpnIdleTimeoutCli(deployingGroupPolicy, cliLines);
        }

        if (!equalObjects(deployingGroupPolicy.getVpnIdleTimeoutAlertInterval(),
                          deployedGroupPolicy.getVpnIdleTimeoutAlertInterval())) {
            raVpnGroupPolicyCliGen.generateVpnIdleTimeoutAlertIntervalCli(deployingGroupPolicy, cliLines);
        }

        if (!equalObjects(deployingGroupPolicy.getSimultaneousLoginPerUser(),
                          deployedGroupPolicy.getSimultaneousLoginPerUser())) {
            // Written here at sub-level 1 with the deploying value appended; a null deploying
            // value would produce the text "vpn-simultaneous-logins null".
            cliLines.add(new CliLine(
                    1,
                    "vpn-simultaneous-logins "
                            + deployingGroupPolicy.getSimultaneousLoginPerUser(),
                    CliLine.CommandType.VPN_GROUP_POLICY));
        }

        if (! cliLines.isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().addAll((cliLines));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    private void diffTrafficFilterSettings(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy, String policyName, DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = new ArrayList<>();
        // Filter ACL cases: both set compares ACL names ignoring case (for example "Acl1" and
        // "ACL1" add nothing); only deployed set adds "vpn-filter none"; only deploying set adds
        // "vpn-filter value <name>"; both null adds nothing.
        if(deployingGroupPolicy.getVpnTrafficFilterACL() != null && deployedGroupPolicy.getVpnTrafficFilterACL() != null) {
            if (!deployingGroupPolicy.getVpnTrafficFilterACL().getName().equalsIgnoreCase(
                    deployedGroupPolicy.getVpnTrafficFilterACL().getName())) {
                cliLines.add(new CliLine(
                        1,
                        "vpn-filter value " + deployingGroupPolicy.
                            getVpnTrafficFilterACL().getName(),
                            CliLine.CommandType.VPN_GROUP_POLICY));
            }
        } else if(deployingGroupPolicy.getVpnTrafficFilterACL() == null && deployedGroupPolicy.getVpnTrafficFilterACL() != null) {
            cliLines.add(new CliLine(
                    1,
                    "vpn-filter none", CliLine.CommandType.VPN_GROUP_POLICY));
        } else if(deployingGroupPolicy.getVpnTrafficFilterACL() != null && deployedGroupPolicy.getVpnTrafficFilterACL() == null) {
            cliLines.add(new CliLine(
                    1,
                    "vpn-filter value " + deployingGroupPolicy.getVpnTrafficFilterACL().getName(), CliLine.CommandType.VPN_GROUP_POLICY));
        }

        // When the deploying policy restricts to a VLAN, the "vlan <id>" line is added whenever
        // the ids differ, including when the deployed policy had no restriction and a null id.
        if (deployingGroupPolicy.getEnableRestrictVPNToVLAN()) {
            if (!equalObjects(deployingGroupPolicy.getRestrictVPNToVLANId(), deployedGroupPolicy.getRestrictVPNToVLANId())) {
                cliLines.add(new CliLine(
                        1,
                        "vlan " + deployingGroupPolicy.getRestrictVPNToVLANId(),
                        CliLine.CommandType.VPN_GROUP_POLICY));
            }
        } else if (!deployingGroupPolicy.getEnableRestrictVPNToVLAN()
                && deployedGroupPolicy.getEnableRestrictVPNToVLAN()) {
            cliLines.add(new CliLine(
                    1,
                    "vlan none", CliLine.CommandType.VPN_GROUP_POLICY));
        }

        if (! cliLines.isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().addAll((cliLines));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    private void diffAnyConnectSettings(RaVpnGroupPolicy deployingGroupPolicy,
            RaVpnGroupPolicy deployedGroupPolicy, String policyName, DeltaCliRuntime deltaCliRuntime) {
        // These lines sit one level deeper (level 2) because they are wrapped inside a "webvpn"
        // sub-mode below.
        List<CliLine> cliLines = new ArrayList<>();

        if(deployedGroupPolicy.isEnableDTLS() != deployingGroupPolicy.isEnableDTLS()){
            raVpnGroupPolicyCliGen.generateCliForEnableDTLS(deployingGroupPolicy, cliLines);
        }
        if (deployedGroupPolicy.isEnableDTLSCompression() != deployingGroupPolicy.isEnableDTLSCompression()) {
            raVpnGroupPolicyCliGen.generateCliForEnableDTLSCompression(deployingGroupPolicy, cliLines);
        }

        if (!deployedGroupPolicy.getSslCompression().xmlValue()
                .equals(deployingGroupPolicy.getSslCompression().xmlValue())) {
            raVpnGroupPolicyCliGen.generateCliForSSLCompression(deployingGroupPolicy, cliLines);
        }

        // The rekey method is regenerated when either the enable flag or the method changes, since
        // the generator reads both when building the line.
        if (deployedGroupPolicy.isEnableSSLrekey() != deployingGroupPolicy.isEnableSSLrekey()
                || !deployedGroupPolicy.getRekeyMethod().equals(deployingGroupPolicy.getRekeyMethod())) {
            raVpnGroupPolicyCliGen.generateCliForRekeyMethod(deployingGroupPolicy, cliLines);
        }

        // The rekey interval is also regenerated when only the enable flag flips, so enabling
        // rekey with an unchanged interval still sends the interval line.
        if (!equalObjects(deployedGroupPolicy.getRekeyInterval(), deployingGroupPolicy.getRekeyInterval())
                || deployedGroupPolicy.isEnableSSLrekey() != deployingGroupPolicy.isEnableSSLrekey()) {
            raVpnGroupPolicyCliGen.generateCliForRekeyInterval(deployingGroupPolicy, cliLines);
        }

        if (deployedGroupPolicy.isIgnoreDFBit() != deployingGroupPolicy.isIgnoreDFBit()) {
            raVpnGroupPolicyCliGen.generateCliForIgnoreDFBit(deployingGroupPolicy, cliLines);
        }

        if (!equalObjects(deployedGroupPolicy.getMtuSize(), deployingGroupPolicy.getMtuSize())) {
            cliLines.add(new CliLine(
                    2,
                    "anyconnect mtu " + deployingGroupPolicy.getMtuSize(),
                    CliLine.CommandType.VPN_GROUP_POLICY));
        }

        if (deployedGroupPolicy.getUseAlwaysOnVPNSettingInProfile() != deployingGroupPolicy.getUseAlwaysOnVPNSettingInProfile()) {
            raVpnGroupPolicyCliGen.generateCliForAlwaysOnVPN(deployingGroupPolicy, cliLines);
        }

        // Keepalive, client DPD and gateway DPD each pair an enable flag with an interval; a
        // change to either one regenerates the combined command from the deploying policy.
        if (deployedGroupPolicy.getEnableKeepAliveMessages() != deployingGroupPolicy.getEnableKeepAliveMessages()
                || !equalObjects(deployedGroupPolicy.getKeepAliveMessageInterval(),
                        deployingGroupPolicy.getKeepAliveMessageInterval())) {
            raVpnGroupPolicyCliGen.generateCliForKeepAliveMessages(deployingGroupPolicy, cliLines);
        }

        if (deployedGroupPolicy.getEnableClientDPD() != deployingGroupPolicy.getEnableClientDPD()
                || !equalObjects(deployedGroupPolicy.getClientDPDInterval(), deployingGroupPolicy.getClientDPDInterval())) {
            raVpnGroupPolicyCliGen.generateCliForEnableClientDPD(deployingGroupPolicy, cliLines);
        }

        if (deployedGroupPolicy.getEnableGatewayDPD() != deployingGroupPolicy.getEnableGatewayDPD()
                || !equalObjects(deployedGroupPolicy.getGatewayDPDInterval(), deployingGroupPolicy.getGatewayDPDInterval())) {
            raVpnGroupPolicyCliGen.generateCliForEnableGatewayDPD(deployingGroupPolicy, cliLines);
        }

        // Block shape: attributes header at 0, "webvpn" at 1, the collected lines at 2, then
        // "exit" at 2 and "exit" at 1, leaving the webvpn sub-mode before the attributes mode.
        if (! cliLines.isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "webvpn"));
            deltaCliRuntime.getCliLines().addAll((cliLines));
            deltaCliRuntime.getCliLines().add(new CliLine(2,
                    "exit"));
            deltaCliRuntime.getCliLines().add(new CliLine(1,
                    "exit"));
        }

        // From here lines go straight into the runtime's list, because the bypass setting is
        // written in its own attributes block outside webvpn.
        cliLines = deltaCliRuntime.getCliLines();

        // This setting gets a separate header and "exit", so a policy with both webvpn changes and
        // a bypass change produces two attributes blocks in a row.
        if(deployedGroupPolicy.isBypassUnsupportProtocol() != deployingGroupPolicy.isBypassUnsupportProtocol()){
            cliLines.add(new CliLine(0,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            raVpnGroupPolicyCliGen.generateCliForBypassSupportProtocol(deployingGroupPolicy, cliLines);
            cliLines.add(new CliLine(1, "exit"));
        }
    }


    private void diffBrowserProxy (RaVpnGroupPolicy deployingGroupPolicy, RaVpnGroupPolicy deployedGroupPolicy,
                                   String policyName, DeltaCliRuntime deltaCliRuntime) {

        boolean doDiff = false;
        // When both sides use an explicit proxy server, the server:port text and the exception
        // list text are compared; any difference triggers the rewrite.
        if ((deployingGroupPolicy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER) &&
                (deployedGroupPolicy.getBrowserProxyType() == RaVpnGroupPolicy.BrowserProxyTypeEnum.USE_SERVER)) {

            String browserProxyServerDeploying = raVpnGroupPolicyCliGen.getProxyServerAndPortValue(deployingGroupPolicy);
            String exceptionListStringDeploying =  raVpnGroupPolicyCliGen.getProxyExceptionsStr(deployingGroupPolicy);

            String browserProxyServerDeployed = raVpnGroupPolicyCliGen.getProxyServerAndPortValue(deployedGroupPolicy);
            String exceptionListStringDeployed =  raVpnGroupPolicyCliGen.getProxyExceptionsStr(deployedGroupPolicy);

            if (!GenericDeployingObjectCli.equalStrings(browserProxyServerDeploying,browserProxyServerDeployed,false) ||
                !GenericDeployingObjectCli.equalStrings(exceptionListStringDeploying,exceptionListStringDeployed,false)) {
                doDiff = true;
            }
        } else if (deployingGroupPolicy.getBrowserProxyType() != deployedGroupPolicy.getBrowserProxyType()) {
            doDiff = true;
        }

        if (doDiff) {
            // negate the deployed browser proxy configuration, then generate the new one in full
            raVpnGroupPolicyCliGen.negateBrowserProxySetting(deployedGroupPolicy, deltaCliRuntime.getCliLines(), deltaCliRuntime);
            raVpnGroupPolicyCliGen.generateFullCliBrowserProxy(deployingGroupPolicy, deltaCliRuntime.getCliLines(), deltaCliRuntime);
        }

    }

    /**
     * Null-aware equality: (null, null) is true, (null, 5) is false, and otherwise
     * obj1.equals(obj2) decides, so (5, 5) is true with Integer values.
     */
    public static boolean equalObjects(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        } else {
            return obj1.equals(obj2);
        }
    }


    private void diffAddressPool(RaVpnGroupPolicy deployingPolicy, RaVpnGroupPolicy deployedPolicy,
            String policyName, DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = new ArrayList<>();
        // IPv4 pools on both sides: "address-pools none" clears the existing assignment and the
        // deploying pools are regenerated, even when they are unchanged.
        if (deployedPolicy.getIpv4LocalAddressPool() != null && !deployedPolicy.getIpv4LocalAddressPool().isEmpty()
                && deployingPolicy.getIpv4LocalAddressPool() != null
                && !deployingPolicy.getIpv4LocalAddressPool().isEmpty()) {
            cliLines.add(new CliLine(
                    1, "address-pools none",
                    CliLine.CommandType.NO_VPN_GROUP_POLICY));
            raVpnGroupPolicyCliGen.generateIPv4PoolCli(deployingPolicy, cliLines, deltaCliRuntime);
        } else if ((deployedPolicy.getIpv4LocalAddressPool() != null && !deployedPolicy.getIpv4LocalAddressPool().isEmpty())
                || deployingPolicy.getIpv4LocalAddressPool() == null
                || deployingPolicy.getIpv4LocalAddressPool().isEmpty()) {
            if(deployedPolicy.getIpv4LocalAddressPool() != null && !deployedPolicy.getIpv4LocalAddressPool().isEmpty()
                    && (deployingPolicy.getIpv4LocalAddressPool() == null || deployingPolicy.getIpv4LocalAddressPool().isEmpty())) {
                cliLines.add(new CliLine(
                        1, "address-pools none",
                        CliLine.CommandType.NO_VPN_GROUP_POLICY));
            }
        } else {
            // Only remaining case: deployed empty and deploying set, so the new pools are
            // generated with nothing to clear.
            raVpnGroupPolicyCliGen.generateIPv4PoolCli(deployingPolicy, cliLines, deltaCliRuntime);
        }
        // IPv6 pools follow the same three cases as IPv4, using "ipv6-address-pools none" as the
        // clearing line.
        if (deployedPolicy.getIpv6LocalAddressPool() != null && !deployedPolicy.getIpv6LocalAddressPool().isEmpty()
                && deployingPolicy.getIpv6LocalAddressPool() != null
                && !deployingPolicy.getIpv6LocalAddressPool().isEmpty()) {
            cliLines.add(new CliLine(
                    1, "ipv6-address-pools none",
                    CliLine.CommandType.NO_VPN_GROUP_POLICY));
            raVpnGroupPolicyCliGen.generateIPv6PoolCli(deployingPolicy, cliLines, deltaCliRuntime);
        } else if ((deployedPolicy.getIpv6LocalAddressPool() !=null && !deployedPolicy.getIpv6LocalAddressPool().isEmpty())
                || deployingPolicy.getIpv6LocalAddressPool() == null
                || deployingPolicy.getIpv6LocalAddressPool().isEmpty()) {
            if(deployedPolicy.getIpv6LocalAddressPool() != null && !deployedPolicy.getIpv6LocalAddressPool().isEmpty()
                    && (deployingPolicy.getIpv6LocalAddressPool() == null || deployingPolicy.getIpv6LocalAddressPool().isEmpty())) {
                cliLines.add(new CliLine(
                        1, "ipv6-address-pools none",
                        CliLine.CommandType.NO_VPN_GROUP_POLICY));
            }
        } else {
            raVpnGroupPolicyCliGen.generateIPv6PoolCli(deployingPolicy, cliLines, deltaCliRuntime);
        }

        // The DHCP scope values are compared with !=, so the scope command is regenerated whenever
        // the two references differ.
        if (deployedPolicy.getDhcpScope() != deployingPolicy.getDhcpScope()) {
            raVpnGroupPolicyCliGen.generateDHCPNetworkScopeCli(deployingPolicy, cliLines);
        }

        // All address-pool lines share one attributes block; both the "none" lines and the
        // generated pool lines appear under the same header.
        if(! cliLines.isEmpty()) {
            deltaCliRuntime.getCliLines().add(new CliLine(
                    0,
                    raVpnGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName), CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().addAll((cliLines));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

}
