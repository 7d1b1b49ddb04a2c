/*
 * Compares a deploying and a deployed AnyConnect remote-access VPN profile that share one group
 * policy, and appends only the CLI lines needed to turn the deployed settings into the deploying
 * ones. diffDeltaCli first checks that both sides resolve to the same group-policy name. It then
 * runs one differ per attribute in a fixed order: DNS server, default domain, browser proxy, split
 * tunnel, timeouts, banner, client profiles. Every differ appends to the one line list held by the
 * DeltaCliRuntime, so the emitted order follows the call order. The DNS, domain, timeout and
 * banner differs build their own "group-policy <name> attributes" block, which ends in a level-1
 * "exit". The browser proxy, split tunnel and client profile differs hand line generation to
 * AnyConnectGroupPolicyCliGen.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectGroupPolicy;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectVpnUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AnyConnect VPN group policy CLI differ, do diff for objects between the deploying and deployed object.
 */
public class AnyConnectGroupPolicyCliDiffer {

    private static Logger logger = LoggerFactory.getLogger(AnyConnectGroupPolicyCliDiffer.class);

    /**
     * Precondition: both profiles must resolve to the same group-policy name, because every
     * emitted command targets that single name. On a mismatch it logs both names and throws
     * IllegalStateException before any line is appended. The seven differs below run in sequence
     * and may each append lines, so reordering them reorders the generated CLI.
     */
    protected void diffDeltaCli(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            DeltaCliRuntime deltaCliRuntime) {

        // The name is derived from the profile entity, not read from the group policy object, so
        // both sides go through the same derivation before the comparison.
        String deployingPolicyName = AnyConnectProfileCliGen.getGroupPolicyName(deployingProfile.getProfile());
        String deployedPolicyName = AnyConnectProfileCliGen.getGroupPolicyName(deployedProfile.getProfile());
        if(!GenericDeployingObjectCli.equalStrings(deployingPolicyName, deployedPolicyName, false)) {
            logger.error("AnyConnectGroupPolicyCliDiffer.diffDeltaCli() is called with different group-policy names: " +
                "deploying-policy is '{}', deployed-policy is '{}'", deployingPolicyName, deployedPolicyName);
            throw new IllegalStateException("AnyConnectGroupPolicyCliDiffer.diffDeltaCli()" +
                " is called with different group-policy names");
        }
        // After the check the two names are equal, so passing the deploying name to every differ
        // targets the same policy.
        diffDnsServer(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffDomainName(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffBrowserProxy(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffSplitTunnel(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffTimeouts(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffBanner(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
        diffClientProfiles(deployingProfile, deployedProfile, deployingPolicyName, deltaCliRuntime);
    }

    /**
     * Emits a DNS block only when the formatted DNS values of the two profiles differ. Each
     * emitted block has three lines: the attributes header at level 0, the dns-server line and
     * "exit".
     */
    private void diffDnsServer(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        String deployingDnsServer =
            AnyConnectGroupPolicyCliGen.getDnsServerValue(deployingProfile.getProfile());
        String deployedDnsServer =
            AnyConnectGroupPolicyCliGen.getDnsServerValue(deployedProfile.getProfile());
        if(!GenericDeployingObjectCli.equalStrings(deployingDnsServer, deployedDnsServer, false)) {
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                "group-policy " + policyName + " attributes",
                CliLine.CommandType.VPN_GROUP_POLICY));
            // An empty deploying value clears the setting with "dns-server none". A value X
            // produces "dns-server value X".
            String value = deployingDnsServer.length() == 0 ? "none" : "value " + deployingDnsServer;
            deltaCliRuntime.getCliLines().add(new CliLine(1, "dns-server " + value));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    private void diffDomainName(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        String deployingDomain = deployingProfile.getProfile().getDomainName();
        String deployedDomain = deployedProfile.getProfile().getDomainName();
        if(!GenericDeployingObjectCli.equalStrings(deployingDomain, deployedDomain, false)) {
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                "group-policy " + policyName + " attributes",
                CliLine.CommandType.VPN_GROUP_POLICY));
            // Uses isEmpty, so a deploying domain that is null or "" both give "default-domain
            // none". A domain D gives "default-domain value D".
            String value = StringUtils.isEmpty(deployingDomain) ? "none" : "value " + deployingDomain;
            deltaCliRuntime.getCliLines().add(new CliLine(1, "default-domain " + value));
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    /**
     * Decides whether the proxy setting changed, and if so, negates the deployed proxy CLI and
     * then writes the full deploying proxy CLI. When both sides have the same type and that type
     * is not USE_SERVER, nothing is emitted.
     */
    private void diffBrowserProxy(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        boolean doDiff = false;
        // When both sides use a server, the type alone says nothing. Both the server-and-port
        // string and the exception-list string are compared, and either one differing triggers the
        // rewrite.
        if(deployingProfile.getGroupPolicy().getBrowserProxyType() == AnyConnectGroupPolicy.BrowserProxyType.USE_SERVER &&
           deployedProfile.getGroupPolicy().getBrowserProxyType() == AnyConnectGroupPolicy.BrowserProxyType.USE_SERVER) {
            // both defined, then compare them
            String browserProxyServerDeploying =
                AnyConnectGroupPolicyCliGen.getProxyServerAndPortValue(deployingProfile.getGroupPolicy());
            String exceptionListStringDeploying = AnyConnectVpnUtils.getProxyExceptionsStr(deployingProfile.getGroupPolicy());

            String browserProxyServerDeployed =
                AnyConnectGroupPolicyCliGen.getProxyServerAndPortValue(deployedProfile.getGroupPolicy());
            String exceptionListStringDeployed = AnyConnectVpnUtils.getProxyExceptionsStr(deployedProfile.getGroupPolicy());

            if(!GenericDeployingObjectCli.equalStrings(browserProxyServerDeploying, browserProxyServerDeployed, false) ||
               !GenericDeployingObjectCli.equalStrings(exceptionListStringDeploying, exceptionListStringDeployed, false)) {
                // any one different, do the diff
                doDiff = true;
            }
        } else if(deployingProfile.getGroupPolicy().getBrowserProxyType() !=
                        deployedProfile.getGroupPolicy().getBrowserProxyType()) {
            // This covers any change of type, for example a deployed USE_SERVER against a
            // deploying policy of another type. Content is not compared here.
            doDiff = true;
        }
        if(doDiff) {
            // The negation is built from the deployed objects because it must remove what is
            // currently configured. It comes before the deploying lines so it cannot undo them.
            AnyConnectGroupPolicyCliGen.negateBrowserProxySetting(deployedProfile.getProfile(),
                deployedProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);

            AnyConnectGroupPolicyCliGen.generateFullCliBrowserProxy(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
        }
    }

    /**
     * Branches on the pair of split-tunnel flags, deploying first and deployed second. (true,
     * false) enables split tunnelling. (false, true) switches to tunnel-all and removes the inline
     * ACL. (true, true) always removes and rebuilds the ACL without comparing its content. (false,
     * false) emits nothing.
     */
    private void diffSplitTunnel(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        if (deployingProfile.getProfile().getSplitTunnel() &&
            !deployedProfile.getProfile().getSplitTunnel()) {
            logger.info("AnyConnectProfile({}) - split-tunnel disabled on deployed, but enabled on deploying",
                deployingProfile.getProfile().getName());
            AnyConnectGroupPolicyCliGen.generateSplitTunnelCommands(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
        } else if (!deployingProfile.getProfile().getSplitTunnel() &&
                   deployedProfile.getProfile().getSplitTunnel()) {
            logger.info("AnyConnectProfile({}) - split-tunnel enabled on deployed, but disabled on deploying",
                deployingProfile.getProfile().getName());
            // The tunnel-all commands come before the inline ACL negation. Both are generated from
            // the deploying objects.
            AnyConnectGroupPolicyCliGen.generateTunnelAllCommands(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
            AnyConnectGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
        } else if (deployingProfile.getProfile().getSplitTunnel() &&
                   deployedProfile.getProfile().getSplitTunnel()) {
            logger.info("AnyConnectProfile({}) - split-tunnel enabled on both deployed and deploying",
                deployingProfile.getProfile().getName());
            // The ACL lines are negated first and then regenerated, so the final ACL matches the
            // deploying profile whatever was configured before.
            AnyConnectGroupPolicyCliGen.negateSplitTunnelInlineAclCommands(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
            AnyConnectGroupPolicyCliGen.generateSplitTunnelCommands(deployingProfile.getProfile(),
                deployingProfile.getGroupPolicy(),
                policyName,
                deltaCliRuntime.getCliLines(),
                deltaCliRuntime);
        }
    }

    /**
     * Collects at most two sub-lines, one per timeout, and wraps them in a single attributes block
     * only if at least one timeout changed. For example, an equal idle timeout and a changed
     * max-connection timeout give a header, one timeout line and "exit", which is three lines.
     */
    private void diffTimeouts(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        List<CliLine> subLines = new ArrayList<>(2);
        // A null deploying timeout with a non-null deployed one still emits a line built from the
        // deploying policy. When both are null, nothing is emitted.
        if (deployingProfile.getGroupPolicy().getIdleTimeout() == null) {
            if (deployedProfile.getGroupPolicy().getIdleTimeout() != null) {
                subLines.add(AnyConnectGroupPolicyCliGen.getIdleTimeoutLine(deployingProfile.getGroupPolicy()));
            }
        } else if (!deployingProfile.getGroupPolicy().getIdleTimeout().equals(
            deployedProfile.getGroupPolicy().getIdleTimeout())) {
            subLines.add(AnyConnectGroupPolicyCliGen.getIdleTimeoutLine(deployingProfile.getGroupPolicy()));
        }

        if (deployingProfile.getGroupPolicy().getMaxConnectionTimeout() == null) {
            if (deployedProfile.getGroupPolicy().getMaxConnectionTimeout() != null) {
                subLines.add(AnyConnectGroupPolicyCliGen.getMaxConnectionTimeoutLine(deployingProfile.getGroupPolicy()));
            }
        } else if (!deployingProfile.getGroupPolicy().getMaxConnectionTimeout().equals(
            deployedProfile.getGroupPolicy().getMaxConnectionTimeout())) {
            subLines.add(AnyConnectGroupPolicyCliGen.getMaxConnectionTimeoutLine(deployingProfile.getGroupPolicy()));
        }
        // The header is added only after all sub-lines are known, so at most one attributes block
        // is emitted for the two timeouts.
        if (subLines.size() > 0) {
            // build the exec line
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                AnyConnectGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName),
                CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().addAll(subLines);
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    /**
     * A blank deploying banner with a non-blank deployed banner emits only "banner none". A
     * non-blank deploying banner that is not exactly equal to the deployed one emits "banner none"
     * followed by the new banner lines. If both are blank, nothing is emitted.
     */
    private void diffBanner(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        // null means no change. subLines is allocated only on the two branches that emit
        // something.
        List<CliLine> subLines = null;
        if (StringUtils.isBlank(deployingProfile.getGroupPolicy().getBanner())) {
            if (!StringUtils.isBlank(deployedProfile.getGroupPolicy().getBanner())) {
                // banner set in deployed, but not in deploying, add the "no banner"
                subLines = new ArrayList<>(1);
                subLines.add(new CliLine(1, "banner none"));
            }
        } else if (!deployingProfile.getGroupPolicy().getBanner().equals(
            deployedProfile.getGroupPolicy().getBanner())) {
            // banner string is different
            List<CliLine> bannerSubLines = AnyConnectGroupPolicyCliGen.getBannerSubLines(
                deployingProfile.getGroupPolicy().getBanner()) ;
            subLines = new ArrayList<>(bannerSubLines.size() + 1);
            // The deployed banner is cleared before the new lines are added, so the result does
            // not depend on the deployed text.
            subLines.add(new CliLine(1, "banner none")); // add "no banner"
            subLines.addAll(bannerSubLines); // add the new command
        }

        if (subLines != null && subLines.size() > 0) {
            // build the exec line
            deltaCliRuntime.getCliLines().add(new CliLine(0,
                AnyConnectGroupPolicyCliGen.getGroupPolicyAttributesLine(policyName),
                CliLine.CommandType.VPN_GROUP_POLICY));
            deltaCliRuntime.getCliLines().addAll(subLines);
            deltaCliRuntime.getCliLines().add(new CliLine(1, "exit"));
        }
    }

    /**
     * A side has "explicit" profiles when its list is non-null and non-empty. It has a "default"
     * profile when it has no explicit list and its outside FQDN is non-empty. Explicit lists are
     * never compared item by item, so any case that does not return early rewrites the
     * client-profile configuration.
     */
    private void diffClientProfiles(
            AnyConnectProfileEntities deployingProfile,
            AnyConnectProfileEntities deployedProfile,
            String policyName,
            DeltaCliRuntime deltaCliRuntime) {

        AnyConnectGroupPolicy deployingPolicy = deployingProfile.getGroupPolicy();
        boolean deployingHasProfiles = (deployingPolicy.getClientProfiles() != null &&
                                        deployingPolicy.getClientProfiles().size() > 0);
        // The default profile counts only when no explicit list exists. An explicit list therefore
        // overrides a configured FQDN.
        boolean deployingHasDefaultProf = (!deployingHasProfiles &&
                                           !StringUtils.isEmpty(deployingProfile.getProfile().getOutsideFqdn()));

        AnyConnectGroupPolicy deployedPolicy = deployedProfile.getGroupPolicy();
        boolean deployedHasProfiles = (deployedPolicy.getClientProfiles() != null &&
                                       deployedPolicy.getClientProfiles().size() > 0);
        boolean deployedHasDefaultProf = (!deployedHasProfiles &&
                                          !StringUtils.isEmpty(deployedProfile.getProfile().getOutsideFqdn()));

        // The only skip for configured profiles: both sides use the default with the same FQDN
        // string. A different FQDN falls through to negate and regenerate.
        if (deployingHasDefaultProf && deployedHasDefaultProf &&
            deployingProfile.getProfile().getOutsideFqdn().equals(
               deployedProfile.getProfile().getOutsideFqdn())) {
            logger.info("Deployed and deloying RA-VPN are both using same fqdn derived client-profiles: {}",
                deployingProfile.getProfile().getOutsideFqdn());
            // nothing to do
            return;
        }

        // Neither side has any client-profile setting, so there is nothing to negate or generate.
        if (!deployingHasProfiles && !deployingHasDefaultProf &&
            !deployedHasProfiles  && !deployedHasDefaultProf) {
            logger.info("Deployed and deloying RA-VPN are both do not have any client-profile setting");
            return;
        }

        // some difference, negate the deployed (if present) and then generate the deploying
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Deployed settings are negated first, using the NO_VPN_GROUP_POLICY type. A deployed
        // default profile also needs its inline FQDN-derived profile removed. The full deploying
        // client-profile CLI is generated afterwards, even when the deploying side has no profiles
        // of its own.
        if(deployedHasProfiles || deployedHasDefaultProf) {
            // we have some client-profile configs on deployed, negate those
            AnyConnectGroupPolicyCliGen.addNoClientProfileLines(policyName,
                cliLines,
                CliLine.CommandType.NO_VPN_GROUP_POLICY);
            if(deployedHasDefaultProf) {
                // need to negate the default fqdn derived client-profile
                AnyConnectGroupPolicyCliGen.negateInLineDefaultClientProfile(deployedProfile.getProfile(),
                    deployedProfile.getGroupPolicy(),
                    policyName,
                    cliLines,
                    deltaCliRuntime);
            }
        }
        // generate the deploying profiles
        AnyConnectGroupPolicyCliGen.generateFullCliClientProfiles(deployingProfile.getProfile(),
            deployingProfile.getGroupPolicy(),
            policyName,
            cliLines,
            deltaCliRuntime);
    }

}
