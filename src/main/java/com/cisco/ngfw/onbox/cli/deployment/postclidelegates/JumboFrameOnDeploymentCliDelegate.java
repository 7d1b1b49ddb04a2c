package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SubInterface;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calculation of Jumbo Frame CLI Commands for incrementally Enabling Jumbo Frame Reservation
 */
@Component
public class JumboFrameOnDeploymentCliDelegate extends OnDeploymentCliDelegate
{
    private static final Logger logger =
        LoggerFactory.getLogger(JumboFrameOnDeploymentCliDelegate.class);

    private static final String OWNER_UUID = JumboFrameOnDeploymentCliDelegate.class.getSimpleName();
    private static final String JUMBO_FRAME_COMMAND = "jumbo-frame reservation";
    private static final String NO_JUMBO_FRAME_COMMAND = "no jumbo-frame reservation";

    /**
     * Only an MTU strictly greater than 1500 needs jumbo-frame reservation; exactly 1500 does not.
     */
    private static final int MTU_LIMIT = 1500;
    /**
     * These flags are read once, when the class loads; changing the system property later has no
     * effect.
     */
    private static final boolean IS_SSP =
        ((String)System.getProperties().getOrDefault
            ("application.hwprofile", "default-platform")).contains("ssp-platform");
    private static final boolean IS_MIO =
        ((String)System.getProperties().getOrDefault
            ("application.hwprofile", "default-platform")).contains("mio-platform");

    @Autowired
    public JumboFrameOnDeploymentCliDelegate
        (ConfigurationEntityRepository configurationEntityRepository)
    {
        super(configurationEntityRepository);
    }

    // Check all interfaces and find out if any are going to be over MTU limit
    @Override
    public List<CliCommandContainer> generateCliCommands()
    {
        // Gather up all physical and subinterfaces in one list for later processing.
        List<InterfaceBase> entities = new ArrayList<>();
        entities.addAll(getAllEntitiesOfType(PhysicalInterface.class, REPOSITORY_PARAM));
        entities.addAll(getAllEntitiesOfType(SubInterface.class, REPOSITORY_PARAM));

        // Collect entities that are being deployed and deployed, by their uuid.
        Map<String, InterfaceBase> deployingEntities =
            getEntitiesWithState(entities, ObjectState.DEPLOYING).stream().collect
                (Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // Physical and sub-interfaces share one map, so a uuid repeated between them in the same
        // state makes toMap throw.
        Map<String, InterfaceBase> deployedEntities =
            getEntitiesWithState(entities, ObjectState.DEPLOYED).stream().collect
                (Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // Gather up the list of deployed or deploying entities
        Set<String> allDeployingOrDeployedEntities =
            Sets.union(deployedEntities.keySet(), deployingEntities.keySet());

        //ok look for interfaces over 1500 for deploying and deployed
        boolean hasHigh = false;
        boolean hadHigh = false;
        // Loop over all deployed and deploying entities and determine if any have a MTU > 1500
        for (String uuid : allDeployingOrDeployedEntities)
        {
            InterfaceBase deployedInterface = deployedEntities.get(uuid);
            InterfaceBase deployingOrDeployedInterface =
                (deployingEntities.getOrDefault(uuid, deployedInterface));

            // The deployed copy is checked even for interfaces now being deleted, so removing the
            // last high-MTU interface still sets hadHigh and produces a disable.
            if(deployedInterface != null && deployedInterface.getMtu() > MTU_LIMIT)
            {
                logger.debug("DELETE: HAD_HIGH set to true");
                hadHigh = true;
            }

            // Don't count if this is a deleted interface
            if((deployingOrDeployedInterface.getPredecessor() != null &&
                isEntityRemoved(deployingOrDeployedInterface)) ||
               deployingOrDeployedInterface.getMtu() <= MTU_LIMIT)
            {
                continue;
            }

            logger.debug("CREATE: HAS_HIGH set to true");
            hasHigh = true;
        }

        // If running on SSP/MIO, push no commands
        if(IS_SSP || IS_MIO)
        {
            return Collections.emptyList();
        }

        // Create Jumbo frame command containers
        List<CliCommand> fullCliCommands  = getJumboFrameCliCommand(hasHigh, false);
        List<CliCommand> deltaCliCommands = getJumboFrameCliCommand(hasHigh, hadHigh);
        return Collections.singletonList
            (CliCommandContainer.newUpdateCliCommandContainer(
                OWNER_UUID, fullCliCommands, deltaCliCommands));
    }

    /**
     * Helper method to generate enable/disable of jumbo frame command (based on deployed state)
     * @param hasHigh whether there is an entity with MTU > 1500 being deployed
     * @param hadHigh whether there is an entity with MTU > 1500 already deployed
     * @return list of jumbo frame CLI commands to deploy
     */
    private List<CliCommand> getJumboFrameCliCommand(boolean hasHigh, boolean hadHigh)
    {
        //if has high and had not had a high we need to enable
        if(hasHigh && !hadHigh)
        {
            return Collections.singletonList(
                CliCommand.newCommand(OWNER_UUID, CommandType.OTHER_COMMAND, JUMBO_FRAME_COMMAND));
        }

        // if had high but no longer has high then disable
        if(!hasHigh && hadHigh)
        {
            return Collections.singletonList(CliCommand.newCommand
                (OWNER_UUID, CommandType.OTHER_COMMAND, NO_JUMBO_FRAME_COMMAND));
        }

        // else just do nothing (already in state we want to be in)
        return Collections.emptyList();
    }
}
