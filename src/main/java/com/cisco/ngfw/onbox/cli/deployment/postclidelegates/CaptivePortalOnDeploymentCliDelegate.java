package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 CliDelegate to generate the CLI command to enable/disable the captive portal.

 There is a choice of four main cases which determine the commands to create:

 AUTH-POLICY      AUTH-RULE       CAPTIVE-PORTAL
 CASE 1:   NO                       DISABLED
 CASE 2:   YES            ACTIVE    ENABLED (default port or port XXXX)
 CASE 3:   YES            OTHER     DISABLED
 CASE 4:   CHANGE PORT              ENABLED (port XXXX)

 Depending on the current deployed state of the system, the delta commands are:

 CASE2.1: deployed none active, deploying some active
 captive-portal global [port xxx]
 CASE3.1: deployed some active, deploying none active
 no captive-portal global [port xxx]
 CASE3.2: deployed none active, deploying none active
 no command pushed
 CASE4.1: deployed some active, deploying some active, port changed
 no captive-portal global [port xxx]
 captive-portal global [port yyy]
 CASE4.2: deployed some active, deploying some active, same port
 no command pushed

 Following these rules an update CliCommandContainer is produced.

 NOTE:
 - Cli command identifiers are not needed, because the command granularity is on level
 of a policy (exactly one,one) 1:1
  */
@Component
public class CaptivePortalOnDeploymentCliDelegate extends OnDeploymentCliDelegate
{
    /**
     * The bare form is used only when the policy's port equals
     * IdentityPolicy.DEFAULT_ACTIVE_AUTH_PORT; any other port takes the formatted form below.
     */
    private static final String CMD_CAPTIVE_PORTAL_DEFAULT_PORT = "captive-portal global";
    private static final String CMD_CAPTIVE_PORTAL = "captive-portal global port %s" ;
    /**
     * One owner id for every command of this delegate: there is at most one captive portal command
     * set per deployment, so no per-object identifiers are needed.
     */
    private static final String CAPTIVE_PORTAL_OWNER_UUID    = "CAPTIVE_PORTAL_OWNER_UUID";

    private final DeploymentRepository deploymentRepository;
    private final ContainerEntityRepository containerEntityRepository;

    @Autowired
    public CaptivePortalOnDeploymentCliDelegate(DeploymentRepository deploymentRepository,
                                                ConfigurationEntityRepository configurationEntityRepository,
                                                ContainerEntityRepository containerEntityRepository) {
        super(configurationEntityRepository);
        this.deploymentRepository = deploymentRepository;
        this.containerEntityRepository = containerEntityRepository;
    }

    @Override
    public List<CliCommandContainer> generateCliCommands()
    {
        // 1. get deploying or deployed access policy. Without one there is no command
        // to push, so we return when accessPolicy is null.
        AccessPolicy accessPolicy =
                Iterables.getOnlyElement(deploymentRepository.getAllDeployingOrDeployedContainerObjects
                                (AccessPolicy.class, REPOSITORY_PARAM), null);
        // Iterables.getOnlyElement throws IllegalArgumentException if more than one access policy
        // is returned; only an empty result yields null here.
        if(accessPolicy == null)
            return Collections.emptyList();

        // 2. get deploying identity policy or null if not deploying
        IdentityPolicy deployingPolicy =
                Iterables.getOnlyElement(deploymentRepository.getAllDeployingOrDeployedContainerObjects
                        (IdentityPolicy.class, REPOSITORY_PARAM), null);
                // get deployed identity policy or null if none is deployed
        IdentityPolicy deployedPolicy =
                Iterables.getOnlyElement(configurationEntityRepository.getAllDeployedObjectsOfType(
                                                                                         IdentityPolicy.class,
                        REPOSITORY_PARAM), null);

        /* 3. Basic Cases:
            Case 2: Identity policy exists: captive portal is enabled only when at least
                                            one active rule exists
            All other: captive portal is disabled
         */
        boolean deployingActivePortalEnabled = accessPolicy.getIdentityPolicy() != null &&
                isCaptivePortalEnabled(deployingPolicy, false);
        // The deployed state reads rules through the deployed views only, so an unfinished
        // deployment does not count as already enabled.
        boolean deployedActivePortalEnabled = isCaptivePortalEnabled(deployedPolicy, true);

        // 4. Generate the configuration data apropriate for the (four) cases:
        List<CliCommand> fullCliCommands = new ArrayList<>();
        // Full commands describe the target state from scratch; delta commands describe only the
        // change from what is deployed.
        List<CliCommand> deltaCliCommands = new ArrayList<>();

        // When this is true, deployingPolicy is non-null, because isCaptivePortalEnabled returns
        // false for null.
        if (deployingActivePortalEnabled)
        {
            fullCliCommands.add(getCaptivePortalCliCommand(deployingPolicy, false));
            if (!deployedActivePortalEnabled) { // case 2.1 deploy new
                deltaCliCommands.add(getCaptivePortalCliCommand(deployingPolicy, false));
            } else {                                    // case 4..4.1: drop deployed, set new port
                // Ports are compared as primitives with !=; deployedPolicy is non-null here
                // because deployedActivePortalEnabled is true.
                boolean portChanged = deployingPolicy.getActiveAuthPort() !=
                                        deployedPolicy.getActiveAuthPort();
                if(portChanged) {
                    // The old port must be removed before the new one is set, e.g. port 885 to 886
                    // gives "no captive-portal global port 885" then "captive-portal global port
                    // 886".
                    deltaCliCommands.add(getCaptivePortalCliCommand(deployedPolicy, true));
                    deltaCliCommands.add(getCaptivePortalCliCommand(deployingPolicy, false));
                } // else case 4.2
            }
        }
        // Disabled while deploying: cases 1 and 3
        // We do not push disable commands for fullCliCommands, thus minimizing overhead.
        // The list is empty always for full commands when disabled.
        else if (deployedActivePortalEnabled)    // case 3.1
            deltaCliCommands.add(getCaptivePortalCliCommand(deployedPolicy, true));

        // 5. create the update container unless there is nothing to push
        return fullCliCommands.isEmpty() && deltaCliCommands.isEmpty() ? Collections.emptyList() :
                Collections.singletonList(CliCommandContainer.newUpdateCliCommandContainer(
                CAPTIVE_PORTAL_OWNER_UUID,
                fullCliCommands, deltaCliCommands));
    }


