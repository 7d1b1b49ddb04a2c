/*
 * Turns a time zone setting's referenced time zone object into CLI lines: one "time-range
 * timezone" line carrying the zone's raw UTC offset, then at most one summer-time line built from
 * either a fixed date range or a weekday recurrence. The create path re-reads the object's latest
 * version from the delta context and emits NEW_OBJECT commands. The delete path re-reads the
 * original version and emits the same lines prefixed with "no" as DELETE_OBJECT commands. Update
 * puts the deployed object's deletions before the committed object's creations, and a null time
 * zone object contributes no commands.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DayLightSavingDateRange;
import com.cisco.ngfw.onbox.models.DayLightSavingDayRecurrence;
import com.cisco.ngfw.onbox.models.TimeZoneObject;
import com.cisco.ngfw.onbox.models.TimeZoneSetting;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeZoneSettingCliGenerator extends ConfigEntityCliGenerator<TimeZoneSetting> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneSettingCliGenerator.class);

    /**
     * Generates time zone and day light saving configuration. No trailing spaces will be there.
     * "time-range": Time zone to be set.
     * "summer-time": This is used to configure day light saving.
     *
     * Example :
     * time-range timezone tzName -8 0
     * time-range summer-time tzName date Mar 11 2018 01:00 Nov 04 2018 01:00 1
     * OR
     * time-range summer-time tzName recurring 2 Sunday Mar 02:00 1 Sunday Nov 02:00 1
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(TimeZoneSetting committedObject, DeltaGenContext deltaGenContext) {
        // Without a referenced time zone object there is nothing to configure, so an empty list is
        // returned.
        if (committedObject.getTimeZoneObject() != null) {
            return generateCreateCommands(committedObject.getUuid(), committedObject.getTimeZoneObject(), deltaGenContext);
        }
        return Collections.emptyList();
    }

    /**
     * Order is important for generating CLIs.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(TimeZoneSetting committedObject, TimeZoneSetting deployedObject, DeltaGenContext deltaGenContext) {
        List<CliCommand> cliCommands = new ArrayList<>();
        /**
         * Delete old commands first.
         */
        if (deployedObject.getTimeZoneObject() != null) {
            // Both old and new lines use the fixed name tzName, so the "no" lines are added first
            // and the new lines follow in the returned order.
            cliCommands.addAll(generateDeleteCommands(deployedObject.getUuid(), deployedObject.getTimeZoneObject(), deltaGenContext));
        }

        if (committedObject.getTimeZoneObject() != null) {
            cliCommands.addAll(generateCreateCommands(committedObject.getUuid(), committedObject.getTimeZoneObject(), deltaGenContext));
        }
        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(TimeZoneSetting deployedObject, DeltaGenContext deltaGenContext) {
        if (deployedObject.getTimeZoneObject() != null) {
            return generateDeleteCommands(deployedObject.getUuid(), deployedObject.getTimeZoneObject(), deltaGenContext);
        }
        return Collections.emptyList();
    }

    private List<CliCommand> generateCreateCommands(String ownerUuid, TimeZoneObject timeZoneObject,
            DeltaGenContext deltaGenContext) {

        List<CliCommand> cliCommands = new ArrayList<>();
        // Only the UUID of the passed object is used; every field written below comes from the
        // entity the context returns for that UUID.
        timeZoneObject = (TimeZoneObject) (Object) deltaGenContext.fetchLatestEntity(TimeZoneObject.class, timeZoneObject.getUuid());

        String tzLine = generateTimeZoneLine(timeZoneObject);
        cliCommands.add(CliCommand.newCommand(ownerUuid, CommandType.NEW_OBJECT, tzLine));

        generateCommonDayLightSavingLines(ownerUuid, TimeZoneCliConstants.TIME_RANGE, cliCommands, timeZoneObject);

        return cliCommands;
    }

    private List<CliCommand> generateDeleteCommands(String ownerUuid, TimeZoneObject timeZoneObject,
            DeltaGenContext deltaGenContext) {

        List<CliCommand> cliCommands = new ArrayList<>();
        // Delete lines are built from the entity fetchOriginalEntity returns rather than the
        // latest one, so they carry the values the create path wrote earlier.
        timeZoneObject = (TimeZoneObject) (Object) deltaGenContext.fetchOriginalEntity(TimeZoneObject.class, timeZoneObject.getUuid());

        String tzLine = generateTimeZoneLine(timeZoneObject);
        // Negates the whole time zone line, e.g. "no time-range timezone tzName -8 0".
        StringBuilder sb = new StringBuilder(TimeZoneCliConstants.NO).append(TimeZoneCliConstants.SPACE).append(tzLine);
        cliCommands.add(CliCommand.newCommand(ownerUuid, CommandType.DELETE_OBJECT, sb.toString()));

        generateCommonDayLightSavingLines(ownerUuid, TimeZoneCliConstants.NO_TIME_RANGE, cliCommands, timeZoneObject);
        return cliCommands;
    }

    private String generateTimeZoneLine(TimeZoneObject timeZoneObject) {

        StringBuilder sb = new StringBuilder(TimeZoneCliConstants.TIME_RANGE);

        // The JDK maps an unknown ID to GMT, which yields offset "0 0"; the raw offset never
        // includes daylight saving.
        TimeZone timezone = TimeZone.getTimeZone(timeZoneObject.getTimeZoneId());
        int timeInMilliseconds = timezone.getRawOffset();
        // Java's remainder keeps the sign: -28,800,000 ms gives 0 minutes and -8 hours ("-8 0"),
        // while -12,600,000 ms gives -210 % 60 = -30 minutes and -3 hours ("-3 -30").
        int minutes = (timeInMilliseconds / (60 * 1000)) % 60;
        int hours = (timeInMilliseconds / (60 * 60 * 1000)) % 24;
        sb.append(TimeZoneCliConstants.SPACE).append(TimeZoneCliConstants.TIME_ZONE)
          .append(TimeZoneCliConstants.SPACE).append(TimeZoneCliConstants.TIME_ZONE_OBJECT_NAME)
          .append(TimeZoneCliConstants.SPACE).append(hours).append(TimeZoneCliConstants.SPACE).append(minutes);
        return sb.toString();
    }

    private void generateCommonDayLightSavingLines(String ownerUuid, String prefix, List<CliCommand> cliCommands, TimeZoneObject timeZoneObject) {

        StringBuilder commonCliSb = new StringBuilder(prefix);
        commonCliSb.append(TimeZoneCliConstants.SPACE).append(TimeZoneCliConstants.SUMMER_TIME).append(TimeZoneCliConstants.SPACE).append(TimeZoneCliConstants.TIME_ZONE_OBJECT_NAME).append(TimeZoneCliConstants.SPACE);
        // The prefix string alone decides whether summer-time lines are deletions or creations.
        CommandType commandType = StringUtils.equals(prefix, TimeZoneCliConstants.NO_TIME_RANGE) ? CommandType.DELETE_OBJECT : CommandType.NEW_OBJECT;
        //date range
        if (Objects.nonNull(timeZoneObject.getDstDateRange())) {
            String dstRange = generateDayLightSavingLineForRange(timeZoneObject);
            cliCommands.add(CliCommand.newCommand(ownerUuid, commandType, commonCliSb.append(dstRange).toString()));
        }
        //set day light saving time duration as day recurrence
        else if (Objects.nonNull(timeZoneObject.getDstDayRecurrence())) {
            String dstRecurrence = generateDayLightSavingLineForRecurrence(timeZoneObject);
            cliCommands.add(CliCommand.newCommand(ownerUuid, commandType, commonCliSb.append(dstRecurrence).toString()));
        }
    }

    private String generateDayLightSavingLineForRange(TimeZoneObject timeZoneObject) {

        StringBuilder dstRangeSb = new StringBuilder();
        DayLightSavingDateRange dstDateRange = timeZoneObject.getDstDateRange();
        // Each date-time is split at "T", e.g. "2018-03-11T01:00" into "2018-03-11" and "01:00"; a
        // value without "T" has no second element and indexing it throws.
        String[] startDateTimeArray = splitDateTime(dstDateRange.getStartDateTime());
        String[] endDateTimeArray = splitDateTime(dstDateRange.getEndDateTime());
        dstRangeSb.append(TimeZoneCliConstants.DATE).append(TimeZoneCliConstants.SPACE)
                  .append(convertDateFormat(startDateTimeArray[0])).append(TimeZoneCliConstants.SPACE).append(startDateTimeArray[1]).append(TimeZoneCliConstants.SPACE)
                  .append(convertDateFormat(endDateTimeArray[0])).append(TimeZoneCliConstants.SPACE).append(endDateTimeArray[1]);

        // The trailing offset, e.g. the final "1" in "...Nov 04 2018 01:00 1", is written only
        // when present.
        if (dstDateRange.getOffset() != null) {
            dstRangeSb.append(TimeZoneCliConstants.SPACE).append(dstDateRange.getOffset());
        }

        return dstRangeSb.toString();
    }

    private String[] splitDateTime(String dateTime) {
        // The argument is a regex; the time part after "T" is copied verbatim, so seconds, if
        // stored, reach the CLI line.
        return dateTime.split("T");
    }

    /**
     * [ e.g. yyyy-MM-dd format to MMM dd yyyy ]
     */
    private String convertDateFormat(String toBeConverted) {

        // On a ParseException the error is logged and null is returned, which StringBuilder
        // appends as the text "null".
        String converted = null;
        try {
            converted = TimeZoneCliConstants.SDF_MMM_DD_YYYY.format(TimeZoneCliConstants.SDF_YYYY_MM_DD.parse(toBeConverted));
        } catch (ParseException ex) {
            LOGGER.error("Exception occurred while parsing.");
        }

        return converted;
    }

    private String generateDayLightSavingLineForRecurrence(TimeZoneObject timeZoneObject) {

        StringBuilder dstRecurrenceSb = new StringBuilder();
        DayLightSavingDayRecurrence dstDayRecurrence = timeZoneObject.getDstDayRecurrence();
        // Week values are taken from the enum's numeric value and compared as strings below.
        String startWeek = Integer.toString((dstDayRecurrence.getStartWeek().getValue()));
        String endWeek = Integer.toString(dstDayRecurrence.getEndWeek().getValue());

        //A week value of 5 is written as "last" for the CLI.
        if (StringUtils.equals(startWeek, "5")) {
            startWeek = TimeZoneCliConstants.LAST;
        }

        if (StringUtils.equals(endWeek, "5")) {
            endWeek = TimeZoneCliConstants.LAST;
        }

        // week, day_of_week, month, time, week, day_of_week, month, time
        //dstOffset
        dstRecurrenceSb.append(TimeZoneCliConstants.RECURRING).append(TimeZoneCliConstants.SPACE).append(startWeek).append(TimeZoneCliConstants.SPACE)
                       .append(StringUtils.capitalize(dstDayRecurrence.getStartDayOfWeek().name().toLowerCase())).append(TimeZoneCliConstants.SPACE)
                       .append(StringUtils.capitalize(dstDayRecurrence.getStartMonth().name().toLowerCase())).append(TimeZoneCliConstants.SPACE)
                       .append(dstDayRecurrence.getStartTime()).append(TimeZoneCliConstants.SPACE)
                       .append(endWeek).append(TimeZoneCliConstants.SPACE)
                       .append(StringUtils.capitalize(dstDayRecurrence.getEndDayOfWeek().name().toLowerCase())).append(TimeZoneCliConstants.SPACE)
                       .append(StringUtils.capitalize(dstDayRecurrence.getEndMonth().name().toLowerCase())).append(TimeZoneCliConstants.SPACE)
                       .append(dstDayRecurrence.getEndTime());

        // As with the date range, the offset is appended only when set, after the end time.
        if (dstDayRecurrence.getOffset() != null) {
            dstRecurrenceSb.append(TimeZoneCliConstants.SPACE).append(dstDayRecurrence.getOffset());
        }

        return dstRecurrenceSb.toString();
    }
}
