/*
 * Validates time zone configuration objects when they are created or updated, and collects every
 * problem as a MessageData entry in one list instead of stopping at the first failure. Create and
 * update both run the same two stages: name checks through the injected CommonRules, then checks
 * on the zone id and on the optional daylight-saving settings. A daylight-saving block is either a
 * fixed date range or a weekly recurrence, and each has its own format, offset and ordering
 * checks. Helpers append to the shared list, and some later checks are skipped when that list
 * already holds errors.
 */
package com.cisco.ngfw.onbox.validators;

import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DayLightSavingDateRange;
import com.cisco.ngfw.onbox.models.DayLightSavingDayRecurrence;
import com.cisco.ngfw.onbox.models.TimeZoneObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class TimeZoneObjectValidator extends ConfigEntityValidator<TimeZoneObject> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZoneObjectValidator.class);

    /**
     * Supplies the reserved-keyword and duplicate-name rules; it is injected through the
     * constructor.
     */
    private CommonRules commonRules;

    @Autowired
    public TimeZoneObjectValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    @Override
    public List<MessageData> validateDependentChange(TimeZoneObject entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        // No cross validations for this type.
        return null;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, TimeZoneObject entity, ValidationContext context) {
        // A fresh list per call, so violations from one request never leak into another.
        List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        validateTimeZoneObject(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, TimeZoneObject entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();
        commonValidation(entity, context, constraintViolations);
        validateTimeZoneObject(entity, constraintViolations);
        return constraintViolations;
    }

    /**
     * Violations are added in place to the caller's list. The duplicate-name lookup runs only when
     * the reserved-keyword check added nothing, so a reserved name reports one error rather than
     * two.
     */
    private void commonValidation(TimeZoneObject entity, ValidationContext context, List<MessageData> constraintViolations) {
        // Reserved keyword check for name, then duplicate name check
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            // The duplicate search is scoped to ConfigEntity.class and passes the entity's own
            // uuid along with its name.
            constraintViolations.addAll(commonRules.checkForDuplicateName(ConfigEntity.class, entity.getName(), entity.getUuid(), context));
        }
    }

    private void validateTimeZoneObject(TimeZoneObject timeZoneObject, List<MessageData> constraintViolations) {
        // Check for valid TimeZoneId
        validatetimeZoneId(timeZoneObject, constraintViolations);

        // Check for dstDateRange and dstDayRecurrence if present
        DayLightSavingDateRange dstDateRange = timeZoneObject.getDstDateRange();
        DayLightSavingDayRecurrence dstDayRecurrence = timeZoneObject.getDstDayRecurrence();
        // ObjectUtils.isEmpty is true for null here, so this fires only when both settings are
        // set; the entity then gets one extra error at the TimeZoneObject level.
        if (!ObjectUtils.isEmpty(dstDateRange) && !ObjectUtils.isEmpty(dstDayRecurrence)) {
            addErrorDetails(timeZoneObject, constraintViolations, "VAL.timeZoneInvalidCustomSetting", "dstDateRange/dstDayRecurrence");
        }

        // Check for dstDateRange custom setting
        if (!ObjectUtils.isEmpty(dstDateRange)) {
            validateDSTDateRange(constraintViolations, dstDateRange);
        }
        // Check for dstDayRecurrence custom setting
        else if (!ObjectUtils.isEmpty(dstDayRecurrence)) {
            validatedstDayRecurrence(dstDayRecurrence, constraintViolations);
        }
    }

    /**
     * A blank id fails at once. Otherwise ZoneId.of must resolve it: a region such as
     * "Europe/Paris" passes, while an unknown region throws, is logged, and leaves zoneIdResolved
     * null, which records the same error key as the blank case.
     */
    private void validatetimeZoneId(TimeZoneObject timeZoneObject, List<MessageData> constraintViolations) {
        String timeZoneId = timeZoneObject.getTimeZoneId();
        if (StringUtils.isBlank(timeZoneId)) {
            addErrorDetails(timeZoneObject, constraintViolations, "VAL.timeZoneInvalidTimeZoneId", "timeZoneId");
        } else {
            ZoneId zoneIdResolved = null;
            try {
            zoneIdResolved = ZoneId.of(timeZoneId);
            } catch (Exception ex) {
                LOGGER.error(
                        "Invalid TimeZone Id. A valid UTC TimeZone ID must be provided for TimeZoneObject configuration.", ex);
            }
            
            if (zoneIdResolved == null) {
                addErrorDetails(timeZoneObject, constraintViolations, "VAL.timeZoneInvalidTimeZoneId", "timeZoneId");
            }
        }
    }

    /**
     * Both ends are always format-checked, so two bad strings yield two errors, one per field.
     */
    private void validateDSTDateRange(List<MessageData> constraintViolations, DayLightSavingDateRange dstDateRange) {
        String startDateTime = dstDateRange.getStartDateTime();
        String endDateTime = dstDateRange.getEndDateTime();

        // Check for valid  ISO-8601 date time format
        boolean isStartDateTimeValidISO = validateISOFormatForDateTime(dstDateRange, constraintViolations, startDateTime, "startDateTime");
        boolean isEndDateTimeValidISO = validateISOFormatForDateTime(dstDateRange, constraintViolations, endDateTime, "endDateTime");

        // Ordering is compared only when both strings parsed, because compareStartAndEndDateTime
        // calls LocalDateTime.parse again and would throw on bad input.
        if (isStartDateTimeValidISO && isEndDateTimeValidISO) {
            compareStartAndEndDateTime(startDateTime, endDateTime, dstDateRange, constraintViolations);
        }

        // Offset is optional; a null offset is skipped rather than reported.
        if (null != dstDateRange.getOffset()) {
            validateOffset(dstDateRange, constraintViolations, dstDateRange.getOffset(), "offset");

        }
    }

    private void compareStartAndEndDateTime(String startDateTime, String endDateTime, DayLightSavingDateRange dstDateRange,
            List<MessageData> constraintViolations) {
        LocalDateTime date1 = LocalDateTime.parse(startDateTime);
        LocalDateTime date2 = LocalDateTime.parse(endDateTime);

        // Equal start and end is rejected as well as a later start, so the range must have
        // positive length; the single error is attached to startDateTime.
        if (date1.compareTo(date2) > 0 || date1.compareTo(date2) == 0) {
            LOGGER.error("Invalid startDateTime.startDateTime is greater or equal to endDateTime");
            addErrorDetails(dstDateRange, constraintViolations, "VAL.timeZoneInvalidDate", "startDateTime");
        }
    }

    /**
     * Parses with the ISO local date-time form, a date then 'T' then a time with no zone. It both
     * records an error and returns false, so the caller can record the violation and also gate the
     * ordering check.
     */
    private boolean validateISOFormatForDateTime(Object obj, List<MessageData> constraintViolations, String dateTime, String errorField) {
        boolean validISOFormat = true;
        try {
            LocalDateTime.parse(dateTime);
        } catch (DateTimeParseException e) {
            LOGGER.error("Invalid ISO Format", e);
            validISOFormat = false;
            addErrorDetails(obj, constraintViolations, "VAL.timeZoneInvalidISODate", errorField);
        }
        return validISOFormat;
    }

    /**
     * The third argument is the object the message refers to: the TimeZoneObject for id and
     * conflict errors, or the daylight-saving sub-object for errors found inside it.
     */
    private void addErrorDetails(Object obj, List<MessageData> constraintViolations, String errorMsg, String errorField) {
        MessageData violationData = new MessageData(errorMsg, errorField, obj);
        constraintViolations.add(violationData);
    }

    private void validatedstDayRecurrence(DayLightSavingDayRecurrence dstDayRecurrence, List<MessageData> constraintViolations) {
        String startTime = dstDayRecurrence.getStartTime();
        String endTime = dstDayRecurrence.getEndTime();

        // Check for valid  ISO-8601 time format
        validateISOFormatForTime(dstDayRecurrence, constraintViolations, startTime, "startTime");
        validateISOFormatForTime(dstDayRecurrence, constraintViolations, endTime, "endTime");

        if (null != dstDayRecurrence.getOffset()) {
            validateOffset(dstDayRecurrence, constraintViolations, dstDayRecurrence.getOffset(), "offset");
        }

        // The size test covers the whole shared list, not just this block, so an earlier name or
        // zone id error also skips the ordering check. It also guarantees the times parsed before
        // the split on ':' in getTimeConfigurationdstDayRecurrence.
        if (constraintViolations.size() == 0) {
            compareTimeConfigurationdstDayRecurrence(dstDayRecurrence, constraintViolations);

        }
    }

    /**
     * Both ends are built on the current year. Start month 10 and end month 3 would put the end
     * before the start, so the end is moved one year later and the pair counts as spanning the new
     * year.
     */
    private void compareTimeConfigurationdstDayRecurrence(DayLightSavingDayRecurrence dstDayRecurrence,
            List<MessageData> constraintViolations) {

        Calendar startTimeConfiguration = getTimeConfigurationdstDayRecurrence(dstDayRecurrence.getStartWeek().getValue(),
                dstDayRecurrence.getStartMonth().getValue(), dstDayRecurrence.getStartDayOfWeek().getValue(),
                dstDayRecurrence.getStartTime());

        Calendar endTimeConfiguration = getTimeConfigurationdstDayRecurrence(dstDayRecurrence.getEndWeek().getValue(),
                dstDayRecurrence.getEndMonth().getValue(), dstDayRecurrence.getEndDayOfWeek().getValue(),
                dstDayRecurrence.getEndTime());
        // A start month later than the end month means the recurrence ends in the following year.
        if (dstDayRecurrence.getStartMonth().getValue() > dstDayRecurrence.getEndMonth().getValue()) {
            endTimeConfiguration.add(Calendar.YEAR, 1);
        }
        // Only a strictly later start is rejected; identical start and end settings pass, unlike
        // the date range.
        if (startTimeConfiguration.getTime().after(endTimeConfiguration.getTime())) {
            addErrorDetails(dstDayRecurrence, constraintViolations, "VAL.timeZoneInvalidTimeConfigurationDayRecurrence",
                    "dstDayRecurrence");

        }
    }

    /**
     * Starts from the current instant in the default zone and locale, then overwrites the
     * week-of-month, month, day-of-week, hour and minute fields. The values go in unchanged, so
     * they must already use Calendar's numbering, in which MONTH counts from zero.
     */
    private Calendar getTimeConfigurationdstDayRecurrence(int weekOfMonth, int month, int dayOfWeek, String time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.WEEK_OF_MONTH, weekOfMonth);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // For "02:30" the hour becomes 2 and the minute 30; any seconds part of the string is
        // ignored.
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time.split(":")[0]));
        cal.set(Calendar.MINUTE, Integer.valueOf(time.split(":")[1]));
        cal.set(Calendar.SECOND, 0);

        return cal;
    }

    private void validateOffset(Object obj, List<MessageData> constraintViolations, Integer offSet, String errorField) {
        // Accepted range is 1 to 1440 inclusive: 60 passes, while 0 or 1441 adds one error for the
        // offset field.
        if (offSet < 1 || offSet > 1440) {
            addErrorDetails(obj, constraintViolations, "VAL.timeZoneInvalidOffset", errorField);
        }
    }

    /**
     * LocalTime.parse accepts ISO times such as "02:00" or "02:00:30"; unlike the date-time
     * helper, a parse failure here is recorded without being logged.
     */
    private void validateISOFormatForTime(DayLightSavingDayRecurrence dstDayRecurrence, List<MessageData> constraintViolations,
            String time, String errorField) {
        try {
            LocalTime.parse(time);
        } catch (DateTimeParseException ex) {
            addErrorDetails(dstDayRecurrence, constraintViolations, "VAL.timeZoneInvalidISOTime", errorField);
        }
    }
}
