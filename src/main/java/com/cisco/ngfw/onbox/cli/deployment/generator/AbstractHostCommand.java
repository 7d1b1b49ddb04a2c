/*
 * Builds one 'snmp-server' CLI line for an SNMP host, and its 'no' form, and leaves the keyword,
 * the command types, how the manager is written and the v3 user clause to subclasses. lines()
 * joins the interface name and the parameters in a fixed order: manager, trap/poll mode,
 * community, version, then port. It reads the stored host through the repository only when a v1 or
 * v2c community is masked. negateLines(), equals and hashCode all rebuild lines(), so two commands
 * are equal exactly when they would emit the same text.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.snmp.SNMPAuthentication;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv1SecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv2cSecurityConfiguration;
import com.cisco.ngfw.onbox.models.snmp.SNMPv3SecurityConfiguration;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.parboiled.common.Preconditions;

/**
 * Base class for creating snmp-server host rules.
 *
 * Examples:
 * snmp-server host inside 203.0.113.4 trap community public version 1 udp-port 162
 * snmp-server host-group inside group1 trap version 3 user-list users1 udp-port 162
 */
abstract class AbstractHostCommand {

    private final SNMPHost snmpHost;
    private final InterfaceBase originInterface;
    private final ConfigurationEntityRepository configurationEntityRepository;
    /**
     * These are fixed repository parameters for the masked-community lookup: a non-draft read with
     * an empty user name, tagged as a REST client request.
     */
    private final RepositoryParam param = new RepositoryParam()
            .asDraft(false)
            .userName("")
            .requestSource(RepositoryParam.RequestSourceType.REST_CLIENT);

    AbstractHostCommand(final SNMPHost snmpHost, final InterfaceBase originInterface, final ConfigurationEntityRepository configurationEntityRepository) {
        this.snmpHost = snmpHost;
        this.originInterface = originInterface;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Returns all the 'snmp-server host' lines for the given configEntity. The lines returned do not start
     * with "no".
     *
     * @return CLI snmp server host commands
     */
    List<CliCommand> lines() {

        // The returned list always holds exactly one command, keyed by the host's UUID and typed
        // by the subclass.
        final List<CliCommand> cliCommands = new ArrayList<>();

        final String firstCmdPart = String.format("snmp-server %s %s", commandName(), interfaceName());
        final StringBuilder commandBuilder = new StringBuilder(firstCmdPart);

        // Each parameter follows a single space. For a v1 host with only trap enabled, the order
        // is manager, "trap", "community …", "version 1", then "udp-port …".
        for (Parameter parameter : parameters()) {
            commandBuilder.append(' ').append(parameter);
        }

        final String rawLine = commandBuilder.toString();
        final CliCommand command = CliCommand.newCommand(snmpHost.getUuid(),
                commandType(),
                rawLine);
        cliCommands.add(command);

        return cliCommands;
    }

    /**
     * Returns all the 'no snmp-server host' lines for the given configEntity.
     *
     * @return CLI no snmp server host commands
     */
    List<CliCommand> negateLines() {

        final List<CliCommand> negateCli = new ArrayList<>();

        // Because lines() is rebuilt here, negation reflects the host's current state, including
        // any repository lookup for a masked community. Each line gets the negate command type.
        for (CliCommand line : lines()) {
            final String text = line.getCommand();
            final String negateText = "no " + text;
            final CliCommand negateLine = CliCommand.newCommand(snmpHost.getUuid(),
                    negateCommandType(),
                    negateText);

            negateCli.add(negateLine);

        }

        return negateCli;
    }

    abstract String commandName();

    abstract CommandType commandType();

    abstract CommandType negateCommandType();

    /**
     * This is called only for v3 hosts, with the authentication taken from the v3 configuration.
     */
    abstract Parameter versionV3Parameter(final SNMPAuthentication authentication);

    /**
     * When false, a host with both trap and poll enabled makes lines() throw.
     */
    abstract boolean shouldAllowTrapAndPoll();

    abstract Parameter managerParameter(NetworkObject managerAddress);

    private SNMPAuthentication snmpAuthentication() {

        // This is reached only from versionParameter after isV3() succeeded; a direct call on a v1
        // or v2c host fails the state check.
        Preconditions.checkState(isV3(), "Users are available only in in SNMP v3");

        final SNMPv3SecurityConfiguration config = (SNMPv3SecurityConfiguration) snmpHost.getSecurityConfiguration();

        return config.getAuthentication();
    }

    private List<Parameter> parameters() {

        // The manager and the version and port parameters are always added. The mode and community
        // parameters are skipped when their Optional is empty.
        final List<Parameter> parameters = new ArrayList<>();

        // Adding manager address
        final Parameter managerParameter = managerParameter(snmpHost.getManagerAddress());
        parameters.add(managerParameter);

        // Adding trap/poll mode
        requestsModeParameter().ifPresent(parameters::add);

        // Adding community string
        communityStringParameter().ifPresent(parameters::add);

        // Adding version
        parameters.add(versionParameter());

        // Adding port
        parameters.add(portParameter());

        return parameters;
    }

    private Optional<Parameter> requestsModeParameter() {
        final boolean twoModesEnabled = snmpHost.getPollEnabled() && snmpHost.getTrapEnabled();
        // With trap and poll both enabled, the mode keyword is left out entirely; subclasses that
        // forbid this combination throw IllegalStateException instead.
        if (twoModesEnabled) {

            if (!shouldAllowTrapAndPoll()) {
                throw new IllegalStateException("Poll and Trap cannot be enabled at the same time for this command.");
            }

            return Optional.empty();

        } else if (snmpHost.getTrapEnabled()) {

            final Parameter parameter = new Parameter("trap");
            return Optional.of(parameter);

        } else if (snmpHost.getPollEnabled()) {

            final Parameter parameter = new Parameter("poll");
            return Optional.of(parameter);
        }

        // This is reached only when neither flag is set, so every host must enable at least one
        // mode.
        throw new IllegalStateException("Both SNMP Poll and Trap cannot be disabled.");
    }

    private Parameter portParameter() {
        final Integer port = snmpHost.getUdpPort();
        return new Parameter("udp-port " + port);
    }

    private SNMPHost getSNMPHostFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(SNMPHost.class, entityUuid, repositoryParam);
    }

