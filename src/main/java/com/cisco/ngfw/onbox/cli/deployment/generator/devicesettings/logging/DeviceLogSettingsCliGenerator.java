/*
 * Turns a device logging settings object into firewall CLI lines. On create it writes a full set;
 * on update it writes the difference between the deployed and committed states; deletion writes
 * nothing. Nested helpers each handle one feature: the global logging switch, console output, the
 * syslog trap with its host lines, and the memory buffer. The public methods join their results in
 * a fixed order. Custom lists, syslog servers and interfaces are looked up through the delta
 * context, using the original entity for the deployed side and the latest one for the committed
 * side.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.devicesettings.logging;

import static com.cisco.ngfw.onbox.cli.deployment.CliCommand.newCommand;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.INSERT_OBJECT_GROUP_MEMBER;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.OTHER_COMMAND;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.REMOVE_OBJECT_GROUP_MEMBER;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.deploy.DegradedDeployObjectsRepository;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.devicesettings.BufferedLogging;
import com.cisco.ngfw.onbox.models.devicesettings.ConsoleLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.DataSyslogServerLogging;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains logic to generate delta/full cli for logging system configurations.
 */
@Component
public class DeviceLogSettingsCliGenerator extends ConfigEntityCliGenerator<DeviceLogSettings> {
    /**
     * The trailing space lets a severity token be appended directly after the prefix.
     */
    private static final String LOGGING_CONSOLE = "logging console ";
    private static final String LOGGING_ENABLE = "logging enable";
    private static final String NO = "no ";

    /**
     * This helper is the only user of the injected degraded-objects repository, which it passes to
     * the syslog host helper so hosts on degraded interfaces are dropped.
     */
    private final SyslogServerLogFilterCli syslogServerLogFilterCli;

