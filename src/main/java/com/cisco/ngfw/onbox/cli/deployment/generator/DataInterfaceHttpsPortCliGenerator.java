/*
 * Turns a committed data-interface HTTPS port setting into one CLI line that enables the HTTP
 * server, appending the port only when it is not 443. Create and update both build the command
 * from the committed object alone, ignoring the deployed object and the context, while delete
 * returns null. The shared private helper holds all the command logic.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DataInterfaceHttpsPort;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DataInterfaceHttpsPortCliGenerator extends ConfigEntityCliGenerator<DataInterfaceHttpsPort> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataInterfaceHttpsPortCliGenerator.class);
    /**
     * Base command, sent with no port argument when the port is the default.
     */
    private static final String HTTP_SERVER_ENABLE_COMMAND = "http server enable";

    @Override
    public List<CliCommand> generateCreateCliCommands(DataInterfaceHttpsPort committedObject, DeltaGenContext context) {
        return generateCommandForCustomDataInterfaceHttpsPort(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DataInterfaceHttpsPort committedObject, DataInterfaceHttpsPort deployedObject, DeltaGenContext context) {
        // The deployed value is not compared, so the full command is issued again on any update,
        // for example a change from 443 to 8443 yields "http server enable 8443".
        return generateCommandForCustomDataInterfaceHttpsPort(committedObject);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DataInterfaceHttpsPort deployedObject, DeltaGenContext context) {
        return null;
    }

    /**
     * Returns a new list holding exactly one command on every call.
     */
    private List<CliCommand> generateCommandForCustomDataInterfaceHttpsPort(DataInterfaceHttpsPort committedObject) {
            List<CliCommand> cliCommands = new ArrayList<>();
            // Starting from the bare command means a port of 443 leaves "http server enable"
            // unchanged.
            String finalCmd = HTTP_SERVER_ENABLE_COMMAND;
            int customDataIntfHttpsPort = committedObject.getHttpsPort();
            // When http server enable command is run without port options from the CLI prompt, internally
            // it will take default 443 as the https port
            if (customDataIntfHttpsPort != 443) {
                // append https port
                finalCmd = String.format("%s %s", HTTP_SERVER_ENABLE_COMMAND, customDataIntfHttpsPort);

            }

            LOGGER.debug("Command generated for Lina: {}", finalCmd);
            // The command is keyed by the committed object's UUID.
            CliCommand cliCommand = CliCommand.newCommand(committedObject.getUuid(), CommandType.OTHER_COMMAND_TOP, finalCmd);
            cliCommands.add(cliCommand);

        return cliCommands;
    }
}
