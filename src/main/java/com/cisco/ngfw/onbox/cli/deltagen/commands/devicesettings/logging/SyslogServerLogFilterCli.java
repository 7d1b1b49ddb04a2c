/*
 * Builds the syslog "logging trap" CLI lines for the device log settings, either from the
 * deploying settings alone or as a delta between deployed and deploying settings. Both public
 * entry points treat data logging as on only when device logging and data logging are both
 * enabled. They emit the trap filter lines through a shared private helper, then pass the syslog
 * server list to SyslogServerCliGenerator for enable, disable or delta lines. The trap filter is
 * either a custom logging list, resolved through the runtime, or a severity level token. Filter
 * lines always come before server lines in the returned list.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.devicesettings.logging;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class contains CLI-generation logic synsLogServerCustomList object (CustomListRef Or SeverityLogLevel).
 *
 */
public final class SyslogServerLogFilterCli {

    /**
     * Prefix shared by the set line and the custom-list remove line; its trailing space separates
     * it from the level token or list name.
     */
    public static final String LOGGING_TRAP = "logging trap ";

    /**
     * Generates CLI for syslogServerLogFilter object.
     */
    public static List<CliLine> generateCliWithDeployingObj(DeviceLogSettings deployingObject, DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> tempCliLines = new ArrayList<>();
        SyslogServerLogFilter deployingSyslogServerLogFilter = deployingObject.getSyslogServerLogFilter();
        // Unless both flags are true, only the single removal line is returned and no server lines
        // are emitted.
        if (deployingObject.getDeviceLoggingEnabled() && deployingSyslogServerLogFilter.getDataLogging().getLoggingEnabled()) {
            // Passing null as the deployed filter means no removal line for an earlier custom list
            // can be produced here.
            tempCliLines.addAll(enableSyslogServerLogFilter(deltaCliRuntime, deployingSyslogServerLogFilter, null));
            tempCliLines.addAll(
                    SyslogServerCliGenerator.enableSyslogServer(deployingSyslogServerLogFilter.getDataLogging().getSyslogServers(), deltaCliRuntime));
        } else {
            tempCliLines.addAll(disableSysServerLogFilter());
        }
        return tempCliLines;
    }

    /**
     * Generates delta CLI for syslogServerLogFilter object.
     */
    public static List<CliLine> generateDelta(DeviceLogSettings deployingObject, DeviceLogSettings deployedObject,
            DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> tempCliLines = new ArrayList<>();
        SyslogServerLogFilter deployingSyslogServerLogFilter = deployingObject.getSyslogServerLogFilter();
        SyslogServerLogFilter deployedSyslogServerLogFilter = deployedObject.getSyslogServerLogFilter();
        // Each side counts as enabled only when both its device-level flag and its data-logging
        // flag are true.
        boolean deployingSyslogFilterEnabled = deployingObject.getDeviceLoggingEnabled()
                && deployingSyslogServerLogFilter.getDataLogging().getLoggingEnabled();
        boolean deployedSyslogFilterEnabled = deployedObject.getDeviceLoggingEnabled()
                && deployedSyslogServerLogFilter.getDataLogging().getLoggingEnabled();
        // The branches cover four cases. Off to on enables the filter and the servers. On to off
        // removes the trap and the deployed servers. On to on re-emits the filter and lets the
        // server generator diff the lists. Off to off falls through and returns an empty list.
        if (!deployedSyslogFilterEnabled && deployingSyslogFilterEnabled) {
            tempCliLines.addAll(enableSyslogServerLogFilter(deltaCliRuntime, deployingSyslogServerLogFilter, deployedSyslogServerLogFilter));
            tempCliLines.addAll(
                    SyslogServerCliGenerator.enableSyslogServer(deployingSyslogServerLogFilter.getDataLogging().getSyslogServers(), deltaCliRuntime));
        } else if (deployedSyslogFilterEnabled && !deployingSyslogFilterEnabled) {
            tempCliLines.addAll(disableSysServerLogFilter());
            tempCliLines.addAll(
                    SyslogServerCliGenerator.disableSyslogServer(deployedSyslogServerLogFilter.getDataLogging().getSyslogServers(), deltaCliRuntime));
        } else if (deployedSyslogFilterEnabled && deployingSyslogFilterEnabled) {
            // The filter is re-emitted even if it is unchanged; with custom lists this gives a
            // removal of the deployed list name followed by an insert of the deploying one.
            tempCliLines.addAll(enableSyslogServerLogFilter(deltaCliRuntime, deployingSyslogServerLogFilter, deployedSyslogServerLogFilter));
            tempCliLines.addAll(SyslogServerCliGenerator.generateDelta(deployingSyslogServerLogFilter.getDataLogging().getSyslogServers(),
                    deployedSyslogServerLogFilter.getDataLogging().getSyslogServers(), deltaCliRuntime));
        }
        return tempCliLines;
    }

    private static List<CliLine> disableSysServerLogFilter() {
        List<CliLine> tempCliLines = new ArrayList<>();
        // trim drops the trailing space, so the command is exactly "no logging trap".
        tempCliLines.add(new CliLine(0, "no logging trap ".trim(), CliLine.CommandType.REMOVE_OBJECT_GROUP_MEMBER));

        return tempCliLines;
    }

    private static List<CliLine> enableSyslogServerLogFilter(DeltaCliRuntime deltaCliRuntime, SyslogServerLogFilter deployingFilter,
            SyslogServerLogFilter deployedFilter) {
        List<CliLine> tempCliLines = new ArrayList<>();
        // A custom list takes precedence; the severity level token is used only when no custom
        // list reference is set.
        if (deployingFilter.getDataLogging().getCustomList() != null) {
            generateCustomListCli(tempCliLines, deltaCliRuntime, deployingFilter, deployedFilter);
        } else {
            tempCliLines.add(
                    new CliLine(0, LOGGING_TRAP + SeverityLogLevelType.getLinaCliToken(deployingFilter.getDataLogging().getSeverityLogLevel())));
        }
        return tempCliLines;
    }

    private static void generateCustomListCli(List<CliLine> cliLines, DeltaCliRuntime deltaCliRuntime, SyslogServerLogFilter deployingFilter,
            SyslogServerLogFilter deployedFilter) {
        // The deployed list is resolved against deployed config (false) and the deploying list
        // against deploying config (true), so a renamed list yields its old name for removal and
        // its new name for insertion.
        CustomLoggingList deployedList = deployedFilter == null ? null
                : deltaCliRuntime.resolveReferencedEntity(deployedFilter.getDataLogging().getCustomList(), false);
        CustomLoggingList deployingList = deployingFilter == null ? null
                : deltaCliRuntime.resolveReferencedEntity(deployingFilter.getDataLogging().getCustomList(), true);
        // The removal is added before the insertion, so the old list is cleared before the new one
        // is set; each line also requires its side's data logging to be enabled.
        if (deployedList != null && deployedFilter.getDataLogging().getLoggingEnabled()) {
            cliLines.add(new CliLine(0, String.format("no %s%s", LOGGING_TRAP, deployedList.getName()), CliLine.CommandType.REMOVE_OBJECT_GROUP_MEMBER));
        }
        if (deployingList != null && deployingFilter.getDataLogging().getLoggingEnabled()) {
            cliLines.add(new CliLine(0, String.format("%s%s", LOGGING_TRAP, deployingList.getName()), CliLine.CommandType.INSERT_OBJECT_GROUP_MEMBER));
        }
    }

}
