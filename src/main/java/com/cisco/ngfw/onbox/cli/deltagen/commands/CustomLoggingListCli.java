/*
 * Produces logging list commands for one custom logging list from the deploying and deployed
 * states held by the generic base class. A delete removes the deployed list by name. A create, or
 * any non-delete action with no deployed copy, writes one line per message range and one per
 * severity/class criterion. An edit compares the name and both criteria sets, and on any
 * difference it deletes the old list and rewrites the whole new one instead of patching single
 * entries.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingList;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListLogLevel;
import com.cisco.ngfw.onbox.models.devicesettings.CustomLoggingListMessage;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.collect.Sets;

public class CustomLoggingListCli extends GenericDeployingObjectCli<CustomLoggingList> {

    private static final String LOGGING_LIST_CLI = "logging list";
    private static final String MESSAGE_CLI = "message";
    private static final String LEVEL_CLI = "level";
    private static final String CLASS_CLI = "class";

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // A delete with no deployed copy emits nothing, because no deployed list exists to remove.
        if (deployingAction == ActionType.DEL) {
            if (deployedObject != null) {
                generateDeleteLines(deltaCliRuntime);
            }
        } else if (deployingAction == ActionType.CREATE || deployedObject == null) {
            generateCreateLines(deltaCliRuntime);
        } else {
            generateEditLines(deltaCliRuntime);
        }
    }

    private void generateCreateLines(DeltaCliRuntime deltaCliRuntime) {
        generateCreateOrUpdateLines(deltaCliRuntime, true);
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {
        generateCreateOrUpdateLines(deltaCliRuntime, false);
    }

    private void generateCreateOrUpdateLines(DeltaCliRuntime deltaCliRuntime, boolean isCreate) {
        boolean addDeltaCli = false;
        // Set differences in both directions catch added and removed criteria, and a rename alone
        // also triggers the rewrite; an edit with no differences emits no lines.
        if (!isCreate && (!deployingObject.getName().equals(deployedObject.getName())
                || Sets.difference(deployingObject.getMessagesCriteria(), deployedObject
                        .getMessagesCriteria()).size() > 0
                || Sets.difference(deployedObject.getMessagesCriteria(), deployingObject
                        .getMessagesCriteria()).size() > 0
                || Sets.difference(deployingObject.getLogClassCriteria(), deployedObject
                        .getLogClassCriteria()).size() > 0
                || Sets.difference(deployedObject.getLogClassCriteria(), deployingObject
                        .getLogClassCriteria()).size() > 0)) {
            addDeltaCli = true;

            // The old list is removed under its deployed name, so on a rename the old name is
            // dropped before the lines for the new name are added.
            deltaCliRuntime.getCliLines().add(
                    new CliLine(0, String.format("%s%s %s", "no ", LOGGING_LIST_CLI, deployedObject.getName()),
                            CliLine.CommandType.DELETE_OBJECT));
        }
        if (addDeltaCli || isCreate) {
            for (CustomLoggingListMessage message : deployingObject.getMessagesCriteria()) {
                StringBuilder sb = new StringBuilder();
                // Example: a list named audit with start 100 and end 200 gives "logging list audit
                // message 100-200"; a null end leaves only "100".
                sb.append(String.format("%s %s %s %d", LOGGING_LIST_CLI, deployingObject.getName(), MESSAGE_CLI, message.getMessageStartId()));
                if (message.getMessageEndId() != null) {
                    sb.append("-");
                    sb.append(message.getMessageEndId());
                }
                deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.NEW_OBJECT));
            }

            for (CustomLoggingListLogLevel level : deployingObject.getLogClassCriteria()) {
                StringBuilder sb = new StringBuilder(String.format("%s %s %s %s", LOGGING_LIST_CLI, deployingObject.getName(), LEVEL_CLI, level
                        .getSeverityLogLevel().getCommandToken()));
                // The class is optional; without one the line ends at the severity token.
                if (level.getClassName() != null) {
                    sb.append(String.format(" %s ", CLASS_CLI));
                    sb.append(level.getClassName().getCommandToken());
                }

                deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.NEW_OBJECT));
            }
        }
    }

    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
        // Uses the deployed name, because the deploying side may not exist on a delete.
        StringBuilder sb = new StringBuilder(String.format("%s%s ", "no ", LOGGING_LIST_CLI));
        sb.append(deployedObject.getName());
        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.DELETE_OBJECT));
    }
}