    private Optional<Parameter> buildCommunityString(String cStr) {
        Parameter parameter = new Parameter("community " + cStr);
        return Optional.of(parameter);
    }

    /**
     * A v3 host carries no community. For v1 or v2c, an unmasked community is decrypted from the
     * submitted host. A masked one is replaced by fetching the stored host with the same UUID and
     * using its community value directly.
     */
    private Optional<Parameter> communityStringParameter() {
        if (isV3()) {
            return Optional.empty();
        } else if (isV2()) {
            SNMPv2cSecurityConfiguration v2config = (SNMPv2cSecurityConfiguration) snmpHost.getSecurityConfiguration();
            if (!v2config.getCommunity().isMasked()) {
                return buildCommunityString(EncryptionUtil.decrypt(v2config.getCommunity().getEncryptedString()));
            } else {
                SNMPHost v2snmpHostFromDB = getSNMPHostFromDB(snmpHost.getUuid(), param);
                v2config = (SNMPv2cSecurityConfiguration) v2snmpHostFromDB.getSecurityConfiguration();
                return buildCommunityString(v2config.getCommunity().getEncryptedString());
            }
        } else {
            // Anything that is neither v3 nor v2c lands here and is cast to v1. An unknown
            // configuration type therefore throws ClassCastException before versionParameter could
            // report it, because the community is built first.
            SNMPv1SecurityConfiguration v1config = (SNMPv1SecurityConfiguration) snmpHost.getSecurityConfiguration();
            if (!v1config.getCommunity().isMasked()) {
                return buildCommunityString(EncryptionUtil.decrypt(v1config.getCommunity().getEncryptedString()));
            } else {
                SNMPHost v1snmpHostFromDB = getSNMPHostFromDB(snmpHost.getUuid(), param);
                v1config = (SNMPv1SecurityConfiguration) v1snmpHostFromDB.getSecurityConfiguration();
                return buildCommunityString(v1config.getCommunity().getEncryptedString());
            }
        }
    }

    private String interfaceName() {
        return originInterface.getName();
    }

    private boolean isV3() {
        final SNMPSecurityConfiguration config = snmpHost.getSecurityConfiguration();
        return config instanceof SNMPv3SecurityConfiguration;
    }

    private boolean isV2() {
        final SNMPSecurityConfiguration config = snmpHost.getSecurityConfiguration();
        return config instanceof SNMPv2cSecurityConfiguration;
    }

    private boolean isV1() {
        final SNMPSecurityConfiguration config = snmpHost.getSecurityConfiguration();
        return config instanceof SNMPv1SecurityConfiguration;
    }

    /**
     * For v3 the subclass builds the clause from the authentication, for example a user name or a
     * user list.
     */
    private Parameter versionParameter() {
        if (isV2()) {
            return new Parameter("version 2c");
        } else if (isV3()) {
            return versionV3Parameter(snmpAuthentication());
        } else if (isV1()) {
            return new Parameter("version 1");
        } else {
            throw new IllegalStateException("Only the first, second and third versions of SNMP are supported.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass keeps a HostCommand from ever equalling a HostGroupCommand.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AbstractHostCommand that = (AbstractHostCommand) o;

        // Equality is decided by the generated text, so comparing or hashing can query the
        // repository and throw the same exceptions as lines().
        return lines().equals(that.lines());
    }

    @Override
    public int hashCode() {
        return Objects.hash(lines());
    }

}
