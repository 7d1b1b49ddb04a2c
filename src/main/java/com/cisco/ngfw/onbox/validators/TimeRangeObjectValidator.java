/*
 * Validates time-range objects on create and update, appending every breach to one shared message
 * list instead of stopping at the first, so one request can report several problems. Both paths
 * run the same sequence: name rules, then the effective start and end date-times, then each
 * recurrence entry. A daily-interval recurrence needs days plus a daily start and end time, and
 * every other type is checked as a range that needs start and end days and times. Format parsing
 * and order comparison run only once the values they need are present and well-formed, so a
 * missing field yields one message rather than a cascade.
 */
package com.cisco.ngfw.onbox.validators;

import com.cisco.ngfw.onbox.backend.validators.ConfigEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DaysOfRecurrence;
import com.cisco.ngfw.onbox.models.Recurrence;
import com.cisco.ngfw.onbox.models.RecurrenceType;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeRangeObjectValidator extends ConfigEntityValidator<TimeRangeObject> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeRangeObjectValidator.class);
    private CommonRules commonRules;

    @Autowired
    public TimeRangeObjectValidator(CommonRules commonRules) {
        this.commonRules = commonRules;
    }

    /**
     * Adds no checks when a related entity changes, and the result is null rather than an empty
     * list.
     */
    @Override
    public List<MessageData> validateDependentChange(TimeRangeObject entity, ConfigEntity target,
                                                     String relName, int traversalDepth,
                                                     ValidationContext context) {
        return null;
    }

    /**
     * Create and update run identical checks, and the action argument is not consulted.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, TimeRangeObject entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, TimeRangeObject entity,
                                               ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<>();

        commonValidation(entity, context, constraintViolations);
        isValid(entity, constraintViolations);

        return constraintViolations;
    }

    /**
     * Callers always pass a fresh list, so it is empty here only if the reserved-keyword check
     * added nothing. This means the duplicate-name lookup is skipped once a keyword message
     * exists.
     */
    private void commonValidation(TimeRangeObject entity, ValidationContext context, List<MessageData> constraintViolations) {
        // Name cannot contain reserved keyword
        commonRules.checkNameUseReservedKeyWord(entity, entity.getName(), constraintViolations);
        if (constraintViolations.isEmpty()) {
            // Check the name is unique among config entities.
            constraintViolations.addAll(commonRules.checkForDuplicateName(ConfigEntity.class, entity.getName(), entity.getUuid(), context));
        }
    }

    /**
     * Date-time checks run first, then each recurrence in list order. A null or empty recurrence
     * list is accepted with no message.
     */
    private void isValid(TimeRangeObject timeRangeObject, List<MessageData> constraintViolations) {
        validateDateTime(timeRangeObject, constraintViolations);

        List<Recurrence> recurrenceList = timeRangeObject.getRecurrenceList();
        if (CollectionUtils.isNotEmpty(recurrenceList)) {
            recurrenceList.forEach(recurrence -> validateRecurrence(recurrence, constraintViolations));
        }
    }

    /**
     * Either bound may be blank or hold its placeholder ("Started" for the start, "Never End" for
     * the end), and either case skips parsing that bound. The order check runs only when both
     * bounds parsed, so a placeholder on either side disables it.
     */
    private void validateDateTime(TimeRangeObject timeRangeObject, List<MessageData> constraintViolations) {
        final String startDateTime = timeRangeObject.getEffectiveStartDateTime();
        boolean isStartDateTimeValidISO = false;
        boolean isEndDateTimeValidISO = false;
        if (isValidDateTime(startDateTime, "effectiveStartDateTime")) {
            isStartDateTimeValidISO = validateISOFormatForDateTime(timeRangeObject, constraintViolations,
                    startDateTime, "effectiveStartDateTime");
        }

        final String endDateTime = timeRangeObject.getEffectiveEndDateTime();
        if (isValidDateTime(endDateTime, "effectiveEndDateTime")) {
            isEndDateTimeValidISO = validateISOFormatForDateTime(timeRangeObject, constraintViolations,
                    endDateTime, "effectiveEndDateTime");
        }

        // compare when both have valid ISO Formats.
        if (isStartDateTimeValidISO && isEndDateTimeValidISO) {
            compareStartAndEndDateTime(startDateTime, endDateTime, timeRangeObject, constraintViolations);
        }
    }

    /**
     * LocalDateTime.parse expects ISO local date-time text, meaning a date, a 'T' and a time with
     * no zone or offset. A value ending in Z or an offset is therefore reported here as an invalid
     * ISO date.
     */
    private boolean validateISOFormatForDateTime(Object obj, List<MessageData> constraintViolations,
                                                 String dateTime, String errorField) {
        boolean validISOFormat = true;
        try {
            LocalDateTime.parse(dateTime);
        }
        catch (DateTimeParseException e) {
            LOGGER.error("Invalid ISO Format", e);
            validISOFormat = false;
            addErrorDetails(obj, constraintViolations, "VAL.timeRangeInvalidISODate", errorField);
        }
        return validISOFormat;
    }

    /**
     * Returns true when the value still needs parsing, meaning it is non-blank and not its field's
     * placeholder. Any field name other than effectiveStartDateTime is matched against the "Never
     * End" placeholder.
     */
    private boolean isValidDateTime(String dateTime, String dateTimeField) {
        String defaultValue = StringUtils.equals("effectiveStartDateTime", dateTimeField)
                ? "Started" : "Never End";
        return (StringUtils.isNotBlank(dateTime) && !StringUtils.equals(dateTime, defaultValue));
    }

    /**
     * Each message carries the key, the offending field name and the object it belongs to, which
     * is either the time-range object or a single recurrence.
     */
    private void addErrorDetails(Object obj, List<MessageData> constraintViolations, String errorMsg, String errorField) {
        MessageData violationData = new MessageData(errorMsg, errorField, obj);
        constraintViolations.add(violationData);
    }

    /**
     * Both strings are already known to parse, because validateDateTime calls this only after both
     * succeed. Start must be strictly earlier than end, so equal values are rejected too, and the
     * message is attached to the start field.
     */
    private void compareStartAndEndDateTime(String startDateTime, String endDateTime,
                                            TimeRangeObject timeRangeObject, List<MessageData> constraintViolations) {
        final LocalDateTime date1 = LocalDateTime.parse(startDateTime);
        final LocalDateTime date2 = LocalDateTime.parse(endDateTime);

        if ((date1.compareTo(date2) > 0) || (date1.compareTo(date2) == 0)) {
            LOGGER.error("Invalid effectiveStartDateTime/effectiveEndDateTime. effectiveStartDateTime " +
                    "is greater or equal to effectiveEndDateTime");
            addErrorDetails(timeRangeObject, constraintViolations, "VAL.timeRangeInvalidDate",
                    "effectiveStartDateTime");
        }
    }

    /**
     * The type is matched by its string form, so any type other than DAILY_INTERVAL gets the range
     * checks.
     */
    private void validateRecurrence(Recurrence recurrence, List<MessageData> constraintViolations) {
        if (StringUtils.equals("DAILY_INTERVAL", recurrence.getRecurrenceType().toString())) {
            validateDailyInterval(recurrence, constraintViolations);
        } else {
            validateRange(recurrence, constraintViolations);
        }
    }

    /**
     * An empty or null days list is reported but does not stop the time checks, so one recurrence
     * can yield several messages under the same key.
     */
    private void validateDailyInterval(Recurrence recurrence, List<MessageData> constraintViolations) {
        if (CollectionUtils.isEmpty(recurrence.getDays())) {
            addErrorDetails(recurrence, constraintViolations, "VAL.timeRangeInvalidDailyInterval",
                    "days");
        }

        final boolean isStartTimeValid = isValidTime(recurrence, recurrence.getDailyStartTime(), constraintViolations,
                "VAL.timeRangeInvalidDailyInterval", "dailyStartTime");
        final boolean isEndTimeValid = isValidTime(recurrence, recurrence.getDailyEndTime(), constraintViolations,
                "VAL.timeRangeInvalidDailyInterval", "dailyEndTime");

        // check format and order only when both times are present.
        if (isStartTimeValid && isEndTimeValid) {
            validateAndCompareTime(recurrence, constraintViolations);
        }
    }

    /**
     * Returns false and records a message only for null, empty or whitespace-only text. Whether
     * the text is a real time is checked later, in validateISOFormatForTime.
     */
    private boolean isValidTime(Recurrence recurrence, String time, List<MessageData> constraintViolations,
                             String errorMessage, String errorField) {
        boolean isValidTime = true;
        if (StringUtils.isBlank(time)) {
            isValidTime = false;
            addErrorDetails(recurrence, constraintViolations, errorMessage, errorField);
        }

        return isValidTime;
    }

    /**
     * Each of the four fields is checked on its own and adds its own message when missing. Format
     * and order are checked only when none is missing, which also keeps the day name() calls in
     * validateAndCompareTime from receiving null.
     */
    private void validateRange(Recurrence recurrence, List<MessageData> constraintViolations) {
        final boolean rangeStartTimeValid = isValidTime(recurrence, recurrence.getRangeStartTime(), constraintViolations,
                "VAL.timeRangeInvalidRange", "rangeStartTime");
        final boolean rangeEndTimeValid = isValidTime(recurrence, recurrence.getRangeEndTime(), constraintViolations,
                "VAL.timeRangeInvalidRange", "rangeEndTime");
        final boolean rangeStartDayValid = isValidDays(recurrence, recurrence.getRangeStartDay(), constraintViolations,
                "VAL.timeRangeInvalidRange", "rangeStartDay");
        final boolean rangeEndDayValid = isValidDays(recurrence, recurrence.getRangeEndDay(), constraintViolations,
                "VAL.timeRangeInvalidRange", "rangeEndDay");

        if (rangeStartTimeValid && rangeEndTimeValid && rangeStartDayValid && rangeEndDayValid) {
            validateAndCompareTime(recurrence, constraintViolations);
        }
    }

    private boolean isValidDays(Recurrence recurrence, DaysOfRecurrence days, List<MessageData> constraintViolations,
                             String errorMessage, String errorField) {
        boolean isValidDays = true;
        if (Objects.isNull(days)) {
            isValidDays = false;
            addErrorDetails(recurrence, constraintViolations, errorMessage, errorField);
        }

        return isValidDays;
    }

    private void validateAndCompareTime(Recurrence recurrence, List<MessageData> constraintViolations) {
        // Chooses the branch by enum equality, which matches the string test in
        // validateRecurrence. Each branch therefore reads only fields its caller has already
        // confirmed are present.
        if (recurrence.getRecurrenceType().equals(RecurrenceType.DAILY_INTERVAL)) {
            final String dailyStartTime = recurrence.getDailyStartTime();
            final String dailyEndTime = recurrence.getDailyEndTime();

            final boolean isDailyStartTimeValidISO = validateISOFormatForTime(recurrence, constraintViolations,
                    dailyStartTime, "dailyStartTime");
            final boolean isDailyEndTimeValidISO = validateISOFormatForTime(recurrence, constraintViolations,
                    dailyEndTime, "dailyEndTime");

            // compare when both have valid ISO Formats.
            if (isDailyStartTimeValidISO && isDailyEndTimeValidISO) {
                compareTimeForRangeAndDailyInterval(dailyStartTime, dailyEndTime, recurrence, constraintViolations,
                        "dailyStartTime");
            }
        } else {
            final String rangeStartTime = recurrence.getRangeStartTime();
            final String rangeEndTime = recurrence.getRangeEndTime();

            final boolean isRangeStartTimeValidISO = validateISOFormatForTime(recurrence, constraintViolations,
                    rangeStartTime, "rangeStartTime");
            final boolean isRangeEndTimeValidISO = validateISOFormatForTime(recurrence, constraintViolations,
                    rangeEndTime, "rangeEndTime");

            // compare when both have valid ISO Formats and when both start day and end day are same.
            if (isRangeStartTimeValidISO
                    && isRangeEndTimeValidISO && StringUtils.equals(recurrence.getRangeStartDay().name(),
                    recurrence.getRangeEndDay().name())) {
                compareTimeForRangeAndDailyInterval(rangeStartTime, rangeEndTime, recurrence, constraintViolations,
                        "rangeStartTime");
            }
        }
    }

    /**
     * For DAILY_INTERVAL the start must be strictly before the end, so 22:00 to 06:00 and 08:00 to
     * 08:00 both fail. For RANGE, only identical times on the same start and end day fail, for
     * example 09:00 to 09:00 on one day, and any other type adds nothing.
     */
    private void compareTimeForRangeAndDailyInterval(String startTime, String endTime, Recurrence recurrence,
                                                     List<MessageData> constraintViolations, String errorField) {

        final LocalTime time1 = LocalTime.parse(startTime);
        final LocalTime time2 = LocalTime.parse(endTime);
        final String recurrenceType = recurrence.getRecurrenceType().toString();

        if (StringUtils.equals("DAILY_INTERVAL", recurrenceType)
                && (time1.isAfter(time2) || time1.equals(time2))) {
            addErrorDetails(recurrence, constraintViolations, "VAL.timeRangeInvalidDailyIntervalTime",
                    errorField);
        } else if (StringUtils.equals("RANGE", recurrenceType) && time1.equals(time2)
                && StringUtils.equals(recurrence.getRangeStartDay().name(),
                recurrence.getRangeEndDay().name())) {
            addErrorDetails(recurrence, constraintViolations, "VAL.timeRangeInvalidRangeTime",
                    errorField);
        }
    }

    /**
     * ISO_TIME needs two-digit hours and minutes, with optional seconds, fraction and offset. So
     * "08:30" and "08:30:15" pass, while "8:30" and "08.30" are reported.
     */
    private boolean validateISOFormatForTime(Recurrence recurrence, List<MessageData> constraintViolations,
                                             String time, String errorField) {
        boolean isValidISO = true;
        try {
            DateTimeFormatter.ISO_TIME.parse(time);
        } catch (DateTimeParseException ex) {
            isValidISO = false;
            LOGGER.error("Invalid ISO Format for Time", ex);
            addErrorDetails(recurrence, constraintViolations,
                    "VAL.timeRangeInvalidISOTime", errorField);
        }
        return isValidISO;
    }
}
