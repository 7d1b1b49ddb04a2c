/*
 * Produces the device logging commands by choosing between full generation on create and delta
 * generation otherwise. Both paths toggle "logging enable" and then gather lines from the console,
 * syslog and buffered generators into the runtime's shared line list. The entities and the
 * deploying action come from the base class and are filled by the resolve call.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.devicesettings.logging;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

public class DeviceLogSettingsCli extends GenericDeployingObjectCli<DeviceLogSettings> {

    public final static String LOGGING_ENABLE = "logging enable";

    public final static String NO = "no ";

    @Override
    public void generateDeltaCliLines(final DeltaCliRuntime deltaCliRuntime) {
        final List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // This must run before the branch below, because it fills deployingAction, deployingObject
        // and deployedObject, which both paths read.
        resolveDeployingAndDeployedEntities(deltaCliRuntime);
        if (deployingAction == ActionType.CREATE) {
            generateCliWithDeployingObj(cliLines, deltaCliRuntime);
        } else {
            generateDelta(cliLines, deltaCliRuntime);
        }
    }

    private void generateDelta(final List<CliLine> cliLines, final DeltaCliRuntime deltaCliRuntime) {

        // When device logging is off on both sides, no console or syslog lines are
        // emitted at all, even if those sub-settings changed.
        if (deployedObject.getDeviceLoggingEnabled() || deployingObject.getDeviceLoggingEnabled()) {
            // The enable or disable line is emitted only on a change of state; when logging stays
            // on, only the sub-settings below can add lines.
            if (!deployedObject.getDeviceLoggingEnabled() && deployingObject.getDeviceLoggingEnabled()) {
                enableLogging(cliLines);
            } else if (deployedObject.getDeviceLoggingEnabled() && !deployingObject.getDeviceLoggingEnabled()) {
                disableLogging(cliLines);
            }

            cliLines.addAll(ConsoleLogFilterCli.generateDelta(deployingObject, deployedObject));
            cliLines.addAll(SyslogServerLogFilterCli.generateDelta(deployingObject, deployedObject, deltaCliRuntime));
        }
        // Buffered logging sits outside the guard above, so its lines are produced even when
        // device logging is off on both sides.
        cliLines.addAll(BufferedLoggingCli.generateCliWithDeployingObj(deployingObject, deployedObject, deltaCliRuntime));
    }

    private void generateCliWithDeployingObj(final List<CliLine> cliLines, final DeltaCliRuntime deltaCliRuntime) {
        if (deployingObject.getDeviceLoggingEnabled()) {
            enableLogging(cliLines);
        } else {
            disableLogging(cliLines);
        }

        // On create the syslog lines come before the console line, which is the reverse of the
        // delta path.
        cliLines.addAll(SyslogServerLogFilterCli.generateCliWithDeployingObj(deployingObject, deltaCliRuntime));
        cliLines.addAll(ConsoleLogFilterCli.generateCliWithDeployingObj(deployingObject));
        cliLines.addAll(BufferedLoggingCli.generateCliWithDeployingObj(deployingObject, deployedObject, deltaCliRuntime));
    }

    private static void enableLogging(final List<CliLine> cliLines) {
        cliLines.add(new CliLine(0, LOGGING_ENABLE));
    }

    private static void disableLogging(final List<CliLine> cliLines) {
        cliLines.add(new CliLine(0, NO + LOGGING_ENABLE));
    }
}
