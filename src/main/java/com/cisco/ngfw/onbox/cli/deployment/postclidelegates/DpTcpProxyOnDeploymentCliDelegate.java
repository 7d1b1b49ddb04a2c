/*
 * Decides whether dp-tcp-proxy is turned on or off and wraps that single command in one update
 * container. It reads the current Snort version and the deploying or deployed access policy, and
 * returns null when either is missing. A version beginning with "2." always enables the proxy.
 * Otherwise the proxy is enabled only when the access policy has an SSL policy or has certificate
 * visibility turned on. The same command goes into both the full and delta lists, so it is pushed
 * whatever state is already deployed.
 */
package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DpTcpProxyOnDeploymentCliDelegate extends OnDeploymentCliDelegate
{
    private static final Logger LOGGER =
        LoggerFactory.getLogger(DpTcpProxyOnDeploymentCliDelegate.class);

    public static final String CMD_DP_TCP_PROXY = "dp-tcp-proxy";
    public static final String CMD_NO_DP_TCP_PROXY = "no dp-tcp-proxy";
    public static final String DP_TCP_PROXY_OWNER_UUID = "DP_TCP_PROXY_OWNER_UUID";
    
    private final DeploymentRepository deploymentRepository;
    private final SnortRepository snortRepository;
    
    @Autowired
    public DpTcpProxyOnDeploymentCliDelegate
        (DeploymentRepository deploymentRepository,
         ConfigurationEntityRepository configurationEntityRepository,
         SnortRepository snortRepository)
    {
        super(configurationEntityRepository);
        this.deploymentRepository = deploymentRepository;
        this.snortRepository = snortRepository;
    }
    
    @Override
    public List<CliCommandContainer> generateCliCommands()
    {
        String currentSnortVersion = snortRepository.getCurrentSnortVersion(REPOSITORY_PARAM);
        LOGGER.info("generateCliCommands - current snort-version is {}", currentSnortVersion);
        if (currentSnortVersion == null)
            return null;
        
        // Guava's getOnlyElement returns the null default when no access policy is found, but
        // throws if more than one is found.
        AccessPolicy accessPolicy =
            Iterables.getOnlyElement(deploymentRepository.getAllDeployingOrDeployedContainerObjects
                                                     (AccessPolicy.class, REPOSITORY_PARAM), null);
        if (accessPolicy == null)
        {
            LOGGER.warn("generateCliCommands - AccessPolicy is not found in database!");
            return null;
        }
        String cli = null;
        // Trimming first lets a version with leading spaces, such as " 2.9", still match the 2.x
        // branch.
        if (currentSnortVersion.trim().startsWith("2."))
        {
            cli = CMD_DP_TCP_PROXY;
        }
        else if (accessPolicy.getSslPolicy() != null
            || (accessPolicy.getCertVisibilityEnabled() != null && accessPolicy.getCertVisibilityEnabled()))
        {
            cli = CMD_DP_TCP_PROXY;
        }
        else
        {
            cli = CMD_NO_DP_TCP_PROXY;
        }
        
        LOGGER.info("generateCliCommands - command to push: {}", cli);
        // No deployed state is compared, so the delta list repeats the full one. For example, an
        // unchanged 3.x policy without SSL still pushes "no dp-tcp-proxy" on every deployment.
        List<CliCommand> fullCliCommands =
            Collections.singletonList(CliCommand.newCommand(DP_TCP_PROXY_OWNER_UUID,
                                                            CommandType.OTHER_COMMAND, cli));
        List<CliCommand> deltaCliCommands =
            Collections.singletonList(CliCommand.newCommand(DP_TCP_PROXY_OWNER_UUID,
                                                            CommandType.OTHER_COMMAND, cli));
        
        return Collections.singletonList
            (CliCommandContainer.newUpdateCliCommandContainer(DP_TCP_PROXY_OWNER_UUID,
                                                              fullCliCommands, deltaCliCommands));
    }
    
}
