/*
 * Turns a time-range object into lists of CLI commands for creating, updating and deleting it on
 * deployment. Creation emits a top-level "time-range <name>" command, then sub-commands attached
 * to it. The first is at most one absolute line built from the effective start and end timestamps.
 * After it comes one periodic line for each recurrence that has a type. An update deletes the
 * deployed object and recreates it from the committed one instead of comparing fields. Date parts
 * are reformatted through two shared SimpleDateFormat instances.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DaysOfRecurrence;
import com.cisco.ngfw.onbox.models.Recurrence;
import com.cisco.ngfw.onbox.models.RecurrenceType;
import com.cisco.ngfw.onbox.models.TimeRangeObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeRangeObjectCliGenerator extends ConfigEntityCliGenerator<TimeRangeObject> {

    private static Logger logger = LoggerFactory.getLogger(TimeRangeObjectCliGenerator.class);

    /**
     * Four or more M letters give the full month name, so the output reads as day, full month
     * name, four-digit year, in the default locale.
     */
    private static final DateFormat SDF_DD_MMMMMMMMM_YYYY = new SimpleDateFormat("dd MMMMMMMMM yyyy");
    private static final DateFormat SDF_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");

    private static final String TIME_RANGE_STRING = "time-range";
    private static final String ABSOLUTE_STRING = "absolute";
    /**
     * The trailing space lets the recurrence text be appended directly after this prefix.
     */
    private static final String PERIODIC_STRING = "periodic ";
    private static final String SPACE = " ";
    private static final String START_STRING = "start";
    private static final String END_STRING = "end";
    private static final String TO_STRING = "to";

    @Override
    public List<CliCommand> generateCreateCliCommands(TimeRangeObject committedObject, DeltaGenContext context) {
        return generateCreateCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(TimeRangeObject committedObject, TimeRangeObject deployedObject, DeltaGenContext context) {
        return generateUpdateCommands(committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(TimeRangeObject deployedObject, DeltaGenContext context) {
        return generateDeleteCommands(deployedObject);
    }

    /**
     * The parent command is added first, and every sub-command is created from it via
     * newSubCommand, so they stay attached to it in list order.
     */
    private List<CliCommand> generateCreateCommands(TimeRangeObject committedObject) {

        List<CliCommand> cliCommands = new ArrayList<>();
        StringBuilder commandBuilder = new StringBuilder();

        commandBuilder.append(TIME_RANGE_STRING).append(SPACE).append(committedObject.getName());

        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                CommandType.NEW_OBJECT,
                commandBuilder.toString());

        cliCommands.add(command);

        StringBuilder subCommandBuilder = new StringBuilder();

        // "Started" is a marker value rather than a timestamp and produces no start clause.
        if (StringUtils.isNotBlank(committedObject.getEffectiveStartDateTime())
                && !committedObject.getEffectiveStartDateTime().equalsIgnoreCase("Started")) {

            // The timestamp is split on "T": index 0 is a yyyy-MM-dd date that gets reformatted,
            // and index 1 is the time, copied verbatim. For example "<date>T10:30" gives "absolute
            // start 10:30 <dd Month yyyy>".
            String[] startDateTimeArray = committedObject.getEffectiveStartDateTime().split("T");
            subCommandBuilder.append(ABSOLUTE_STRING).append(SPACE)
                    .append(START_STRING).append(SPACE)
                    .append(startDateTimeArray[1]).append(SPACE)
                    .append(convertDateFormat(startDateTimeArray[0]));
        }

        if (StringUtils.isNotBlank(committedObject.getEffectiveEndDateTime())
                && !committedObject.getEffectiveEndDateTime().equalsIgnoreCase("Never End")) {

            String[] endDateTimeArray = committedObject.getEffectiveEndDateTime().split("T");

            // An empty builder means no start clause was written, so the end opens its own
            // "absolute end ..." line. Otherwise it extends the start line into "absolute start
            // ... end ...".
            if (StringUtils.isBlank(subCommandBuilder)) {
                subCommandBuilder.append(ABSOLUTE_STRING).append(SPACE)
                        .append(END_STRING).append(SPACE)
                        .append(endDateTimeArray[1]).append(SPACE)
                        .append(convertDateFormat(endDateTimeArray[0]));
            } else {
                subCommandBuilder.append(SPACE).append(END_STRING).append(SPACE)
                        .append(endDateTimeArray[1]).append(SPACE)
                        .append(convertDateFormat(endDateTimeArray[0]));
            }

        }

        // This sub-command is emitted only when a start or end clause exists. If both values are
        // blank or markers, no absolute sub-command is produced.
        if (StringUtils.isNotBlank(subCommandBuilder)) {
            cliCommands.add(command.newSubCommand(subCommandBuilder.toString()));
        }

        StringBuilder recurrenceBuilder = null;

        if (CollectionUtils.isNotEmpty(committedObject.getRecurrenceList())) {
            for (Recurrence recurrence : committedObject.getRecurrenceList()) {
                // Recurrences without a type are skipped. Each remaining one becomes its own
                // "periodic ..." sub-command, built in a fresh builder.
                if (recurrence.getRecurrenceType() != null) {
                    recurrenceBuilder = new StringBuilder();
                    cliCommands.add(command.newSubCommand(recurrenceBuilder.append(PERIODIC_STRING).append(getTypedCliString(recurrence)).toString()));
                }
            }
        }

        return cliCommands;
    }

    /**
     * The delete commands come first, so the old object and all its absolute and periodic lines
     * are removed before the committed version is rebuilt.
     */
    private List<CliCommand> generateUpdateCommands(TimeRangeObject committedObject, TimeRangeObject deployedObject, DeltaGenContext context) {

        List<CliCommand> cliCommands = new ArrayList<>();
        cliCommands.addAll(generateDeleteCliCommands(deployedObject, context));
        cliCommands.addAll(generateCreateCommands(committedObject));

        return cliCommands;
    }

    private List<CliCommand> generateDeleteCommands(TimeRangeObject deployedObject) {

        // Builds a single "no time-range <name>" command keyed by the deployed object's uuid.
        return Collections.singletonList(
                CliCommand.newCommand(deployedObject.getUuid(),
                        CommandType.DELETE_OBJECT,
                        String.format("no %s %s", TIME_RANGE_STRING, deployedObject.getName()))
        );
    }

    /**
     * A daily interval lists each day value and then "start to end". For example, two days give
     * "d1 d2 08:00 to 17:00". A range gives "startDay startTime to endDay endTime". Any other type
     * yields an empty string.
     */
    private String getTypedCliString(Recurrence recurrence) {
        StringBuilder recurrenceStringCli = new StringBuilder();
        if (RecurrenceType.DAILY_INTERVAL.equals(recurrence.getRecurrenceType())) {
            for (DaysOfRecurrence dr : recurrence.getDays()) {
                recurrenceStringCli.append(dr.getValue()).append(SPACE);
            }
            recurrenceStringCli.append(recurrence.getDailyStartTime()).append(SPACE).
                    append(TO_STRING).append(SPACE).append(recurrence.getDailyEndTime());

        } else if (RecurrenceType.RANGE.equals(recurrence.getRecurrenceType())) {
            recurrenceStringCli.append(recurrence.getRangeStartDay().getValue()).append(SPACE).
                    append(recurrence.getRangeStartTime()).append(SPACE).append(TO_STRING).append(SPACE).
                    append(recurrence.getRangeEndDay().getValue()).append(SPACE).append(recurrence.getRangeEndTime());
        }
        return recurrenceStringCli.toString();
    }

    /**
     * Parses a yyyy-MM-dd string and reformats it with the full month name. On a ParseException
     * the error is logged and null is returned.
     */
    private String convertDateFormat(String toBeConverted) {

        String converted = null;

        try {
            converted = SDF_DD_MMMMMMMMM_YYYY.format(
                    SDF_YYYY_MM_DD.parse(toBeConverted));
        } catch (ParseException ex) {
            logger.error("Exception occured while parsing");
        }
        return converted;
    }
}
