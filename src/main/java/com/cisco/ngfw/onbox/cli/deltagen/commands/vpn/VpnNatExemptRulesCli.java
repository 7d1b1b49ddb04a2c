/*
 * Collects deploying/deployed pairs of S2S profiles, AnyConnect profiles and RaVpn configs into
 * lists cached in `DeltaCliRuntime` while entities are visited; it also records the uuids of
 * deleted RaVpn configs. After generation, `postCliGenAction` acts only on delta-CLI deployments
 * whose cached `beforeAutoNatDeltaLinesCount` is positive. It walks S2S pairs, then AnyConnect
 * pairs, then RaVpn pairs, and regenerates NAT-exempt rules for every pair whose uuid is not under
 * the matching "done" key. For RaVpn it negates the deployed rules and re-creates the deploying
 * ones, and re-creation is skipped for deleted configs.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.ConfigEntityCliVisitor;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra.RaVpnCli;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectProfile;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.VpnGatewaySettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Regenerates the NAT exempt rules on S2S and Anyconnect IPSec profiles and RaVpn configs,
 * if any change on auto-NAT rules is detected.
 *
 * <p>This class acts as a voter to collect all the deployed and deploying VPN profiles.
 * At the end of the deployment it reads the amount of delta-CLI lines generated on
 * before-auto manual-NAT rules. If the value is greater than 0, the NAT-exempt rules
 * of the collected VPN profiles whose delta-CLI has not been generated yet are regenerated.</p>
 *
 */
@Component
public class VpnNatExemptRulesCli implements ConfigEntityCliVisitor
{
    private static Logger logger = LoggerFactory.getLogger(VpnNatExemptRulesCli.class);

    /**
     * Within this class, the two done keys and the RaVpn done-uuid set are only read, never
     * written.
     */
    public static final String S2S_PROFILE_DEPLOYING_DEPLOYED_PAIRS =
            "s2sProfileDeployingDeployedPairs";
    public static final String S2S_PROFILE_CLI_DONE_UUID_TO_ACTION_MAP =
            "s2sProfileCliDoneUuidToActionMap";

    public static final String ANYCONNECT_PROFILE_DEPLOYING_DEPLOYED_PAIRS =
            "anyconnectProfileDeployingDeployedPairs";
    public static final String ANYCONNECT_PROFILE_CLI_DONE_UUID_TO_ACTION_MAP =
            "anyconnectProfileCliDoneUuidToActionMap";

    public static final String RAVPN_DEPLOYING_DEPLOYED_PAIRS = "raVpnDeployingDeployedPairs";
    public static final String RAVPN_NAT_EXEMPT_DONE_UUIDS = "raVpnNatExemptDoneUuids";
    /**
     * This key is written during inspection on a DEL action and read only in `postCliGenAction`.
     */
    private static final String RAVPN_DELETED_UUIDS = "raVpnDeletedUuids";

    @Override
    public List<Class<? extends ConfigEntity>> acceptsEntityTypes()
    {
        // Returns a new mutable list on each call.
        return new ArrayList<>(Arrays.asList(
                SToSConnectionProfile.class, AnyConnectProfile.class, RaVpn.class));
    }