    @Autowired
    public DeviceLogSettingsCliGenerator(final DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
        this.syslogServerLogFilterCli = new SyslogServerLogFilterCli(degradedDeployObjectsRepository);
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(final DeviceLogSettings committedObject,
            final DeltaGenContext context) {
        final List<CliCommand> commands = new ArrayList<>();
        // Create writes the global switch first, then the trap and hosts, then the console line,
        // then buffer lines. Buffered logging reuses the delta path with no deployed object, so
        // every buffer line it produces is an add and never a removal.
        commands.add(buildFullToggleLoggingCommand(committedObject));
        commands.addAll(syslogServerLogFilterCli.buildFullCommands(committedObject, context));
        // Unlike the buffer, the console and trap lines are written in both states, so a disabled
        // feature yields an explicit no command.
        commands.add(ConsoleLogFilterCli.buildFullCommand(committedObject));
        commands.addAll(BufferedLoggingCli.buildDeltaCommands(committedObject, null, context));
        return commands;
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(final DeviceLogSettings committedObject,
            final DeviceLogSettings deployedObject, final DeltaGenContext context) {
        final List<CliCommand> commands = new ArrayList<>();
        // Console and syslog lines are skipped when logging is off both before and after; buffered
        // logging lines are always diffed, so a buffer edit made while logging is off is not lost.
        if (deployedObject.getDeviceLoggingEnabled() || committedObject.getDeviceLoggingEnabled()) {
            // Only a real change of the global switch produces a logging enable or no logging
            // enable line; when it stays on, only the sub-features are diffed.
            if (!deployedObject.getDeviceLoggingEnabled() && committedObject.getDeviceLoggingEnabled()) {
                commands.add(enableLogging(committedObject));
            } else if (deployedObject.getDeviceLoggingEnabled() && !committedObject.getDeviceLoggingEnabled()) {
                commands.add(disableLogging(committedObject));
            }

            // Both helpers treat a feature as on only when the global switch and the feature flag
            // are both true, so turning the global switch off also yields the console and trap
            // removals here.
            commands.addAll(ConsoleLogFilterCli.buildDeltaCommands(committedObject, deployedObject));
            commands.addAll(syslogServerLogFilterCli.buildDeltaCommands(committedObject, deployedObject, context));
        }
        commands.addAll(BufferedLoggingCli.buildDeltaCommands(committedObject, deployedObject, context));

        return commands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(final DeviceLogSettings deployedObject,
            final DeltaGenContext context) {
        // Removing the settings object generates no commands to undo the logging configuration.
        return Collections.emptyList();
    }

    /**
     * Used only on create, to set the global switch to match the committed object.
     */
    private CliCommand buildFullToggleLoggingCommand(final DeviceLogSettings deviceLogSettings) {
        return deviceLogSettings.getDeviceLoggingEnabled() ?
                enableLogging(deviceLogSettings) :
                disableLogging(deviceLogSettings);
    }

    private CliCommand enableLogging(final DeviceLogSettings deviceLogSettings) {
        return newCommand(deviceLogSettings.getUuid(), OTHER_COMMAND, LOGGING_ENABLE);
    }

    private CliCommand disableLogging(final DeviceLogSettings deviceLogSettings) {
        return newCommand(deviceLogSettings.getUuid(), OTHER_COMMAND, NO + LOGGING_ENABLE);
    }

    /**
     * Diffs the memory-buffer lines, severity or custom list first and buffer size second. Either
     * entity or its buffer may be null, which counts as buffering disabled with no level, list or
     * size.
     */
    private static class BufferedLoggingCli {

        private static List<CliCommand> buildDeltaCommands(
                final DeviceLogSettings committedEntity,
                final DeviceLogSettings deployedEntity,
                final DeltaGenContext context) {

            final List<CliCommand> commands = new ArrayList<>();
            final BufferedLogging deployedBuffer = deployedEntity == null ? null : deployedEntity.getBufferedLogging();
            final BufferedLogging committedBuffer = committedEntity == null ? null : committedEntity.getBufferedLogging();

            // An absent buffer counts as disabled; these two flags gate every removal and add
            // below.
            final Boolean committedBufferEnabled = committedBuffer != null && committedBuffer.getLoggingEnabled();
            final Boolean deployedBufferEnabled = deployedBuffer != null && deployedBuffer.getLoggingEnabled();
            commands.addAll(generateLogLevelCli(committedEntity, committedBuffer, deployedBuffer, context,
                    committedBufferEnabled, deployedBufferEnabled));
            commands.addAll(generateBufferSizeCli(committedEntity, committedBuffer, deployedBuffer,
                    committedBufferEnabled, deployedBufferEnabled));

            return commands;
        }

        private static List<CliCommand> generateBufferSizeCli(DeviceLogSettings logSettings,
                BufferedLogging committedEntity, BufferedLogging deployedEntity,
                Boolean committedBufferEnabled, Boolean deployedBufferEnabled) {

            List<CliCommand> commands = new ArrayList<>();
            // A missing size becomes 0, and 0 means no size is configured, so it never produces a
            // command.
            final Long committedBufferSize =
                    committedEntity != null && committedEntity.getBufferSize() != null ?
                            committedEntity.getBufferSize().longValue() : 0L;
            final Long deployedBufferSize =
                    deployedEntity != null && deployedEntity.getBufferSize() != null ?
                            deployedEntity.getBufferSize().longValue() : 0L;
            // The old size is removed when it was active and either the size changed or buffering
            // is being turned off; the new size is added when it is active and either differs or
            // buffering was off. Example: deployed enabled at 4096 and committed enabled at 8192
            // gives no logging buffer-size 4096 then logging buffer-size 8192, while equal sizes
            // with both sides enabled give nothing.
            if (deployedBufferSize.longValue() != 0L && deployedBufferEnabled && ((deployedBufferSize.longValue() != committedBufferSize.longValue()) || !committedBufferEnabled)) {
                commands.add(newCommand(logSettings.getUuid(), OTHER_COMMAND, String.format("no logging buffer-size %d", deployedBufferSize)));
            }

            if (committedBufferSize.longValue() != 0L && committedBufferEnabled && ((deployedBufferSize.longValue() != committedBufferSize.longValue()) || !deployedBufferEnabled)) {
                commands.add(newCommand(logSettings.getUuid(), OTHER_COMMAND, String.format("logging buffer-size %d", committedBufferSize)));
            }

            return commands;
        }

        private static List<CliCommand> generateLogLevelCli(DeviceLogSettings logSettings,
                BufferedLogging committedEntity, BufferedLogging deployedEntity, DeltaGenContext context,
                Boolean committedBufferEnabled, Boolean deployedBufferEnabled) {
            List<CliCommand> commands = new ArrayList<>();
            // A missing level becomes an empty token, which the level branch below checks for and
            // skips.
            final String committedLevel = committedEntity != null && committedEntity.getLogLevel() != null ?
                    committedEntity.getLogLevel().getCommandToken() : "";

            // The committed list name comes from its latest state; the deployed list is fetched
            // only to learn whether one existed, because the removal line carries no name.
            final CustomLoggingList committedList = committedEntity != null && committedEntity.getCustomList() != null ?
                    context.fetchLatestEntity(CustomLoggingList.class, committedEntity.getCustomList().getUuid()) : null;
            final CustomLoggingList deployedList = deployedEntity != null && deployedEntity.getCustomList() != null ?
                    context.fetchOriginalEntity(CustomLoggingList.class, deployedEntity.getCustomList().getUuid()) : null;

            // The removal is written when buffering is turned off, and also whenever the deployed
            // side used a custom list, even if the committed side keeps that same list, which is
            // then written again below. A change of level alone with buffering on in both states
            // adds the new level without a removal line.
            if ((deployedBufferEnabled && !committedBufferEnabled) ||
                    deployedList != null) {
                commands.add(newCommand(logSettings.getUuid(), REMOVE_OBJECT_GROUP_MEMBER, "no logging buffered"));
            }

            if (committedBufferEnabled) {
                // A custom list takes precedence over a severity level. List lines are tagged as
                // object-group member inserts, level lines as plain commands.
                if (committedList != null) {
                    commands.add(newCommand(logSettings.getUuid(), INSERT_OBJECT_GROUP_MEMBER, String.format("logging buffered %s", committedList.getName())));
                } else if (!committedLevel.isEmpty()) {
                    commands.add(newCommand(logSettings.getUuid(), OTHER_COMMAND, String.format("logging buffered %s", committedLevel)));
                }
            }
            return commands;
        }
    }

    /**
     * Builds the console logging line. The console counts as on only when the global switch and
     * the console flag are both true.
     */
    private static class ConsoleLogFilterCli {

        private static CliCommand buildFullCommand(final DeviceLogSettings deviceLogSettings) {
            return buildToggleConsoleLogFilterCommand(deviceLogSettings);
        }

        private static CliCommand buildToggleConsoleLogFilterCommand(final DeviceLogSettings deviceLogSettings) {
            final ConsoleLogFilter consoleLogFilter = deviceLogSettings.getConsoleLogFilter();

            // The null check comes first, so an unset console flag yields the disable command
            // instead of failing when it is unboxed.
            return consoleLogFilter.getLoggingEnabled() != null
                    && deviceLogSettings.getDeviceLoggingEnabled()
                    && consoleLogFilter.getLoggingEnabled() ?
                    enableConsoleLogFilter(deviceLogSettings) :
                    disableConsoleLogFilter(deviceLogSettings);
        }

        private static List<CliCommand> buildDeltaCommands(
                final DeviceLogSettings committedObject,
                final DeviceLogSettings deployedObject) {
            final List<CliCommand> commands = new ArrayList<>();

            final ConsoleLogFilter committedConsoleLogFilter = committedObject.getConsoleLogFilter();
            final ConsoleLogFilter deployedConsoleLogFilter = deployedObject.getConsoleLogFilter();

            // An unset committed console flag always results in no logging console, built from the
            // deployed object's uuid, whatever the previous state was.
            if (committedConsoleLogFilter.getLoggingEnabled() != null) {
                final boolean deployedConsoleLogFilterEnabled = deployedObject.getDeviceLoggingEnabled()
                        && deployedConsoleLogFilter.getLoggingEnabled();
                final boolean committedConsoleLogFilterEnabled = committedObject.getDeviceLoggingEnabled()
                        && committedConsoleLogFilter.getLoggingEnabled();
                // Off to on, and a level change while on in both states, each write logging
                // console with the committed level; on to off writes the no form; off in both
                // states writes nothing. Example: on at one severity before and on at another
                // after gives a single logging console line carrying the new level token.
                if (!deployedConsoleLogFilterEnabled
                        && committedConsoleLogFilterEnabled) {
                    commands.add(enableConsoleLogFilter(committedObject));
                } else if (deployedConsoleLogFilterEnabled
                        && !committedConsoleLogFilterEnabled) {
                    commands.add(disableConsoleLogFilter(committedObject));
                } else if (deployedConsoleLogFilterEnabled
                        && deployedConsoleLogFilter.getSeverityLogLevel() !=
                        committedConsoleLogFilter.getSeverityLogLevel()) {
                    commands.add(enableConsoleLogFilter(committedObject));
                }
            } else {
                commands.add(disableConsoleLogFilter(deployedObject));
            }

            return commands;
        }

        private static CliCommand disableConsoleLogFilter(
                final DeviceLogSettings deviceLogSettings) {
            // Trimming drops the trailing space of the shared prefix, giving the bare no logging
            // console.
            return newCommand(deviceLogSettings.getUuid(), OTHER_COMMAND, NO + LOGGING_CONSOLE.trim());
        }

        private static CliCommand enableConsoleLogFilter(final DeviceLogSettings deviceLogSettings) {
            // On update the level token comes from the committed object, since every delta call
            // passes that object in.
            return newCommand(deviceLogSettings.getUuid(), OTHER_COMMAND, LOGGING_CONSOLE + SeverityLogLevelType
                    .getLinaCliToken(deviceLogSettings.getConsoleLogFilter().getSeverityLogLevel()));
        }
    }

    /**
     * Builds the syslog trap line and hands host lines to SyslogServerCliUtils. The trap counts as
     * on only when the global switch and the data-logging flag are both true.
     */
    private static class SyslogServerLogFilterCli {
        private static final String LOGGING_TRAP = "logging trap ";

        private final SyslogServerCliUtils syslogServerCliUtils;

        private SyslogServerLogFilterCli(DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
            this.syslogServerCliUtils = new SyslogServerCliUtils(degradedDeployObjectsRepository);
        }

        private List<CliCommand> buildFullCommands(final DeviceLogSettings logSettings, final DeltaGenContext context) {
            final List<CliCommand> commands = new ArrayList<>();
            final SyslogServerLogFilter syslogServerLogFilter = logSettings.getSyslogServerLogFilter();
            // On create, an enabled trap also writes every active host line; a disabled trap
            // writes only no logging trap and no host lines.
            if (logSettings.getDeviceLoggingEnabled() && syslogServerLogFilter.getDataLogging().getLoggingEnabled()) {
                commands.addAll(enableSyslogServerLogFilter(context, logSettings, null));
                commands.addAll(syslogServerCliUtils.buildEnableSyslogServersCommands(logSettings, context));
            } else {
                commands.add(buildDisableSysServerLogFilterCommand(logSettings));
            }

            return commands;
        }

        private List<CliCommand> buildDeltaCommands(final DeviceLogSettings committedObject,
                                                            final DeviceLogSettings deployedObject,
                                                            final DeltaGenContext context) {
            final List<CliCommand> commands = new ArrayList<>();

            final SyslogServerLogFilter committedSyslogServerLogFilter = committedObject.getSyslogServerLogFilter();
            final SyslogServerLogFilter deployedSyslogServerLogFilter = deployedObject.getSyslogServerLogFilter();

            final boolean committedSyslogFilterEnabled = committedObject.getDeviceLoggingEnabled()
                    && committedSyslogServerLogFilter.getDataLogging().getLoggingEnabled();

            final boolean deployedSyslogFilterEnabled = deployedObject.getDeviceLoggingEnabled()
                    && deployedSyslogServerLogFilter.getDataLogging().getLoggingEnabled();

            // Off to on writes the trap and every committed host. On to off writes no logging trap
            // before removing every deployed host. On in both states rewrites the trap line even
            // if unchanged, then adds and removes only the hosts that differ. Off in both states
            // writes nothing.
            if (!deployedSyslogFilterEnabled && committedSyslogFilterEnabled) {
                commands.addAll(enableSyslogServerLogFilter(context, committedObject, deployedObject));
                commands.addAll(syslogServerCliUtils.buildEnableSyslogServersCommands(committedObject, context));
            } else if (deployedSyslogFilterEnabled && !committedSyslogFilterEnabled) {
                commands.add(buildDisableSysServerLogFilterCommand(committedObject));
                commands.addAll(syslogServerCliUtils.buildDisableSyslogServersCommands(deployedObject, context));
            } else if (deployedSyslogFilterEnabled) {
                commands.addAll(enableSyslogServerLogFilter(context, committedObject, deployedObject));
                commands.addAll(syslogServerCliUtils.generateDelta(committedObject, deployedObject, context));
            }
            return commands;
        }

        private static CliCommand buildDisableSysServerLogFilterCommand(final DeviceLogSettings logSettings) {
            // Trimming the joined text drops the trailing space of the trap prefix, giving no
            // logging trap.
            return newCommand(logSettings.getUuid(), REMOVE_OBJECT_GROUP_MEMBER, (NO + LOGGING_TRAP).trim());
        }

        private static List<CliCommand> enableSyslogServerLogFilter(DeltaGenContext context,
                                                                    final DeviceLogSettings committedObject,
                                                                    final DeviceLogSettings deployedObject) {
            final DataSyslogServerLogging dataLogging = committedObject.getSyslogServerLogFilter().getDataLogging();
            // A custom list replaces the severity token. When there is no list, the trap is set
            // straight from the committed severity level and the deployed state is not read.
            if (dataLogging.getCustomList() != null) {
                return generateCustomListCli(context, committedObject, deployedObject);
            }
            final String commandText = LOGGING_TRAP
                    + SeverityLogLevelType.getLinaCliToken(dataLogging.getSeverityLogLevel());
            return Collections.singletonList(newCommand(committedObject.getUuid(), OTHER_COMMAND, commandText));
        }

        private static List<CliCommand> generateCustomListCli(final DeltaGenContext context,
                                                              final DeviceLogSettings committedObject,
                                                              final DeviceLogSettings deployedObject) {
            final List<CliCommand> commands = new ArrayList<>();
            // The deployed object is null on create, so no removal can come from it then. On
            // update the old list is read at its original state, so the removal names the list as
            // it was deployed.
            final CustomLoggingList deployedList =
                    deployedObject != null &&
                            deployedObject.getSyslogServerLogFilter().getDataLogging().getCustomList() != null ?
                    context.fetchOriginalEntity(CustomLoggingList.class,
                            deployedObject.getSyslogServerLogFilter().getDataLogging().getCustomList().getUuid()) : null;
            final CustomLoggingList committedList =
                    committedObject != null
                            && committedObject.getSyslogServerLogFilter().getDataLogging().getCustomList() != null ?
                            context.fetchLatestEntity(CustomLoggingList.class, committedObject.getSyslogServerLogFilter()
                                    .getDataLogging().getCustomList().getUuid()) : null;

            // The old list line is removed before the new one is inserted, each only if data
            // logging was enabled on its side. A deployed list with the same name as the committed
            // one is still removed and then added again.
            if (deployedList != null
                    && deployedObject.getSyslogServerLogFilter().getDataLogging().getLoggingEnabled()) {
                commands.add(newCommand(deployedObject.getUuid(), REMOVE_OBJECT_GROUP_MEMBER,
                        String.format("%s%s%s", NO, LOGGING_TRAP, deployedList.getName())));
            }
            if (committedList != null
                    && committedObject.getSyslogServerLogFilter().getDataLogging().getLoggingEnabled()) {
                commands.add(newCommand(committedObject.getUuid(), INSERT_OBJECT_GROUP_MEMBER,
                        String.format("%s%s", LOGGING_TRAP, committedList.getName())));
            }
            return commands;
        }
    }

    /**
     * Turns the syslog servers of a settings object into host commands and diffs them. Each server
     * and its interface are resolved in the state of the side being built, and hosts whose
     * interface is degraded are dropped.
     */
    private static class SyslogServerCliUtils {
        private final DegradedDeployObjectsRepository degradedDeployObjectsRepository;

        private SyslogServerCliUtils(DegradedDeployObjectsRepository degradedDeployObjectsRepository) {
            this.degradedDeployObjectsRepository = degradedDeployObjectsRepository;
        }

        private List<CliCommand> buildEnableSyslogServersCommands(DeviceLogSettings logSettings,
                                                                  DeltaGenContext context) {
            // The enable path resolves the committed side at its latest state, while the disable
            // path below uses the deployed state.
            return createCommandsFor(logSettings, context, false)
                           .map(SyslogCommand::toEnableCommand)
                           .collect(Collectors.toList());
        }

        private List<CliCommand> buildDisableSyslogServersCommands(DeviceLogSettings logSettings,
                                                                   DeltaGenContext context) {
            return createCommandsFor(logSettings, context, true)
                           .map(SyslogCommand::toDisableCommand)
                           .collect(Collectors.toList());
        }

        private List<CliCommand> generateDelta(DeviceLogSettings committedObject,
                                               DeviceLogSettings deployedObject,
                                               DeltaGenContext context) {
            // Insertion-ordered sets keep the server order from createCommandsFor. Membership uses
            // SyslogCommand equality, which compares only interface name, address, protocol and
            // port. Example: a host moved from port 514 to 1514 appears in both differences, so
            // its new line is added and its old line removed; a change to any other server field
            // gives no command.
            Set<SyslogCommand> deployedCommands = createCommandsFor(deployedObject, context, true)
                                                          .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<SyslogCommand> committedCommands = createCommandsFor(committedObject, context, false)
                                                           .collect(Collectors.toCollection(LinkedHashSet::new));

            Set<SyslogCommand> newSyslogCommands = Sets.difference(committedCommands, deployedCommands);
            Set<SyslogCommand> removedSyslogCommands = Sets.difference(deployedCommands, committedCommands);

            // Adds come before removals in the returned list.
            List<CliCommand> commands = newSyslogCommands.stream()
                                               .map(SyslogCommand::toEnableCommand)
                                               .collect(Collectors.toList());
            removedSyslogCommands.stream()
                    .map(SyslogCommand::toDisableCommand)
                    .forEach(commands::add);

            return commands;
        }

        private Stream<SyslogCommand> createCommandsFor(final DeviceLogSettings settings,
                                                        final DeltaGenContext context,
                                                        final boolean deployed) {
            // The deployed flag selects the original or latest entity from the context, so a
            // server and its interface are read from the same side.
            final Set<SyslogServer> activeSyslogServers =
                    filterActiveSyslogServers(settings,
                            syslog -> context.fetchEntity(SyslogServer.class, syslog.getUuid(), deployed));
            return activeSyslogServers.stream()
                           .map(syslogServer -> {
                               AddressableNetworkInterface notMappedInterface = syslogServer.getDeviceInterface();
                               // A server with no interface keeps null here, which SyslogCommand
                               // renders as the management interface.
                               AddressableNetworkInterface syslogInterface = notMappedInterface == null
                                                                                     ? null
                                                                                     : context.fetchEntity(
                                                                                             AddressableNetworkInterface.class,
                                                                                             notMappedInterface.getUuid(),
                                                                                             deployed);
                               return new SyslogCommand(syslogServer, syslogInterface, settings);
                           });
        }

        private Set<SyslogServer> filterActiveSyslogServers(final DeviceLogSettings logSettings,
                                                            final Function<SyslogServer, SyslogServer> toActualStateMapper) {
            final Set<SyslogServer> allSyslogServers = logSettings.getSyslogServerLogFilter().getDataLogging()
                                                               .getSyslogServers();
            // The degraded check uses the interface of the resolved server. Collecting into a
            // TreeSet sorts by the servers' natural order and drops any servers that compare
            // equal.
            return allSyslogServers.stream()
                           .map(toActualStateMapper)
                           .filter(syslogServer -> !isInterfaceDegraded(syslogServer.getDeviceInterface()))
                           .collect(Collectors.toCollection(TreeSet::new));
        }

        private boolean isInterfaceDegraded(@Nullable AddressableNetworkInterface intf) {
            // A server with no interface is never treated as degraded.
            if (null == intf) {
                return false;
            }
            // The degraded set is read at generation time and applies to the deployed and
            // committed sides alike, so a host on a degraded interface gets neither an add nor a
            // removal.
            return degradedDeployObjectsRepository.getCurrentlyDegradedObjectUuids().contains(intf.getUuid());
        }
    }
}
