/*
 * Turns the console log filter into a single "logging console" command line, either for a full
 * deployment or as a delta against what is deployed. The filter counts as on only when device-wide
 * logging and the filter's own flag are both enabled. Two private helpers build the enable and the
 * disable line.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.devicesettings.logging;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.ConsoleLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import java.util.ArrayList;
import java.util.List;

public final class ConsoleLogFilterCli {

    /**
     * The trailing space lets a severity token be appended directly, and the disable form trims it
     * away.
     */
    public final static String LOGGING_CONSOLE = "logging console ";

    /**
     * Always returns exactly one line: enable with the level, or "no logging console".
     */
    public static List<CliLine> generateCliWithDeployingObj(final DeviceLogSettings deployingObject) {
        final List<CliLine> tempCliLines = new ArrayList<>();
        final ConsoleLogFilter deployingConsoleLogFilter = deployingObject.getConsoleLogFilter();

        if (deployingObject.getDeviceLoggingEnabled() && deployingConsoleLogFilter.getLoggingEnabled()) {
            tempCliLines.addAll(enableConsoleLogFilter(deployingConsoleLogFilter));
        } else {
            tempCliLines.addAll(disableConsoleLogFilter());
        }

        return tempCliLines;
    }

    public static List<CliLine> generateDelta(final DeviceLogSettings deployingObject,
                                              final DeviceLogSettings deployedObject) {
        final List<CliLine> tempCliLines = new ArrayList<>();

        final ConsoleLogFilter deployingConsoleLogFilter = deployingObject.getConsoleLogFilter();
        final ConsoleLogFilter deployedConsoleLogFilter = deployedObject.getConsoleLogFilter();
        final boolean deployedConsoleLogFilterEnabled = deployedObject.getDeviceLoggingEnabled() && deployedConsoleLogFilter.getLoggingEnabled();
        final boolean deployingConsoleLogFilterEnabled = deployingObject.getDeviceLoggingEnabled() && deployingConsoleLogFilter.getLoggingEnabled();

        // The branches cover off to on, on to off, and on to on with a different severity; any
        // other combination, including both off, emits nothing.
        if (!deployedConsoleLogFilterEnabled && deployingConsoleLogFilterEnabled) {
            tempCliLines.addAll(enableConsoleLogFilter(deployingConsoleLogFilter));
        } else if (deployedConsoleLogFilterEnabled && !deployingConsoleLogFilterEnabled) {
            tempCliLines.addAll(disableConsoleLogFilter());
        } else if (deployedConsoleLogFilterEnabled && deployingConsoleLogFilterEnabled && deployedConsoleLogFilter.getSeverityLogLevel()
                != deployingConsoleLogFilter.getSeverityLogLevel()) {
            tempCliLines.addAll(enableConsoleLogFilter(deployingConsoleLogFilter));
        }

        return tempCliLines;
    }

    private static List<CliLine> disableConsoleLogFilter() {
        final List<CliLine> tempCliLines = new ArrayList<>();
        tempCliLines.add(new CliLine(0, "no " + LOGGING_CONSOLE.trim()));
        return tempCliLines;
    }

    private static List<CliLine> enableConsoleLogFilter(final ConsoleLogFilter consoleLogFilter) {
        final List<CliLine> tempCliLines = new ArrayList<>();
        // The severity enum is mapped to its command token before it is appended.
        tempCliLines.add(new CliLine(0, LOGGING_CONSOLE + SeverityLogLevelType.getLinaCliToken(consoleLogFilter.getSeverityLogLevel())));
        return tempCliLines;
    }
}
