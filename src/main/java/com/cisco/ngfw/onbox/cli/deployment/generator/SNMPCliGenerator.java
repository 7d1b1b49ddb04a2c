/*
 * Adapts the create, update and delete hooks of the generic config-entity generator to SNMP hosts.
 * Each public hook logs its own name at info level and passes its arguments unchanged to an
 * abstract method that a concrete generator implements. The wrappers add no filtering, ordering or
 * error handling, so the implementation's result is returned exactly as built.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SNMPCliGenerator<T extends ConfigEntity> extends ConfigEntityCliGenerator<SNMPHost> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SNMPCliGenerator.class);

    public SNMPCliGenerator() {
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(SNMPHost committedObject, DeltaGenContext context) {

        LOGGER.info("SNMPCliGenerator generateCreateCliCommands");
        return generateCreateCommands(committedObject, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SNMPHost committedObject, SNMPHost deployedObject, DeltaGenContext context) {
        LOGGER.info("SNMPCliGenerator generateUpdateCliCommands");
        return generateUpdateCommands(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SNMPHost deployedObject, DeltaGenContext context) {
        LOGGER.info("SNMPCliGenerator generateDeleteCliCommands");
        return generateDeleteCommands(deployedObject, context);
    }

    /**
     * Implementations return the full command list for their operation, and each public hook above
     * returns it directly.
     */
    public abstract List<CliCommand> generateCreateCommands(SNMPHost committedObject, DeltaGenContext context);

    public abstract List<CliCommand> generateDeleteCommands(SNMPHost deployedObject, DeltaGenContext context);

    public abstract List<CliCommand> generateUpdateCommands(SNMPHost committedObject, SNMPHost deployedObject, DeltaGenContext context);
}
