/*
 * Renders the single-manager 'snmp-server host' form: the manager is written as the network
 * object's value, a v3 clause names one user, and trap and poll may be enabled together, in which
 * case no mode keyword is emitted.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.snmp.SNMPAuthentication;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPUser;

final class HostCommand extends AbstractHostCommand {

    HostCommand(final SNMPHost snmpHost, final InterfaceBase originInterface, final ConfigurationEntityRepository configurationEntityRepository) {
        super(snmpHost, originInterface, configurationEntityRepository);
    }

    @Override
    Parameter versionV3Parameter(SNMPAuthentication authentication) {

        // The cast accepts only a user; a user-group authentication throws ClassCastException
        // here.
        final SNMPUser userAuth = (SNMPUser) authentication;
        final String username = userAuth.getName();
        return new Parameter("version 3 " + username);
    }

    @Override
    String commandName() {
        return "host";
    }

    @Override
    CommandType commandType() {
        return CommandType.SNMP_HOST;
    }

    @Override
    CommandType negateCommandType() {
        return CommandType.SNMP_HOST_NEGATE;
    }

    @Override
    boolean shouldAllowTrapAndPoll() {
        return true;
    }

    @Override
    Parameter managerParameter(NetworkObject managerAddress) {

        // The object's value is emitted, not its name, for example an address such as 203.0.113.4.
        final String ipAddress = managerAddress.getValue();

        return new Parameter(ipAddress);
    }

}
