/*
 * Represents one syslog host line and renders it as a logging host command to add it or a no
 * logging host command to remove it, tagged with the parent settings' uuid. Equality and hashing
 * cover only what appears in the text: interface name, server address, protocol and port. Set
 * differences therefore match hosts by the line the device would see.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.devicesettings.logging;

import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.ADD_INTERFACE_REFS;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.REMOVE_INTERFACE_REFS;

import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import java.util.Objects;

import javax.annotation.Nullable;

final class SyslogCommand {
    private static final String COMMAND_PREFIX = "logging host ";
    private static final String MGMT_INTERFACE_NAME = "ngfw-management";

    private final SyslogServer syslogServer;
    private final DeviceLogSettings parentSettings;
    private final String interfaceName;

    SyslogCommand(SyslogServer syslogServer, @Nullable AddressableNetworkInterface syslogInterface,
            DeviceLogSettings parentSettings) {
        this.syslogServer = Objects.requireNonNull(syslogServer);
        this.parentSettings = Objects.requireNonNull(parentSettings);
        // A missing interface falls back to the management interface name.
        this.interfaceName = syslogInterface == null ?
                MGMT_INTERFACE_NAME :
                syslogInterface.getName();
    }

    CliCommand toEnableCommand() {
        return CliCommand.newCommand(parentSettings.getUuid(), ADD_INTERFACE_REFS, toCommandText());
    }

    CliCommand toDisableCommand() {
        return CliCommand.newCommand(parentSettings.getUuid(), REMOVE_INTERFACE_REFS, "no " + toCommandText());
    }

    private String toCommandText() {
        // Builds logging host followed by the interface name, the address and protocol/port,
        // separated by spaces; the disable form puts no in front of the same text.
        final String command = COMMAND_PREFIX + interfaceName + ' ' + syslogServer.getSyslogServerIpAddress()
                + ' ' + syslogServer.getProtocol() + '/' + syslogServer.getPortNumber();
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SyslogCommand that = (SyslogCommand) o;
        // Parent settings and all other server fields are left out, so the same host under a
        // different settings object compares equal.
        return interfaceName.equals(that.interfaceName)
                && syslogServer.getSyslogServerIpAddress().equals(that.syslogServer.getSyslogServerIpAddress())
                && syslogServer.getProtocol() == that.syslogServer.getProtocol()
                && syslogServer.getPortNumber().equals(that.syslogServer.getPortNumber());
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, keeping the two consistent for the
        // sets built while diffing.
        return Objects.hash(interfaceName, syslogServer.getSyslogServerIpAddress(), syslogServer.getProtocol(),
                syslogServer.getPortNumber());
    }
}
