/*
 * Turns an SNMP host entry into CLI commands by choosing a command object from the type of its
 * manager address and asking that object for its apply or negate lines. Creation emits the
 * committed host's apply lines, and deletion emits the deployed host's negate lines. An update
 * builds command objects for both versions and emits lines only when they differ: first it removes
 * the deployed entry, then it applies the pending one. Each command object is built from the host,
 * that same host's interface and the shared entity repository.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class SNMPHostCliGenerator extends SNMPCliGenerator<SNMPHost> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SNMPHostCliGenerator.class);

    /**
     * Handed unchanged to every HostCommand and HostGroupCommand built in hostCommand; this class
     * does not query it itself.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;
    @Autowired
    public SNMPHostCliGenerator(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Builds the command from the committed host and returns its apply lines as they are, with no
     * comparison against any deployed state.
     */
    @Override
    public List<CliCommand> generateCreateCommands(SNMPHost committedObject, DeltaGenContext context) {
        LOGGER.info("SNMPHostCliGenerator generateCreateCommands");
        AbstractHostCommand command = hostCommand(committedObject, committedObject.getInterface());
        List<CliCommand> cliCommands = generateApplyCommandLines(command);
        return cliCommands;

    }

    /**
     * Uses the deployed host, so the negate lines are derived from the deployed values rather than
     * from a pending edit.
     */
    @Override
    public List<CliCommand> generateDeleteCommands(SNMPHost deployedObject, DeltaGenContext context) {
            LOGGER.info("SNMPHostCliGenerator generateDeleteCommands");
            AbstractHostCommand command = hostCommand(deployedObject, deployedObject.getInterface());
            List<CliCommand> cliCommands = generateNegateCommandLines(command);
            return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCommands(SNMPHost committedObject, SNMPHost deployedObject,
                                                    DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        LOGGER.info("SNMPHostCliGenerator generateUpdateCommands");
        AbstractHostCommand deployedCommand = hostCommand(deployedObject,
                                                          deployedObject.getInterface());
        AbstractHostCommand pendingCommand = hostCommand(committedObject,
                                                         committedObject.getInterface());

        LOGGER.info("trap enabled status in commit " + committedObject.getTrapEnabled());
        LOGGER.info("poll enabled status in commit " + committedObject.getPollEnabled());
        LOGGER.info("port num in commit " + committedObject.getUdpPort());

        LOGGER.info("trap enabled status in deploy " + deployedObject.getTrapEnabled());
        LOGGER.info("poll enabled status in deploy " + deployedObject.getPollEnabled());
        LOGGER.info("port num in deploy " + deployedObject.getUdpPort());
        // Relies on the command objects' equals. When the deployed and pending commands are equal,
        // the list stays empty. Otherwise the deployed entry's negate lines come first and the
        // pending entry's apply lines follow, so the old entry is taken out before the new one is
        // added.
        if (!deployedCommand.equals(pendingCommand)) {
            cliCommands.addAll(generateNegateCommandLines(deployedCommand));
            cliCommands.addAll(generateApplyCommandLines(pendingCommand));
        }
        return cliCommands;
    }

    private List<CliCommand> generateApplyCommandLines(AbstractHostCommand command) {
        List<CliCommand> applyCmdLines = command.lines();
        return applyCmdLines;
    }

    private List<CliCommand> generateNegateCommandLines(AbstractHostCommand command) {
        List<CliCommand> negateCmdLines = command.negateLines();
        return negateCmdLines;
    }

    /**
     * Selects the command class from the manager address sub type: HOST gives a HostCommand, while
     * NETWORK and RANGE both give a HostGroupCommand. Any other sub type throws
     * IllegalStateException, and a null sub type makes the switch itself throw
     * NullPointerException.
     */
    private AbstractHostCommand hostCommand(SNMPHost snmpHost, InterfaceBase originInterface) {
        LOGGER.info("SNMPHostCliGenerator hostCommand");
        NetworkObject managerAddress = snmpHost.getManagerAddress();
        NetworkObjectType subType = managerAddress.getSubType();
        switch(subType) {
            case HOST:
                LOGGER.info("SNMPHostCliGenerator hostCommand");
                return new HostCommand(snmpHost, originInterface,
                                       configurationEntityRepository);
            case NETWORK:
                LOGGER.info("SNMPHostCliGenerator NETWORK hostgroupCommand for " +
                            managerAddress.getName());
                return new HostGroupCommand(snmpHost, originInterface,
                                            configurationEntityRepository);
            case RANGE:
                LOGGER.info("SNMPHostCliGenerator RANGE hostgroupCommand for " +
                            managerAddress.getName());
                return new HostGroupCommand(snmpHost, originInterface,
                                            configurationEntityRepository);
            default:
                throw new IllegalStateException("An unexpected SNMP host type was encountered: " +
                                                subType);
        }
    }
}
