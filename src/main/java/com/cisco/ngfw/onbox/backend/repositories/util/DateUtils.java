package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

/**
 *  Utilities for handling dates, times and cron strings.
 *
 *
 */
public class DateUtils {
    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssX";

    /**
     * Converts the milliseconds delta time to the string of the form [[[d ]h ]m ]s.ms s
     *
     * @param milliseconds
     * @return text in "[[[1d ]2h ]3m ]4.5s" format
     */
    public static final String deltaTimeToString(long milliseconds) {
        StringBuilder sb = new StringBuilder(64);

        // Whole seconds come first and the remainder stays in milliseconds, e.g. 3725500 gives
        // 3725 seconds and 500 ms.
        long seconds = milliseconds / 1000;
        milliseconds -= seconds * 1000;

        // Up to 60 seconds gives no minute part, so 60000 ms prints "60.0s" and not "1m 0.0s".
        if (60 < seconds) {
            long days = TimeUnit.SECONDS.toDays(seconds);
            seconds -= TimeUnit.DAYS.toSeconds(days);

            long hours = TimeUnit.SECONDS.toHours(seconds);
            seconds -= TimeUnit.HOURS.toSeconds(hours);

            long minutes = TimeUnit.SECONDS.toMinutes(seconds);
            seconds -= TimeUnit.MINUTES.toSeconds(minutes);

            // Leading zero units are dropped and inner ones kept, e.g. 90061000 ms prints "1d 1h
            // 1m 1.0s" and 3601000 ms prints "1h 0m 1.0s".
            if (0 < days) {
                sb.append(days);
                sb.append("d ");
            }

            if ((0 < days) || (0 < hours)) {
                sb.append(hours);
                sb.append("h ");
            }

            if ((0 < days) || (0 < hours) || (0 < minutes)) {
                sb.append(minutes);
                sb.append("m ");
            }
        }

        sb.append(seconds);
        sb.append('.');
        // Milliseconds are not zero padded, so 4005 ms prints "4.5s", the same as 4500 ms would if
        // it were padded.
        sb.append(milliseconds);
        sb.append("s");

        return sb.toString();
    }

    /**
     * Convert local time to UTC time
     *
     * @param localTime Local time
     * @param ID Time Zone ID
     * @return UTC Time
     */
    public static final int toUTCTime(int localTime, String ID) {
        // Input is minutes since midnight, 0 to 1439; anything else returns -1.
        if (0 > localTime || 1439 < localTime) {
            return -1;
        }

        // An unknown ID gives GMT, so the offset becomes 0 and the time comes back unchanged.
        TimeZone timezone = TimeZone.getTimeZone(ID);

        // Only the raw offset is used, so daylight saving is ignored, e.g. UTC+5:30 gives 330
        // minutes.
        int rawOffsetInMinutes = timezone.getRawOffset()/ 60000;

        int offset = localTime - rawOffsetInMinutes;

        // Zones east of UTC can push the result below 0, e.g. 120 local at +330 gives -210,
        // wrapped to 1230.
        if (0 > offset) {
            return 1440 + offset;
        }

        // wrap past midnight for zones west of UTC
        if (1440 <= offset) {
            return offset - 1440;
        }

        return offset;
    }

    /**
     * Take the date and create a CronTrigger String for this date.
     *
     * @param date date in UTC
     *
     * @return Cron trigger string using UTC time
     */
    public static final String dateToCron(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        // add 5 seconds to the given date, and 59 more so that dropping the seconds below rounds
        // up to the next whole minute rather than down to a time before the given one
        calendar.add(Calendar.SECOND, 5 + 59);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        // The seconds field is fixed at 0, the only value the validator of single-shot schedules
        // accepts.
        int seconds = 0; // trigger only on the 0 seconds rather executing job every minute
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1; // Calendar.MONTH starts from 0 so increment by 1
        int year = calendar.get(Calendar.YEAR);

        // Run the job at the time specified by <date> variable
        return String.format("%d %d %d %d %d ? %d", seconds, minutes, hours, day, month, year);
    }

