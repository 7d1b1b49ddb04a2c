/*
 * Generates LINA "logging list" CLI commands for a custom logging list entity. A create emits one
 * line per message-ID criterion and one per severity/class criterion. A delete emits a single "no
 * logging list NAME". An update compares name and both criteria sets. If nothing differs it emits
 * no commands; otherwise it deletes the deployed list by its old name and re-emits every create
 * line from the committed object.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.devicesettings.logging;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListLogLevel;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListMessage;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomLoggingListCliGenerator extends ConfigEntityCliGenerator<CustomLoggingList> {

    private static final String LOGGING_LIST_CLI = "logging list";
    private static final String MESSAGE_CLI      = "message";
    private static final String LEVEL_CLI        = "level";
    private static final String CLASS_CLI        = "class";
    private static final String NO               = "no ";

    @Override
    public List<CliCommand> generateCreateCliCommands(CustomLoggingList committedObject, DeltaGenContext context) {
        return generateCreateOrUpdateLines(true, committedObject, null);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(CustomLoggingList committedObject, CustomLoggingList deployedObject,
            DeltaGenContext context) {
        return generateCreateOrUpdateLines(false, committedObject, deployedObject);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(CustomLoggingList deployedObject, DeltaGenContext context) {
        // The format yields "no logging list " followed by the deployed name, which is the name
        // present on the device.
        return Collections.singletonList(CliCommand.newCommand(deployedObject.getUuid(), CommandType.DELETE_OBJECT,
                String.format("%s%s ", NO, LOGGING_LIST_CLI) + deployedObject.getName()));
    }

    private List<CliCommand> generateCreateOrUpdateLines(boolean isCreate, final CustomLoggingList committedObject,
            final CustomLoggingList deployedObject) {
        List<CliCommand> commands = new ArrayList<>();

        boolean addDeltaCli = false;
        // Sets.difference is one-sided, so each set is compared in both directions. For example,
        // committed {a} against deployed {a, b} gives an empty first difference but {b} for the
        // second, which still counts as a change.
        if (!isCreate) {
            // Don't generate delta CLI if there is no change
            if (!committedObject.getName().equals(deployedObject.getName())
                    || Sets.difference(committedObject.getMessagesCriteria(), deployedObject.getMessagesCriteria())
                            .size() > 0
                    || Sets.difference(deployedObject.getMessagesCriteria(), committedObject.getMessagesCriteria())
                            .size() > 0
                    || Sets.difference(committedObject.getLogClassCriteria(), deployedObject.getLogClassCriteria())
                            .size() > 0
                    || Sets.difference(deployedObject.getLogClassCriteria(), committedObject.getLogClassCriteria())
                            .size() > 0) {
                addDeltaCli = true;

                // If this is an update then first remove the existing object
                commands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.DELETE_OBJECT,
                        String.format("%s%s %s", NO, LOGGING_LIST_CLI, deployedObject.getName())));
            }
        }

        // Create
        if (addDeltaCli || isCreate) {
            for (CustomLoggingListMessage m : committedObject.getMessagesCriteria()) {
                StringBuilder sb = new StringBuilder();
                // Builds "logging list NAME message START", and appends "-END" when an end ID is
                // present. For example, start 100 and end 105 give "logging list NAME message
                // 100-105".
                sb.append(String.format("%s %s %s %d", LOGGING_LIST_CLI, committedObject.getName(), MESSAGE_CLI,
                        m.getMessageStartId()));

                if (m.getMessageEndId() != null) {
                    sb.append("-");
                    sb.append(m.getMessageEndId());
                }

                commands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.NEW_OBJECT, sb.toString()));
            }

            for (CustomLoggingListLogLevel ll : committedObject.getLogClassCriteria()) {
                // Builds "logging list NAME level TOKEN", adding " class TOKEN" when a class name
                // is set.
                StringBuilder sb = new StringBuilder(String.format("%s %s %s %s", LOGGING_LIST_CLI,
                        committedObject.getName(), LEVEL_CLI, ll.getSeverityLogLevel().getCommandToken()));

                if (ll.getClassName() != null) {
                    sb.append(String.format(" %s ", CLASS_CLI));
                    sb.append(ll.getClassName().getCommandToken());
                }

                commands.add(CliCommand.newCommand(committedObject.getUuid(), CommandType.NEW_OBJECT, sb.toString()));
            }
        }

        return commands;
    }
}