    /* Determine whether the captive portal is enabled for the IdentityPolicy:
    it is enabled when any IdentityRule of the policy, in the requested state,
    has action ACTIVE.
     */
    private boolean isCaptivePortalEnabled (IdentityPolicy identityPolicy, boolean isDeployed)
    {
        // A missing policy means no rules, so the portal counts as disabled.
        if (identityPolicy == null)
            return false;

        // 1. get the deployed or deploying uuids of rules (to find the state!)
        List<String> ruleUuids;
        // The deployed flag must match the lookup in isCaptivePortalActiveForIdentityRule, so that
        // rule ids and rule objects come from the same state.
        if (isDeployed)
            ruleUuids = containerEntityRepository.getDeployedUuidsOfContainedObjects
                    (identityPolicy.getUuid(), REPOSITORY_PARAM);
        else
            ruleUuids = containerEntityRepository.getDeployingOrDeployedUuidsOfContainedObjects
                    (identityPolicy.getUuid(), REPOSITORY_PARAM);

        // 2. Determine if any of the rules has action ACTIVE, which means that the
        // captive portal is enabled.
        return ruleUuids.stream().anyMatch(uuid -> isCaptivePortalActiveForIdentityRule(uuid,
                isDeployed));
    }

    private boolean isCaptivePortalActiveForIdentityRule(String ruleUuid, boolean isDeployed)
    {
        IdentityRule rule = isDeployed ?
                configurationEntityRepository.getDeployedObjectByUuid(IdentityRule.class, ruleUuid,
                REPOSITORY_PARAM) :
                configurationEntityRepository.getObjectByUuid(IdentityRule.class, ruleUuid,
                REPOSITORY_PARAM);

        // A rule that cannot be found in the requested state counts as not active rather than
        // failing.
        return (rule != null && AuthAction.ACTIVE == rule.getAction());
    }

    private CliCommand getCaptivePortalCliCommand(IdentityPolicy policy, boolean disable)
    {
        String cli = getCaptivePortalCli(policy, disable);
        return CliCommand.newCommand(CAPTIVE_PORTAL_OWNER_UUID, CommandType.OTHER_COMMAND, cli);
    }

    private String getCaptivePortalCli(IdentityPolicy policy, boolean disable) {
        int authPort = policy.getActiveAuthPort();
        String cli = (authPort == IdentityPolicy.DEFAULT_ACTIVE_AUTH_PORT) ?
                CMD_CAPTIVE_PORTAL_DEFAULT_PORT :
                String.format(CMD_CAPTIVE_PORTAL, authPort);

        // A disable command repeats the exact enable text with a "no " prefix, so removal must use
        // the port that was deployed, not the deploying one.
        return disable ? "no " + cli : cli;
    }


}
