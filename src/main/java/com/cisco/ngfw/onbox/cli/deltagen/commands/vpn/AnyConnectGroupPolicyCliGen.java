/*
 * Builds the device CLI lines that configure an AnyConnect group policy for one VPN profile, and
 * the lines that remove a deployed one. generateAllFullCliLines appends five blocks in a fixed
 * order: the internal policy with DNS and domain, the browser proxy, split or full tunnelling,
 * banner and timeouts, and client profile references. Most blocks open the policy's attributes
 * mode with a level-0 "group-policy NAME attributes" line and close it with an exit at level 1, so
 * each block reads on its own. negateAllFullCliLines clears the deployed policy. It then removes
 * the default client profile registration and the split tunnel ACL, but only when the deployed
 * settings show they were created. All output goes into the caller's cliLines list, and the
 * runtime is used only to resolve referenced entities.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectVpnUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold no fields; the only shared state is the static logger, so instance methods just
 * fan out to the static helpers with the arguments they were given.
 */
public class AnyConnectGroupPolicyCliGen {

    public static final String EXIT = "exit";
    public static final String GROUP_POLICY_SPACE = "group-policy ";
    public static final String WEBVPN = "webvpn";
    public static final String SPACE_ATTRIBUTES = " attributes";
    /**
     * Appended to the profile name to form the split tunnel ACL name, so a profile named Corp gets
     * the ACL Corp|splitAcl.
     */
    public static final String SPLIT_TUNNEL_ACL_NAME_SUFFIX = "|splitAcl";

    private static Logger logger = LoggerFactory.getLogger(AnyConnectGroupPolicyCliGen.class);

    /**
     * The name is derived only from the profile name, so the create, reference and clear steps
     * agree whenever they are given the same profile; a renamed profile yields a different ACL
     * name.
     */
    public static String getSplitTunnelAclName(AnyConnectProfile profile)
    {
        return profile.getName() + SPLIT_TUNNEL_ACL_NAME_SUFFIX;
    }

    /**
     * Shared opener for attribute blocks; for policy GP1 it gives "group-policy GP1 attributes",
     * and the level-1 lines that follow fall under it.
     */
    protected static String getGroupPolicyAttributesLine(String groupPolicyName) {
        return GROUP_POLICY_SPACE + groupPolicyName + SPACE_ATTRIBUTES;
    }

