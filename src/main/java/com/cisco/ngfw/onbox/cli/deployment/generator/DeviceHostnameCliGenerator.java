/*
 * Emits a single "hostname <name>" command, keyed to the committed object's UUID, for a create and
 * for any update that changes the hostname; deletion always throws.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an implementation of ConfigEntityCliGenerator for processing DeviceHostname records. It generates the CLI
 * that updates the device hostname; removing the hostname is not supported.
 */
public class DeviceHostnameCliGenerator extends ConfigEntityCliGenerator<DeviceHostname> {
    private static Logger logger = LoggerFactory.getLogger(DeviceHostnameCliGenerator.class);
    private static final String COMMAND_TEMPLATE = "hostname %s";

    @Override
    public List<CliCommand> generateCreateCliCommands(DeviceHostname committedObject, DeltaGenContext context) {
        // Always one OTHER_COMMAND; the name is inserted as-is into COMMAND_TEMPLATE.
        CliCommand createCliCommand = CliCommand.newCommand(
                committedObject.getUuid(),
                CommandType.OTHER_COMMAND,
                String.format(COMMAND_TEMPLATE, committedObject.getHostname())
        );
        return Collections.singletonList(createCliCommand);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DeviceHostname committedObject,
                                                      DeviceHostname deployedObject,
                                                      DeltaGenContext context) {
        // A null deployed object falls through to create. The comparison uses String.equals and is
        // case-sensitive, so changing "fw1" to "FW1" still emits "hostname FW1".
        if (null != deployedObject &&
                deployedObject.getHostname().equals(committedObject.getHostname())) {
            return Collections.emptyList();
        }

        return generateCreateCliCommands(committedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DeviceHostname deployedObject, DeltaGenContext context) {
        // Logs before throwing, so a caller reaching delete gets an exception rather than an empty
        // list.
        logger.error("Removing the device hostname is not supported.");
        throw new UnsupportedOperationException();
    }
}
