/*
 * Turns an SLA monitor into device CLI lines for create, update and delete. Create emits the "sla
 * monitor" block, with the echo target as its sub-command and the timing and packet options nested
 * under that target line. It then emits separate top-level lines that schedule the monitor and
 * bind a track id to it. An update is not diffed: it deletes the deployed monitor and recreates it
 * from the committed one.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SLAMonitor;
import com.cisco.ngfw.onbox.models.slamonitor.IpIcmpEcho;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class SlaMonitorCliGenerator extends ConfigEntityCliGenerator<SLAMonitor> {

    /**
     * Fixed keywords for the schedule line: life is always forever, and the start time is chosen
     * from the enabled flag.
     */
    private static final String SLA_MONITOR_LIFE_TIME_FOREVER = "forever";
    private static final String SLA_MONITOR_START_TIME_NOW = "now";
    private static final String SLA_MONITOR_START_TIME_PENDING = "pending";

    @Override
    public List<CliCommand> generateCreateCliCommands(SLAMonitor committedObject, DeltaGenContext context) {
        CliCommand createMonitorCommand = buildCreateSlaMonitorCommand(committedObject);
        CliCommand monitoredInterfaceCommand = buildMonitoredInterfaceCommand(committedObject, createMonitorCommand);
        List<CliCommand> monitoringOptionsCommands = buildMonitoringOptionsCommands(committedObject, monitoredInterfaceCommand);
        CliCommand scheduleMonitorCommand = buildScheduleCommand(committedObject);
        CliCommand createTrackCommand = buildCreateTrackCommand(committedObject);

        List<CliCommand> cliCommands = new ArrayList<>();
        cliCommands.add(createMonitorCommand);
        cliCommands.add(monitoredInterfaceCommand);
        cliCommands.addAll(monitoringOptionsCommands);
        cliCommands.add(scheduleMonitorCommand);
        cliCommands.add(createTrackCommand);
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SLAMonitor committedObject, SLAMonitor deployedObject, DeltaGenContext context) {
        List<CliCommand> deleteOldSlaMonitorCommands = generateDeleteCliCommands(deployedObject, context);
        List<CliCommand> createNewSlaMonitorCommands = generateCreateCliCommands(committedObject, context);
        return concatCommands(deleteOldSlaMonitorCommands, createNewSlaMonitorCommands);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(SLAMonitor deployedObject, DeltaGenContext context) {
        //no track %id%
        //no sla monitor %id%
        CliCommand deleteTrackCommand = buildDeleteTrackCommand(deployedObject);
        CliCommand deleteMonitorCommand = buildDeleteSlaMonitorCommand(deployedObject);
        // The track goes first because it refers to the SLA id; this is the reverse of the
        // creation order.
        return Arrays.asList(deleteTrackCommand, deleteMonitorCommand);
    }

    /**
     * Only the affected metadata decides whether to regenerate; the updated and original child
     * values are not compared.
     */
    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata, V updatedChild, V originalChild, DeltaGenContext context) {
        return isFirstLevelDependency(affectedMetadata);
    }

    private CliCommand buildCreateSlaMonitorCommand(SLAMonitor slaMonitor) {
        //sla monitor %id%
        String createSlaMonitorLine = String.format("sla monitor %d", slaMonitor.getSlaId());
        return CliCommand.newCommand(slaMonitor.getUuid(),CommandType.ADD_SLA_MONITOR, createSlaMonitorLine);
    }

    private CliCommand buildMonitoredInterfaceCommand(SLAMonitor slaMonitor, CliCommand parentCommand) {
        //type echo protocol ipIcmpEcho %ip_address% interface %interface_name%
        String monitoredAddressValue = slaMonitor.getMonitoredAddress().getValue();
        String targetInterfaceName = slaMonitor.getTargetInterface().getName();
        String monitoredInterfaceLine = String.format("type echo protocol ipIcmpEcho %s interface %s", monitoredAddressValue, targetInterfaceName);
        return parentCommand.newSubCommand(monitoredInterfaceLine);
    }

    private List<CliCommand> buildMonitoringOptionsCommands(SLAMonitor slaMonitor, CliCommand parentCommand) {
        SLAOperation slaOperation = slaMonitor.getSlaOperation();
        // The validator reports any other operation type as unknown; here such a type stops
        // generation with an exception, so no partial CLI is emitted.
        if (!(slaOperation instanceof IpIcmpEcho)) {
            throw new IllegalStateException(String.format("Unknown SlaOperation type: %s",  slaOperation.getClass()));
        }
        IpIcmpEcho ipIcmpEcho = (IpIcmpEcho) slaOperation;
        // The time options come first in their computed order, then packet count, data size and
        // type of service. All of them become sub-commands of the monitored-interface line, not of
        // the monitor line.
        List<String> monitoringOptions = buildTimeOptionsLines(ipIcmpEcho);
        monitoringOptions.add(String.format("num-packets %d", ipIcmpEcho.getNumOfPackets()));
        monitoringOptions.add(String.format("request-data-size %d", ipIcmpEcho.getDataSize()));
        monitoringOptions.add(String.format("tos %d", ipIcmpEcho.getTypeOfService()));
        return monitoringOptions.stream().map(parentCommand::newSubCommand).collect(Collectors.toList());
    }

    private CliCommand buildScheduleCommand(SLAMonitor slaMonitor) {
        //sla monitor schedule %id% life forever start-time now|pending
        String startTime = slaMonitor.getEnabled() ? SLA_MONITOR_START_TIME_NOW : SLA_MONITOR_START_TIME_PENDING;
        String scheduleLine = String.format("sla monitor schedule %d life %s start-time %s", slaMonitor.getSlaId(), SLA_MONITOR_LIFE_TIME_FOREVER, startTime);
        // A top-level command, not a sub-command, even though it has the same uuid and ADD type as
        // the block.
        return CliCommand.newCommand(slaMonitor.getUuid(), CommandType.ADD_SLA_MONITOR , scheduleLine);
    }

    private CliCommand buildCreateTrackCommand(SLAMonitor slaMonitor) {
        //track %id% rtr %parent_id% reachability
        String createTrackLine = String.format("track %d rtr %d reachability", slaMonitor.getTrackId(), slaMonitor.getSlaId());
        return CliCommand.newCommand(slaMonitor.getUuid(), CommandType.ADD_SLA_MONITOR, createTrackLine);
    }

    private List<String> buildTimeOptionsLines(IpIcmpEcho ipIcmpEcho) {
        List<String> timeOptions = new ArrayList<>();
        Integer frequency = ipIcmpEcho.getFrequency();
        Integer timeout = ipIcmpEcho.getTimeout();

        String frequencyLine = buildFrequencyLine(ipIcmpEcho);
        String timeoutLine = buildTimeoutLine(ipIcmpEcho);
        String thresholdLine = buildThresholdLine(ipIcmpEcho);

        // the order of the time options depends on whether frequency and timeout reach 5000
        if (frequency.compareTo(5000) >= 0) {
            timeOptions.add(frequencyLine);
            if (timeout.compareTo(5000) >= 0) {
                timeOptions.add(timeoutLine);
                timeOptions.add(thresholdLine);
            } else {
                timeOptions.add(thresholdLine);
                timeOptions.add(timeoutLine);
            }
        } else {
            timeOptions.add(timeoutLine);
            timeOptions.add(thresholdLine);
            timeOptions.add(frequencyLine);
        }

        return timeOptions;
    }

    private String buildFrequencyLine(IpIcmpEcho ipIcmpEcho) {
        // Frequency is stored in milliseconds and written in seconds; toSeconds truncates, so
        // 60000 gives 60.
        return String.format("frequency %d", TimeUnit.MILLISECONDS.toSeconds(ipIcmpEcho.getFrequency()));
    }

    private String buildTimeoutLine(IpIcmpEcho ipIcmpEcho) {
        // Timeout and threshold are written without conversion, in the same unit the validator
        // compares against the millisecond frequency.
        return String.format("timeout %d", ipIcmpEcho.getTimeout());
    }

    private String buildThresholdLine(IpIcmpEcho ipIcmpEcho) {
        return String.format("threshold %d", ipIcmpEcho.getThreshold());
    }

    private CliCommand buildDeleteTrackCommand(SLAMonitor slaMonitor) {
        //no track %id%
        String deleteTrackLine = String.format("no track %d", slaMonitor.getTrackId());
        return CliCommand.newCommand(slaMonitor.getUuid(), CommandType.REMOVE_SLA_MONITOR, deleteTrackLine);
    }

    private CliCommand buildDeleteSlaMonitorCommand(SLAMonitor slaMonitor) {
        //no sla monitor %id%
        String deleteSlaMonitorLine = String.format("no sla monitor %d", slaMonitor.getSlaId());
        return CliCommand.newCommand(slaMonitor.getUuid(), CommandType.REMOVE_SLA_MONITOR, deleteSlaMonitorLine);
    }
}
