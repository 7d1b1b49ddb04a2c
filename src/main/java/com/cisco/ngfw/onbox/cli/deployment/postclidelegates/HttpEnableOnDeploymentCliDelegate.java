package com.cisco.ngfw.onbox.cli.deployment.postclidelegates;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliCommandContainer;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DataInterfaceManagementAccess;
import com.cisco.ngfw.onbox.models.devicesettings.enums.DataInterfaceAccessProtocol;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;

import java.util.Collection;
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
 * Calculation of CLI commands for incrementally Enabling HTTP Server
 */
@Component
public class HttpEnableOnDeploymentCliDelegate extends OnDeploymentCliDelegate
{
    
    /**
     * The simple class name doubles as the owner id, so renaming the class changes which commands
     * this delegate owns.
     */
    private static final String OWNER_UUID = HttpEnableOnDeploymentCliDelegate.class.getSimpleName();
    private static final String HTTP_SERVER_ENABLE_COMMAND   = "http server enable";
    private static final String NO_HTTP_SERVER_ENABLE_COMMAND = "no " + HTTP_SERVER_ENABLE_COMMAND;
    private static final Logger logger =
        LoggerFactory.getLogger(HttpEnableOnDeploymentCliDelegate.class);
    
    @Autowired
    public HttpEnableOnDeploymentCliDelegate(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }
    
    @Override
    public List<CliCommandContainer> generateCliCommands() {
        // Get data interface management access objects
        List<DataInterfaceManagementAccess> entities =
            getAllEntitiesOfType(DataInterfaceManagementAccess.class, REPOSITORY_PARAM);
        
        // Collect entities that are being deployed and deployed, by their uuid.
        Map<String, DataInterfaceManagementAccess> deployingEntities =
            getEntitiesWithState(entities, ObjectState.DEPLOYING).stream().collect(Collectors
															  .toMap(IdEntity::getUuid, Function.identity
																	 ()));
        // Collectors.toMap throws IllegalStateException if two entities in the same state share a
        // uuid.
        Map<String, DataInterfaceManagementAccess> deployedEntities =
            getEntitiesWithState(entities, ObjectState.DEPLOYED).stream().collect(Collectors
															  .toMap(IdEntity::getUuid, Function.identity
																	 ()));
        // Gather up the list of deployed or deploying entities
        Set<String> allDeployingOrDeployedEntities =
            Sets.union(deployedEntities.keySet(), deployingEntities.keySet());
        
        // Loop over all deployed and deploying entities and determine if HTTPS is enabled
        int deployingCount = 0;
        int deployedCount = 0;
        for (String uuid : allDeployingOrDeployedEntities) {
            // Helper variables for the deployed and deploying entities
            DataInterfaceManagementAccess deployedAccess = deployedEntities.get(uuid);
            // The deploying version wins when both exist; otherwise the deployed one is used, so
            // this value is never null for a uuid in the union.
            DataInterfaceManagementAccess deployingOrDeployedAccess =
                (deployingEntities.getOrDefault(uuid, deployedAccess));
            
            // Process the described entities
            int thisDeployingCount =
                ((deployingOrDeployedAccess.getPredecessor() != null) &&
                 (deployingOrDeployedAccess.getPredecessor().getAction() == ActionType.DEL))
                || !isHttpRequired(deployingOrDeployedAccess) ? 0 : 1;
            // An entity whose predecessor action is DEL contributes nothing to the deploying
            // count, even if its protocols include HTTPS.
            deployingCount += thisDeployingCount;
            
            int thisDeployedCount =
                deployedAccess != null && isHttpRequired(deployedAccess) ? 1 : 0;
            deployedCount += thisDeployedCount;
        }
        
        // Gather up list of commands corresponding to this delegate and populate the command container
        List<CliCommand> fullCliCommands = generateHttpCliCommand(deployingCount, 0);
        List<CliCommand> deltaCliCommands = generateHttpCliCommand(deployingCount, deployedCount);
        return Collections.singletonList
            (CliCommandContainer.newUpdateCliCommandContainer(OWNER_UUID,
                                                              fullCliCommands, deltaCliCommands));
    }
    
    /**
     * Helper method to generate HTTP CLI command
     * @param deployingCount number of entities being deploying that require HTTP
     * @param deployedCount number of entities that are already deployed that require HTTP
     * @return list containing HTTP CLI command that needs to be deployed
     */
    private List<CliCommand> generateHttpCliCommand(int deployingCount, int deployedCount) {
        // Only a change across zero produces a command: 0 to 2 enables, 3 to 0 disables, and 1 to
        // 2 or 2 to 1 produce nothing.
        if ((deployingCount > 0) && (deployedCount == 0)) {
            // If there is no data interface that already has HTTP required, we need to add HTTP CLI
            String enableHttpServerCmd = httpServerFinalCmd();
            logger.info("HTTP Server Command to run: {}", enableHttpServerCmd);
            // OTHER_COMMAND_TOP is used here, unlike the other delegates' OTHER_COMMAND.
            return Collections.singletonList(CliCommand.newCommand(OWNER_UUID,
                                                                   CommandType.OTHER_COMMAND_TOP, enableHttpServerCmd));
        } else if ((deployingCount == 0) && (deployedCount > 0)) {
            // If no interface requires HTTP anymore, remove the corresponding CLI
            return Collections.singletonList(CliCommand.newCommand(OWNER_UUID,
                                                                   CommandType.OTHER_COMMAND_TOP, NO_HTTP_SERVER_ENABLE_COMMAND));
        } else {
            // Else just do nothing.
            return Collections.emptyList();
        }
    }
    
    /**
     * Helper method to check if HTTP access is enabled
     * @param entity data interface management access to check for
     * @return true if HTTP access is enabled, false otherwise
     */
    private boolean isHttpRequired(DataInterfaceManagementAccess entity) {
        // Only HTTPS counts; other access protocols never require the HTTP server.
        return entity.getProtocols().stream().anyMatch(protocol -> protocol == DataInterfaceAccessProtocol.HTTPS);
    }
    
    
    /**
     * Disable uses the plain "no http server enable" text, so only enabling depends on the port
     * read here.
     */
    private String httpServerFinalCmd() {
        // Check the Data Interface HTTPS Port value and build the cli accordingly
        int DEFAULT_HTTPS_PORT = 443; // Default Port Number 443
        
        logger.info("Getting Data Interface HTTPS Port value");
        Collection<DataInterfaceHttpsPort> entities =
            configurationEntityRepository.getAll(DataInterfaceHttpsPort.class, REPOSITORY_PARAM).getEntities();
        // If the entity isn't found default to 443
        if(entities != null && entities.size() == 1) {
            // Retrieve value
            DataInterfaceHttpsPort dataHttpsPort = entities.iterator().next();
            int dataHttpsPortValue = dataHttpsPort.getHttpsPort();
            
            // If 443 use the plain http server command
            if(dataHttpsPortValue == DEFAULT_HTTPS_PORT) {
                return HTTP_SERVER_ENABLE_COMMAND;
            }
            // Else configure the http server command to be http [port_num]
            else {
                logger.info("Data Interface HTTPS Port is set to a custom value " + dataHttpsPortValue);
                // A custom port is appended, e.g. 8443 gives "http server enable 8443".
                return String.format("%s %s", HTTP_SERVER_ENABLE_COMMAND, dataHttpsPortValue);
            }
        } else {
            // Default to the default port
            logger.error("Unable to attain Data Interface HTTPS Port value: Access server on default port {}.", DEFAULT_HTTPS_PORT);
            return HTTP_SERVER_ENABLE_COMMAND;
        }
    } // httpServerFinalCmd
}