    @Override
    public void inspectDeployingAndDeployedEntityPair(ConfigEntity deployingEntity,
                                                      ConfigEntity deployedEntity,
                                                      ActionType deployingAction,
                                                      DeltaCliRuntime deltaCliRuntime)
    {
        // On a delete the deploying entity can be null, so slot 0 falls back to the deployed
        // object, and both slots then hold the same deployed entity. On a create, slot 1 is null.
        ConfigEntity deployingOrDeployed =
                (deployingEntity != null) ? deployingEntity : deployedEntity;
        if (deployingOrDeployed instanceof SToSConnectionProfile)
        {
            List<SToSConnectionProfile[]> profilePairs = deltaCliRuntime
                    .getOrPutCachedData(S2S_PROFILE_DEPLOYING_DEPLOYED_PAIRS,
                    new ArrayList<>());
            // Each pair is stored as {deploying-or-deployed, deployed} in visit order; the list is
            // created on first use.
            profilePairs.add(new SToSConnectionProfile[] {
                    (SToSConnectionProfile) deployingOrDeployed,
                    (SToSConnectionProfile) deployedEntity, });
        }
        else if (deployingOrDeployed instanceof AnyConnectProfile)
        {
            List<AnyConnectProfile[]> vpnProfilePairs = deltaCliRuntime
                    .getOrPutCachedData(ANYCONNECT_PROFILE_DEPLOYING_DEPLOYED_PAIRS,
                    new ArrayList<>());
            vpnProfilePairs.add(new AnyConnectProfile[] {
                    (AnyConnectProfile) deployingOrDeployed,
                    (AnyConnectProfile) deployedEntity });
        }
        else if (deployingOrDeployed instanceof RaVpn)
        {
            List<RaVpn[]> ravpnPairs = deltaCliRuntime.getOrPutCachedData(
                    RAVPN_DEPLOYING_DEPLOYED_PAIRS, new ArrayList<>());
            ravpnPairs.add(new RaVpn[] {
                    (RaVpn) deployingOrDeployed, (RaVpn) deployedEntity });
            // Marking deleted uuids lets the post step negate the old rules without re-creating
            // them from slot 0, which holds the deployed object.
            if (deployingAction == ActionType.DEL)
            {
                Set<String> ravpnDeletedUuids = deltaCliRuntime.getOrPutCachedData(
                        RAVPN_DELETED_UUIDS, new HashSet<>());
                ravpnDeletedUuids.add(((RaVpn) deployingOrDeployed).getUuid());
            }
        }
    }