    /**
     * isForDeltaCli is not read here. The first block is the one that emits the "group-policy NAME
     * internal" declaration, and the later attribute blocks follow it.
     */
    public void generateAllFullCliLines(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime, boolean isForDeltaCli) {
        generateFullCliSslDnsDomain(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
        generateFullCliBrowserProxy(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
        generateFullCliSplitTunnel(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
        generateFullCliBannerAndTimeouts(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
        generateFullCliClientProfiles(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
    }

    public void negateAllFullCliLines(AnyConnectProfile deployedProfile, AnyConnectGroupPolicy deployedGroupPolicy,
            String deployedGroupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // Clearing the whole policy removes all of its attributes, including its profile and ACL
        // references, in one line. The next two calls undo things that live outside the policy:
        // the global webvpn profile entry and the split tunnel ACL.
        cliLines.add(new CliLine(0, "clear configure group-policy " + deployedGroupPolicyName,
                                 CliLine.CommandType.NO_VPN_GROUP_POLICY));
        negateInLineDefaultClientProfile(deployedProfile, deployedGroupPolicy, deployedGroupPolicyName,
                                         cliLines, deltaCliRuntime);
        negateFullCliSplitTunnel( deployedProfile, deployedGroupPolicy, deployedGroupPolicyName, cliLines,
                                  deltaCliRuntime);
    }

    private void generateFullCliSslDnsDomain(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // The internal declaration comes before the attributes line, and the tunnel protocol is
        // fixed to ssl-client whatever the profile says.
        cliLines.add(new CliLine(0, GROUP_POLICY_SPACE + groupPolicyName + " internal",
                CliLine.CommandType.VPN_GROUP_POLICY));

        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                CliLine.CommandType.VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, "vpn-tunnel-protocol ssl-client",
                CliLine.CommandType.VPN_GROUP_POLICY));

        // Set the webvpn dns value
        String dnsServerValue = getDnsServerValue(profile);
        // getDnsServerValue returns an empty string rather than null when no servers are set, so a
        // length check is enough to skip the line.
        if (dnsServerValue.length() > 0) {
            cliLines.add(new CliLine(1,"dns-server value " + dnsServerValue));
        }

        // Set the webvpn default-domain value
        if (profile.getDomainName() != null && !profile.getDomainName().isEmpty()) {
            cliLines.add(new CliLine(1, "default-domain value " + profile.getDomainName()));
        }

        cliLines.add(new CliLine(1, EXIT));
    }

    // Returns a string with single whitespace as delimiter.
    // dns_entry1 dns_entry2 dns_entry3
    public static String getDnsServerValue(AnyConnectProfile profile) {
        StringBuilder sb = new StringBuilder("");
        if (profile.getDnsServers() != null && profile.getDnsServers().size() > 0) {
            for (String dnsServer : profile.getDnsServers()) {
                sb.append(" ").append(dnsServer);
            }
        }
        return sb.toString().trim();
    }

    protected static void negateBrowserProxySetting(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // Only USE_SERVER emits server, except-list and local-bypass lines, so every other proxy
        // type returns without adding any lines.
        if (groupPolicy.getBrowserProxyType() != AnyConnectGroupPolicy.BrowserProxyType.USE_SERVER) {
            // Nothing to do
            return;
        }

        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                                 CliLine.CommandType.VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, "no msie-proxy server"));
        cliLines.add(new CliLine(1, "no msie-proxy except-list"));
        cliLines.add(new CliLine(1, "no msie-proxy local-bypass enable"));
        cliLines.add(new CliLine(1, EXIT));
    }

    protected static void generateFullCliBrowserProxy(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // The attributes line is written before the switch, so even types that fall to default
        // produce an opener and an exit.
        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                CliLine.CommandType.VPN_GROUP_POLICY));
        switch (groupPolicy.getBrowserProxyType()) {
        case NO_MODIFY: {
            cliLines.add(new CliLine(1, "msie-proxy method no-modify"));
            break;
        }
        case NO_PROXY: {
            cliLines.add(new CliLine(1, "msie-proxy method no-proxy"));
            break;
        }
        case AUTO_DETECT: {
            cliLines.add(new CliLine(1, "msie-proxy method auto-detect"));
            break;
        }
        case USE_SERVER: {
            // The server value is host or host:port from getProxyServerAndPortValue. When no
            // server is set, the error is logged and the method returns before the server,
            // except-list and exit lines are added.
            cliLines.add(new CliLine(1, "msie-proxy method use-server",
                    CliLine.CommandType.VPN_GROUP_POLICY));
            String browserProxyServer = getProxyServerAndPortValue(groupPolicy);
            if (null == browserProxyServer) {
                logger.error("Proxy Server needs to be set when Browser proxy type is set to USE_SERVER");
                return;
            }
            cliLines.add(new CliLine(1, "msie-proxy server value " + browserProxyServer,
                    CliLine.CommandType.VPN_GROUP_POLICY));
            String exceptionListString = AnyConnectVpnUtils.getProxyExceptionsStr(groupPolicy);
            // A null exception string means there are no exceptions, giving "except-list none".
            // Otherwise the list is written and local bypass is enabled alongside it.
            if (null == exceptionListString) {
                cliLines.add(new CliLine(1, "msie-proxy except-list none"));
            } else {
                cliLines.add(new CliLine(1, "msie-proxy except-list value " + exceptionListString));
                cliLines.add(new CliLine(1, "msie-proxy local-bypass enable"));
            }
            break;
        }
        default:
            // Nothing to do
            break;
        }
        cliLines.add(new CliLine(1, EXIT));
    }

    public static String getProxyServerAndPortValue(AnyConnectGroupPolicy groupPolicy) {
        String serverIp = groupPolicy.getProxyServer();
        if (StringUtils.isEmpty(serverIp)) {
            return null;
        } else {
            Integer port = groupPolicy.getProxyPort();
            return port == null ? serverIp : serverIp + ":" + port;
        }
    }

    private void generateFullCliSplitTunnel(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // A false flag sends all traffic through the tunnel. A true flag tunnels only the
        // profile's inside networks, through a generated ACL.
        if(!profile.getSplitTunnel()) {
            generateTunnelAllCommands(profile,groupPolicy,groupPolicyName, cliLines, deltaCliRuntime);
        } else {
            generateSplitTunnelCommands(profile,groupPolicy,groupPolicyName, cliLines, deltaCliRuntime);
        }
    }

    protected static void generateTunnelAllCommands(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                                 CliLine.CommandType.VPN_GROUP_POLICY));
        // The IPv4 and IPv6 policy lines are both emitted, so the two address families get the
        // same tunnelall setting.
        cliLines.add(new CliLine(1, "split-tunnel-policy tunnelall"));
        cliLines.add(new CliLine(1, "ipv6-split-tunnel-policy tunnelall"));
        cliLines.add(new CliLine(1, EXIT));
    }

    protected static void generateSplitTunnelCommands(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        String aclName = getSplitTunnelAclName(profile);

        // Two ACEs are written for each inside network: one with the network as destination and
        // one with it as source, so traffic in either direction matches. All ACL lines are emitted
        // before the attributes block that refers to the ACL by name.
        for(NetworkObjectBase networkObjectBase : profile.getInsideNetworks()) {
            // Each reference is resolved through the runtime before the type check and name
            // lookup. Groups need the object-group keyword; anything else uses object.
            networkObjectBase = deltaCliRuntime.resolveReferencedEntity(
                    networkObjectBase, true);
            String objectType = "object ";
            if(NetworkObjectGroup.class.isInstance(networkObjectBase)) {
                objectType = "object-group ";
            }
            cliLines.add(new CliLine(0, "access-list " + aclName +
                                     " extended permit ip any " + objectType +
                                     NetworkObjectCli.getLinaCliName(networkObjectBase), CliLine.CommandType.VPN_GROUP_POLICY));
            cliLines.add(new CliLine(0, "access-list " + aclName +
                                     " extended permit ip " + objectType +
                                     NetworkObjectCli.getLinaCliName(networkObjectBase) + " any", CliLine.CommandType.VPN_GROUP_POLICY));
        }

        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                             CliLine.CommandType.VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, "split-tunnel-policy tunnelspecified"));
        cliLines.add(new CliLine(1, "ipv6-split-tunnel-policy tunnelspecified"));
        cliLines.add(new CliLine(1, "split-tunnel-network-list value " + aclName));
        cliLines.add(new CliLine(1, EXIT));
    }

    protected static void negateSplitTunnelInlineAclCommands(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // The policy's reference to the ACL is removed first and the ACL is cleared afterwards, so
        // the ACL is no longer referenced when it is deleted. Both blocks are tagged as negation
        // commands.
        String aclName = getSplitTunnelAclName(profile);

        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                             CliLine.CommandType.NO_VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, "no split-tunnel-network-list value " + aclName));
        cliLines.add(new CliLine(1, EXIT));

        cliLines.add(new CliLine(0, "clear configure access-list " + aclName,
                             CliLine.CommandType.NO_VPN_GROUP_POLICY));

    }

    private void generateFullCliBannerAndTimeouts(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                CliLine.CommandType.VPN_GROUP_POLICY));
        // The idle timeout, session timeout and banner lines share one attributes block; the
        // banner helper returns level-1 lines that are ready to append.
        cliLines.add(getIdleTimeoutLine(groupPolicy));
        cliLines.add(getMaxConnectionTimeoutLine(groupPolicy));
        List<CliLine> subLines = getBannerSubLines(groupPolicy.getBanner());
        cliLines.addAll(subLines);
        cliLines.add(new CliLine(1, EXIT));
    }

    // There are number of ways to handle a banner in the config. Here's how we're handling it:
    // group-policy mygrunt attributes
    // banner none
    // or
    // banner value Banner line 1
    // banner value Banner line 2
    // banner value Banner line 3
    // banner value Banner line 4
    // banner value Banner line 5
    protected static List<CliLine> getBannerSubLines(String bannerValue) {
        List<CliLine> subLines = null;
        // A null, empty or whitespace-only banner maps to the single line "banner none".
        if (StringUtils.isBlank(bannerValue)) {
            subLines = new ArrayList<>(1);
            subLines.add(new CliLine(1, "banner none"));
        } else {
            // StringUtils.split treats CR and LF each as a separator and drops empty tokens. For
            // example, "Hi\r\n\r\n there " yields "banner value Hi" and "banner value there".
            // Lines that are blank after trimming are skipped.
            String bannerLines[] = StringUtils.split(bannerValue, "\r\n");
            subLines = new ArrayList<>(bannerLines.length);
            for (String bannerLine : bannerLines) {
                String trimmedBannerLine = bannerLine.trim();
                if (!StringUtils.isBlank(trimmedBannerLine)) {
                    subLines.add(new CliLine(1, "banner value " + trimmedBannerLine));
                }
            }
        }
        return subLines;
    }

    protected static CliLine getIdleTimeoutLine(AnyConnectGroupPolicy groupPolicy) {
        // A null timeout becomes "none"; otherwise the value is printed as is, so 30 gives
        // "vpn-idle-timeout 30".
        return new CliLine(1, "vpn-idle-timeout " + (groupPolicy.getIdleTimeout() == null ? "none"
                                                                                          : groupPolicy.getIdleTimeout().toString()));
    }

    protected static CliLine getMaxConnectionTimeoutLine(AnyConnectGroupPolicy groupPolicy) {
        // Follows the same null-to-"none" rule as the idle timeout, applied to the session
        // timeout.
        return new CliLine(1, "vpn-session-timeout "
                              + (groupPolicy.getMaxConnectionTimeout() == null ? "none"
                                                                               : groupPolicy.getMaxConnectionTimeout().toString()));
    }

    protected static void generateFullCliClientProfiles(AnyConnectProfile profile, AnyConnectGroupPolicy groupPolicy,
            String groupPolicyName, List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        // Three cases are checked in priority order: explicit client profiles, then a default
        // profile file when an outside FQDN is set, then an explicit "profiles none".
        // negateInLineDefaultClientProfile repeats the first two tests to decide what to undo.
        if (groupPolicy.getClientProfiles() != null && groupPolicy.getClientProfiles().size() > 0) {
            String line;
            cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                    CliLine.CommandType.VPN_GROUP_POLICY));
            cliLines.add(new CliLine(1, WEBVPN));
            // i starts at -1 and is incremented before use, so the first profile's type is "user"
            // and later ones get a number. Three profiles A, B and C give the types user, user1
            // and user2.
            int i = -1;
            for (AnyConnectClientProfile cprof : groupPolicy.getClientProfiles()) {
                i++;
                // Each profile reference is resolved through the runtime before its name is read.
                cprof = deltaCliRuntime.resolveReferencedEntity(cprof, true);
                String profType = "user";
                if (i > 0) {
                    profType = profType + i;
                }
                line = "anyconnect profiles value " + cprof.getName() + " type " + profType;
                cliLines.add(new CliLine(2, line));
            }
            // Two exits are needed: the first closes webvpn at level 2 and the second closes the
            // attributes block at level 1.
            cliLines.add(new CliLine(2, EXIT));
            cliLines.add(new CliLine(1, EXIT));
        } else if (!StringUtils.isEmpty(profile.getOutsideFqdn())) {
            // Reference the default client profile file.
            addDefaultClientProfileCli(profile, groupPolicy, groupPolicyName, cliLines, deltaCliRuntime);
        } else {
            addNoClientProfileLines(groupPolicyName, cliLines, CliLine.CommandType.VPN_GROUP_POLICY);
        }
    }

    protected static void addNoClientProfileLines(String groupPolicyName, List<CliLine> cliLines,
                                                  CliLine.CommandType commandType) {
        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName), commandType));
        cliLines.add(new CliLine(1, WEBVPN));
        cliLines.add(new CliLine(2, "anyconnect profiles none"));
        cliLines.add(new CliLine(2, EXIT));
        cliLines.add(new CliLine(1, EXIT));
    }

    /**
     * Add the default client profile file to webvpn and reference it from the group policy.
     */
    private static void addDefaultClientProfileCli(AnyConnectProfile profile,
            AnyConnectGroupPolicy groupPolicy, String groupPolicyName, List<CliLine> cliLines,
            DeltaCliRuntime deltaCliRuntime) {

        // The object and file names both come from AnyConnectFileDeployer for this profile, and
        // the file is expected under disk0:/anyconncprofs/. The global webvpn block that registers
        // the file object is written before the policy block that refers to it by object name.
        String linaFileObjectName = AnyConnectFileDeployer.getDefaultClientProfileFileObjectName(profile);
        String linaFileName = AnyConnectFileDeployer.getDefaultClientProfileFileName(profile);
        String linaFilePath = "disk0:/anyconncprofs/" + linaFileName;

        String line = "anyconnect profiles " + linaFileObjectName + " " + linaFilePath;
        cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, line));
        cliLines.add(new CliLine(1, EXIT));

        cliLines.add(new CliLine(0, getGroupPolicyAttributesLine(groupPolicyName),
                                 CliLine.CommandType.VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, WEBVPN));
        line = "anyconnect profiles value " + linaFileObjectName + " type user";
        cliLines.add(new CliLine(2, line));
        cliLines.add(new CliLine(2, EXIT));
        cliLines.add(new CliLine(1, EXIT));
    }

    // This method should be called negateInLineDefaultClientProfileCli
    // It should NOT be used to delete the file object. It should undo what
    // the addDefaultClientProfileCli command did.
    protected static void negateInLineDefaultClientProfile(AnyConnectProfile deployedProfile,
            AnyConnectGroupPolicy deployedGroupPolicy, String deployedGroupPolicyName,
            List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime) {
        if ((deployedGroupPolicy.getClientProfiles() != null)
                && (deployedGroupPolicy.getClientProfiles().size() > 0)) {
            // The group policy references its own client profiles, so the default one was not used.
            return;
        }
        if (StringUtils.isEmpty(deployedProfile.getOutsideFqdn())) {
            // No outside FQDN, so no default client profile was added.
            return;
        }

        // No client profiles are referenced and an outside FQDN is set. That means the
        // default client profile is in use. So remove the reference.

        String linaFileObjectName = AnyConnectFileDeployer.getDefaultClientProfileFileObjectName(deployedProfile);
        // Only the global webvpn registration is removed here; the policy's reference to it goes
        // away with the clear configure line that negateAllFullCliLines writes first.
        String line = "no anyconnect profiles " + linaFileObjectName;
        cliLines.add(new CliLine(0, "webvpn", CliLine.CommandType.NO_VPN_GROUP_POLICY));
        cliLines.add(new CliLine(1, line));
        cliLines.add(new CliLine(1, EXIT));
    }

    private void negateFullCliSplitTunnel(AnyConnectProfile deployedProfile,
                                          AnyConnectGroupPolicy deployedGroupPolicy,
                                          String deployedGroupPolicyName,
                                          List<CliLine> cliLines,
                                          DeltaCliRuntime deltaCliRuntime) {
        // Only a deployed profile with split tunnelling had its ACL created, so a tunnelall
        // profile has nothing to clear. The policy's reference needs no separate removal, because
        // the whole policy was already cleared.
        if(!deployedProfile.getSplitTunnel()) {
            return;
        }
        String aclName = getSplitTunnelAclName(deployedProfile);
        cliLines.add(new CliLine(0, "clear configure access-list " + aclName,
                             CliLine.CommandType.NO_VPN_GROUP_POLICY));
    }
}
