/*
 * Builds the logging buffer commands for a device by comparing the buffered logging settings being
 * deployed with those already deployed. The entry method reads the buffer from each side and works
 * out whether buffered logging is enabled there. It then appends the log level or custom list
 * lines first and the buffer size lines second, all to one shared list that it returns. A missing
 * settings object or missing buffer on either side counts as an absent, disabled buffer.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.devicesettings.logging;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.BufferedLogging;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;

import java.util.ArrayList;
import java.util.List;

public final class BufferedLoggingCli {

    /**
     * Either argument may be null, and this also serves first-time creation with a null deployed
     * side, so the result lists every line needed to reach the deploying state.
     */
    public static List<CliLine> generateCliWithDeployingObj(final DeviceLogSettings deployingEntity,
                                                            final DeviceLogSettings deployedEntity,
                                                            final DeltaCliRuntime deltaCliRuntime) {
        // A null settings object yields a null buffer, and each helper below checks for that
        // before reading fields.
        final BufferedLogging deployedBuffer = deployedEntity == null
                                               ? null
                                               : deployedEntity.getBufferedLogging();
        final BufferedLogging deployingBuffer = deployingEntity == null
                                                ? null
                                                : deployingEntity.getBufferedLogging();
        final List<CliLine> cliLines = new ArrayList<>();
        // False when the buffer is absent, so a missing buffer behaves like one with logging
        // switched off.
        final Boolean deployingBufferEnabled = deployingBuffer != null
                                               && deployingBuffer.getLoggingEnabled();
        final Boolean deployedBufferEnabled = deployedBuffer != null
                                              && deployedBuffer.getLoggingEnabled();
        // Level lines come before size lines in the output because both helpers append to the same
        // list in call order.
        generateLogLevelCli(cliLines, deployingBuffer, deployedBuffer, deltaCliRuntime, deployingBufferEnabled, deployedBufferEnabled);
        generateBufferSizeCli(cliLines, deployingBuffer, deployedBuffer, deployingBufferEnabled, deployedBufferEnabled);
        return cliLines;
    }

    /**
     * To generate the configure and unconfigure logging buffer-size command
     *
     * @param cliLines               -  List of CliLines
     * @param deployingEntity        -  Node deployingEntity
     * @param deployedEntity         -  Node deployedEntity
     * @param deployingBufferEnabled -  whether buffered logging is enabled in the deploying entity
     * @param deployedBufferEnabled  -  whether buffered logging is enabled in the deployed entity
     */
    private static void generateBufferSizeCli(final List<CliLine> cliLines,
                                              final BufferedLogging deployingEntity,
                                              final BufferedLogging deployedEntity,
                                              final Boolean deployingBufferEnabled,
                                              final Boolean deployedBufferEnabled) {
        // A missing size reads as 0, and 0 means no size command for that side.
        final Long deployingBufferSize = deployingEntity != null
                                        && deployingEntity.getBufferSize() != null
                                         ? deployingEntity.getBufferSize().longValue() : 0L;
        final Long deployedBufferSize = deployedEntity != null
                                        && deployedEntity.getBufferSize() != null
                                         ? deployedEntity.getBufferSize().longValue() : 0L ;

        // The deployed size is removed only if it was set and enabled and it either changes or
        // buffering is being turned off. For example, deployed 4096 enabled and deploying 8192
        // enabled gives "no logging buffer-size 4096" and then "logging buffer-size 8192".
        if (deployedBufferSize.longValue() != 0L &&  deployedBufferEnabled
                && (deployedBufferSize.longValue() != deployingBufferSize.longValue() || !deployingBufferEnabled) ) {
          cliLines.add(new CliLine(0, String.format("no logging buffer-size %d", deployedBufferSize)));
        }
        // The deploying size is added if it is set and enabled and it differs or was not enabled
        // before, so an unchanged enabled size emits nothing.
        if (deployingBufferSize.longValue() != 0L &&  deployingBufferEnabled
                && (deployedBufferSize.longValue() != deployingBufferSize.longValue() || !deployedBufferEnabled) ) {
          cliLines.add(new CliLine(0, String.format("logging buffer-size %d", deployingBufferSize)));
        }
    }

    /**
     * To generate the configure and unconfigure logging buffered command
     *
     * @param cliLines               -  List of CliLines
     * @param deployingEntity        -  Node deployingEntity
     * @param deployedEntity         -  Node deployedEntity
     * @param deltaCliRuntime        -  runtime used to resolve referenced entities
     * @param deployingBufferEnabled -  whether buffered logging is enabled in the deploying entity
     * @param deployedBufferEnabled  -  whether buffered logging is enabled in the deployed entity
     */
    private static void generateLogLevelCli(final List<CliLine> cliLines,
                                            final BufferedLogging deployingEntity,
                                            final BufferedLogging deployedEntity,
                                            final DeltaCliRuntime deltaCliRuntime,
                                            final Boolean deployingBufferEnabled,
                                            final Boolean deployedBufferEnabled) {
        // An empty string stands for no level, and it is only used when no custom list is
        // resolved.
        final String deployingLevel = deployingEntity != null
                     && deployingEntity.getLogLevel() != null
                     ? deployingEntity.getLogLevel().getCommandToken() : "";

        // The flag passed to the runtime is true for the deploying side and false for the deployed
        // side, matching the other resolve calls in this package.
        final CustomLoggingList deployingList = (deployingEntity == null ? null
                                      : deltaCliRuntime.
                                                 resolveReferencedEntity(deployingEntity.getCustomList(), true)) ;
        final CustomLoggingList deployedList = deployedEntity == null ? null
                                        : deltaCliRuntime.
                                                resolveReferencedEntity(deployedEntity.getCustomList(), false) ;

        // The removal line is emitted when buffering goes from enabled to disabled, and also
        // whenever the deployed side has a custom list, even if that list is unchanged.
        if (deployedBufferEnabled && !deployingBufferEnabled
                 || deployedList != null ) {
          cliLines.add(new CliLine(0, "no logging buffered", CliLine.CommandType.REMOVE_OBJECT_GROUP_MEMBER));
        }
        if (deployingBufferEnabled) {
          // A custom list takes precedence over a severity level, so when a list resolves the
          // level is ignored.
          if (deployingList != null) {
            cliLines.add(new CliLine(0, String.format("logging buffered %s", deployingList.getName()),
                                                      CliLine.CommandType.INSERT_OBJECT_GROUP_MEMBER));
          } else if (!deployingLevel.isEmpty()) {
            // With no list, a changed level on an already enabled buffer is written without a
            // preceding removal line.
            cliLines.add(new CliLine(0, String.format("logging buffered %s", deployingLevel)));
          }
        }
    }

}