    @Override
    public void postCliGenAction(DeltaCliRuntime deltaCliRuntime)
    {
        // A full-CLI deployment writes the whole configuration anyway, so no regeneration is
        // needed.
        if (!deltaCliRuntime.isDeltaCli())
        {
            logger.info("postCliGenAction() - skipped because this is a full-CLI deployment on Lina");
            return;
        }

        // check if auto-NAT is deployed
        Integer beforeAutoNatDeltaLinesCount = (Integer) deltaCliRuntime.getCachedData(
                "beforeAutoNatDeltaLinesCount");
        // A missing or non-positive count means no before-auto manual-NAT line changed, so the
        // existing NAT-exempt rules are left alone.
        if (beforeAutoNatDeltaLinesCount == null || beforeAutoNatDeltaLinesCount <= 0)
        {
            logger.info("postCliGenAction() - skipped because no delta-CLI line was generated on before-auto manual-nat rules");
            return;
        }

        // process S2S profiles
        List<SToSConnectionProfile[]> profilePairs = deltaCliRuntime.getOrPutCachedData(
                S2S_PROFILE_DEPLOYING_DEPLOYED_PAIRS, new ArrayList<>(0));
        // A profile counts as done when any non-null action is mapped to its uuid, whatever that
        // action is.
        Map<String, ActionType> cliDoneUuidMap = deltaCliRuntime.getOrPutCachedData(
                S2S_PROFILE_CLI_DONE_UUID_TO_ACTION_MAP, new HashMap<>(0));
        for (SToSConnectionProfile[] pair : profilePairs)
        {
            // The lookup uses slot 0, which for a deleted profile is the deployed object's uuid.
            if (cliDoneUuidMap.get(pair[0].getUuid()) != null)
            {
                logger.debug("postCliGenAction() - Skipping profile {}"
                        + " because delta-CLI on the profile has been generated",
                        pair[0].getName());
                continue;
            }
            logger.info("postCliGenAction() - re-generating NAT-exempt rules on profile {}",
                    pair[0].getName());
            // Regeneration is driven from slot 0 only; the deployed copy in slot 1 is not passed.
            SToSConnectionProfileCli.reGenerateNatExemptRules(pair[0], deltaCliRuntime);
            logger.info("postCliGenAction() - Done re-generating NAT-exempt rules on profile {}",
                    pair[0].getName());
        }

        // process AnyConnect profiles
        List<AnyConnectProfile[]> anyConnectProfilePairs = deltaCliRuntime.getOrPutCachedData(
                ANYCONNECT_PROFILE_DEPLOYING_DEPLOYED_PAIRS, new ArrayList<>(0));
        cliDoneUuidMap = deltaCliRuntime.getOrPutCachedData(
                ANYCONNECT_PROFILE_CLI_DONE_UUID_TO_ACTION_MAP, new HashMap<>(0));
        for (AnyConnectProfile[] pair : anyConnectProfilePairs)
        {
            if (cliDoneUuidMap.get(pair[0].getUuid()) != null)
            {
                logger.debug("postCliGenAction() - Skipping profile {}"
                        + " because delta-CLI on the profile has been generated",
                        pair[0].getName());
                continue;
            }
            logger.info("postCliGenAction() - re-generating NAT-exempt rules on profile {}",
                    pair[0].getName());
            // The AnyConnect loop mirrors the S2S loop but delegates to the AnyConnect generator.
            AnyConnectNatExemptGen.regenerateNatExemptRules(deltaCliRuntime, pair[0]);
            logger.info("postCliGenAction() - Done re-generating NAT-exempt rules on profile {}",
                    pair[0].getName());
        }

        // process RaVpn configs
        List<RaVpn[]> ravpnPairs = deltaCliRuntime.getOrPutCachedData(
                RAVPN_DEPLOYING_DEPLOYED_PAIRS, new ArrayList<>(0));
        // RaVpn completion is a uuid set rather than an action map; only membership matters.
        Set<String> ravpnNatExemptDoneUuids = deltaCliRuntime.getOrPutCachedData(
                RAVPN_NAT_EXEMPT_DONE_UUIDS, new HashSet<>(0));
        Set<String> ravpnDeletedUuids = deltaCliRuntime.getOrPutCachedData(
                RAVPN_DELETED_UUIDS, new HashSet<>(0));
        for (RaVpn[] pair : ravpnPairs)
        {
            if (ravpnNatExemptDoneUuids.contains(pair[0].getUuid()))
            {
                logger.debug("postCliGenAction() - Skipping RaVpn {}"
                        + " because its Nat-Exempt rules have been generated",
                        pair[0].getName());
                continue;
            }
            logger.info("postCliGenAction() - re-generating NAT-exempt rules on RaVpn {}",
                    pair[0].getName());
            // Negate and re-create NAT exempt rules here, so they are treated as new manual NAT exempt rules.
            // pair[1] represent deployed object
            RaVpn deployedRaVpn = pair[1];
            // For a deleted RaVpn, slot 0 holds the deployed object as well. Its exempt rules are
            // then only negated.
            VpnGatewaySettings deployedGatewaySettings = (deployedRaVpn == null) ? null : deployedRaVpn.getVpnGatewaySettings();
            // The three-part test avoids unboxing a null Boolean; negation runs only when the
            // deployed config had exempt NAT enabled.
            if (deployedGatewaySettings != null && deployedGatewaySettings.getExemptNatRule() != null && deployedGatewaySettings.getExemptNatRule()) {
                logger.info("Negating deployed NAT exempt rules for RaVpn - {}", deployedRaVpn.getName());
                // Negation comes before creation, so the old rules are removed before the new ones
                // are added.
                RaVpnCli.generateNegateNatExemptCli(deployedRaVpn, deltaCliRuntime);
            }
            // pair[0] represents deploying object
            RaVpn deployingRaVpn = ravpnDeletedUuids.contains(pair[0].getUuid()) ? null : pair[0];
            // Example: a deleted RaVpn with exempt NAT enabled is stored as [deployed, deployed].
            // The negation branch runs, the deploying side becomes null here, and the create
            // branch is skipped.
            VpnGatewaySettings deployingGatewaySettings = (deployingRaVpn == null) ? null : deployingRaVpn.getVpnGatewaySettings();
            // A created config has a null slot 1, so for it only this branch can fire.
            if (deployingGatewaySettings != null && deployingGatewaySettings.getExemptNatRule() != null && deployingGatewaySettings.getExemptNatRule()) {
                logger.info("Re-creating NAT exempt rules for RaVpn - {}", deployingRaVpn.getName());
                RaVpnCli.generateCreateNatExemptCli(deployingRaVpn, deltaCliRuntime);
            }
            // This is logged for each processed pair, including pairs where neither branch emitted
            // anything.
            logger.info("postCliGenAction() - Done re-generating NAT-exempt rules on RaVpn {}", pair[0].getName());
        }
    }
}