    /**
     * Convert the cron string to a date and time format.
     *
     * @param trigger Cron Trigger string
     * @param scheduleType Type of job execution the cron string belongs to.
     *
     * @return Date and time in UTC corresponding to the cron string, null otherwise
     */
    public static final Date cronToDate(String trigger, JobExecutionType scheduleType) {
        if (null != trigger) {
            // A split on single whitespace gives empty fields for runs of spaces, so such strings
            // miss the 7 or 6 field counts and return null.
            String[] components = trigger.split("\\s");
            // Seven fields are read as one fixed date only for SINGLE jobs; other combinations
            // fall through to the recurring branch or to null.
            if ((components.length == 7) && (JobExecutionType.SINGLE == scheduleType)) {
                // The cron string is of the following form:
                //  seconds minutes hours day-of-month month day-of-week year
                // Pick the right components from the string.
                String seconds = components[0];
                String minutes = components[1];
                String hours = components[2];
                String dayOfMonth = components[3];
                String month = components[4];
                String year = components[6];

                // Make sure the respective fields are within the correct range
                try {
                    // Check year
                    Integer val = Integer.parseInt(year);
                    // The checks are range checks per field only, so a day such as 31 in a 30-day
                    // month passes here.
                    if ((val < 1970) || (val > 2099)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid year:" + val);
                        return null;
                    }

                    // Check month
                    val = Integer.parseInt(month);
                    if ((val < 1) || (val > 12)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid month:" + val);
                        return null;
                    }

                    // Check day
                    val = Integer.parseInt(dayOfMonth);
                    if ((val < 1) || (val > 31)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid day:" + val);
                        return null;
                    }

                    // Check hour
                    val = Integer.parseInt(hours);
                    if ((val < 0) || (val > 23)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid hour:" + val);
                        return null;
                    }

                    // Check minute
                    val = Integer.parseInt(minutes);
                    if ((val < 0) || (val > 59)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid minute:" + val);
                        return null;
                    }

                    // Check second
                    val = Integer.parseInt(seconds);
                    if ((val < 0) || (val > 59)) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid second:" + val);
                        return null;
                    }
                } catch (NumberFormatException nf) {
                    logger.error("Unable to convert Cron string to a date and time format: " + nf.getMessage());
                    return null;
                }

                // Build the date string in the format: YYYY-MM-DD HH:MM:SSZ
                // We pad 0 before each time and date field if the field is a single digit
                StringBuffer sb = new StringBuffer(20);
                sb.append(year);
                sb.append('-');
                if (month.length() == 1) {
                    sb.append('0');
                }
                sb.append(month);
                sb.append('-');
                if (dayOfMonth.length() == 1) {
                    sb.append('0');
                }
                sb.append(dayOfMonth);

                sb.append(' ');

                if (hours.length() == 1) {
                    sb.append('0');
                }
                sb.append(hours);

                sb.append(':');
                if (minutes.length() == 1) {
                    sb.append('0');
                }
                sb.append(minutes);

                sb.append(':');
                if (seconds.length() == 1) {
                    sb.append('0');
                }
                sb.append(seconds);

                // The trailing Z matches the X pattern in DATE_FORMAT and marks the string as UTC.
                sb.append('Z');

                // Parse
                try {
                    // A new formatter is made per call because SimpleDateFormat is not thread
                    // safe.
                    DateFormat df = new SimpleDateFormat(DATE_FORMAT);

                    df.setTimeZone(TimeZone.getTimeZone("UTC"));

                    return df.parse(sb.toString());
                } catch (ParseException pe) {
                    logger.error("Unable to convert Cron string to a date and time format:" + pe.getMessage());
                    return null;
                }
                // JobExecutionType.SINGLE is already handled above. For recurring jobs compute the next execution time
            } else if ((components.length == 6) && (JobExecutionType.SINGLE != scheduleType) &&
                       (JobExecutionType.IMMEDIATE != scheduleType)) {
                CronTrigger cronTrigger = null;

                try {
                    cronTrigger = new CronTrigger(trigger, TimeZone.getTimeZone("UTC"));
                } catch (IllegalArgumentException ia) {
                    logger.error("Invalid cron string: " + ia.getMessage());
                    return null;
                }

                if (null != cronTrigger) {
                    SimpleTriggerContext triggerContext = new SimpleTriggerContext();
                    // With no last run, the next time is worked out from now, so the same string
                    // gives later dates as time passes.
                    triggerContext.update(null, null, new Date());
                    return cronTrigger.nextExecutionTime(triggerContext);
                }
            }
        }

        return null;
    }

    /**
     * Get the current date and time as a string in UTC time
     * @return Current date-time string in UTC
     */
    public static final String getCurrentDateTimeString() {
        return getDateTimeString(new Date());
    }

    /**
     * Get the specified date and time as a string in UTC time
     * @param date date object
     * @return date-time string in UTC
     */
    public static final String getDateTimeString(Date date) {
        // A new formatter per call keeps this safe to call from many threads.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Converts epoch seconds time into a date time string.
     * @param epochInSeconds number of seconds since the epoch
     * @return String In ISO-8601 Instant date time format. As example: "2015-12-12T19:35:52Z".
     */
    public static String getDateTimeStringFromEpochInSeconds(Long epochInSeconds) {
    	// A null value gives "1970-01-01T00:00:00Z" and not null.
    	if (Objects.isNull(epochInSeconds)) {
    		return Instant.EPOCH.toString();    		
    	}
    	
		return Instant.ofEpochSecond(epochInSeconds).toString();
	}

}
