/*
 * Renders the 'snmp-server host-group' form. Here the manager is written by the network object's
 * name, and the v3 clause names either a single user or a user list. Unlike the host form, it
 * rejects trap and poll enabled together, so such a host makes lines() throw
 * IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.snmp.SNMPAuthentication;
import com.cisco.ngfw.onbox.models.snmp.SNMPHost;
import com.cisco.ngfw.onbox.models.snmp.SNMPUser;
import com.cisco.ngfw.onbox.models.snmp.SNMPUserGroup;

final class HostGroupCommand extends AbstractHostCommand {

    HostGroupCommand(final SNMPHost snmpHost, final InterfaceBase originInterface, final ConfigurationEntityRepository configurationEntityRepository) {
        super(snmpHost, originInterface, configurationEntityRepository);
    }

    @Override
    Parameter versionV3Parameter(SNMPAuthentication authentication) {

        final String commonPrefix = "version 3 ";

        // A user gives "version 3 <name>" and a user group gives "version 3 user-list <name>"; for
        // example, group users1 gives "version 3 user-list users1".
        if (authentication instanceof SNMPUser) {

            final SNMPUser userAuth = (SNMPUser) authentication;
            final String username = userAuth.getName();
            return new Parameter(commonPrefix + username);

        } else if (authentication instanceof SNMPUserGroup) {

            final SNMPUserGroup groupAuth = (SNMPUserGroup) authentication;
            final String userListName = groupAuth.getName();

            return new Parameter(commonPrefix + "user-list " + userListName);

        } else {

            // Any other authentication type stops generation with its simple class name in the
            // message. A null authentication instead fails with NullPointerException on getClass.
            final String errorMsg = String.format("An unexpected SNMP authentication was encountered: %s",
                    authentication.getClass().getSimpleName());

            throw new IllegalStateException(errorMsg);
        }
    }

    @Override
    String commandName() {
        return "host-group";
    }

    @Override
    CommandType commandType() {
        return CommandType.SNMP_HOST_GROUP;
    }

    @Override
    CommandType negateCommandType() {
        return CommandType.SNMP_HOST_GROUP_NEGATE;
    }

    @Override
    boolean shouldAllowTrapAndPoll() {
        return false;
    }

    @Override
    Parameter managerParameter(NetworkObject managerAddress) {

        // The name is used rather than the value, for example "group1" in the class-level example.
        final String networkName = managerAddress.getName();

        return new Parameter(networkName);
    }
}
