package com.cisco.ngfw.onbox.backend.repositories.schedulers.util;

import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

/**
 * Static helpers for schedule times; every conversion here works in UTC, whatever the JVM default
 * zone is.
 */
public class DateUtils {

    private static final Logger logger = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Converts a length of time in milliseconds into a human readable string
     * with 'days hours mins seconds'
     *
     * @param milliseconds
     * @return string such as "1d 2h 3m 4.5s"
     */
    public static final String deltaTimeToString(long milliseconds) {
        StringBuilder sb = new StringBuilder(64);
        long seconds = milliseconds / 1000;
        milliseconds -= (seconds * 1000);
        // Days, hours and minutes are only split out above one minute, so exactly 60 seconds
        // prints as "60.0s".
        if (60 < seconds) {
            //calculate everything in seconds
            long days = TimeUnit.SECONDS.toDays(seconds);
            seconds -= TimeUnit.DAYS.toSeconds(days);
            long hours = TimeUnit.SECONDS.toHours(seconds);
            seconds -= TimeUnit.HOURS.toSeconds(hours);
            long minutes = TimeUnit.SECONDS.toMinutes(seconds);
            seconds -= TimeUnit.MINUTES.toSeconds(minutes);
            if(0 < days) {
                sb.append(days);
                sb.append('d');
                sb.append(' ');
            }
            // Once a larger unit is printed the smaller ones follow even when zero, so 90000
            // seconds prints "1d 1h 0m 0.0s".
            if (0 < days || 0 < hours) {
                sb.append(hours);
                sb.append('h');
                sb.append(' ');
            }
            if (0 < days || 0 < hours || 0 < minutes) {
                sb.append(minutes);
                sb.append('m');
                sb.append(' ');
            }
        }
        // Milliseconds are appended unpadded, so 5007 ms prints "5.7s", not "5.007s".
        sb.append(seconds);
        sb.append('.');
        sb.append(milliseconds);
        sb.append('s');
        return sb.toString();
    }


    /**
     * Convert a local time in minutes-since-midnight to UTC time, also in
     * minutes-since-midnight. The zone is specified by a string,
     * e.g. 'US/Pacific'. The hour is validated to be between 00:00 and
     * 23:59, returning -1 if an invalid local time is supplied.
     * @param minutesPastMidnight The hour in minutes between 0 and 1439 (each hour 60 minutes)
     * @param timeZone The time zone ID
     * @return The minutes-past-midnight in UTC time, or -1 if invalid
     */
    public static final int toUTCTime(int minutesPastMidnight, String timeZone) {
        // -1 is returned for any minute outside 0..1439 and marks an invalid input to the caller.
        int utcTime = -1;
        if (0 <= minutesPastMidnight && 1439 >= minutesPastMidnight) {
            // An unknown zone ID falls back to GMT in TimeZone.getTimeZone, giving a zero offset
            // and no error.
            TimeZone tz = TimeZone.getTimeZone(timeZone);
            //rawOffset is the amount of time in milliseconds to add to UTC to get standard time in this time zone.
            int rawOffsetInMinutes = (int)(tz.getRawOffset() / 60000L);
            // Example: 60 minutes (01:00) in a zone at -480 minutes gives 540, which is 09:00 UTC.
            int epochDelta = minutesPastMidnight - rawOffsetInMinutes;
            // Raw offsets stay within one day, so a single wrap of 1440 keeps the result in
            // 0..1439.
            if (0 > epochDelta) {
                utcTime = 1440 + epochDelta;
            } else if (1440 <= epochDelta) {
                utcTime = epochDelta - 1440;
            } else {
                utcTime = epochDelta;
            }
        }
        return utcTime;
    }


    /**
     * Generates a very specific cron string with exactly seven fields
     * separated by spaces. This is specific for one-time events. The 6th field
     * is represented by '?'
     *
     * e.g. 0 11 17 18 2 ? 2000
     *
     * @param scheduledTime
     * @return The cron string with 7 fields indicated above
     */
    public static final String dateToCron(Date scheduledTime) {
        // Fields are read in UTC so the cron string matches the UTC zone used by cronToDate.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(scheduledTime);
        // The 5 seconds are added before the fields are read, so a time of 23:59:58 rolls into the
        // next minute, day or year. 59 more seconds make dropping the seconds below round up to
        // the next whole minute rather than down to a time before the shifted one.
        cal.add(Calendar.SECOND, 5 + 59); // shift the scheduled time 5 seconds ahead
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // Seconds are always written as 0, the only value a single schedule's validator accepts.
        int second = 0;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        // Field order is second, minute, hour, day, month, '?' for day of week, year, which is the
        // layout cronToDate reads back.
        return String.format("%d %d %d %d %d ? %d", second, minute, hour, day, month, year);
    } // dateToCron

    /**
     * Converts a cron string back to a scheduled date.
     * For single executions the cron string must have exactly 7 fields and match
     * the format created with the dateToCron method, or else null is returned.
     * All Date and time fields are restricted.
     * For other non-immediate executions a 6 field cron string is used to compute
     * the next execution time.
     * @param cronString The Cron string with fields separated by whitespace.
     * @param scheduleType The type of schedule, such as single, recurring...
     * @return The scheduled date and time in the Date object or null if not valid.
     */
    public static final Date cronToDate(String cronString, JobExecutionType scheduleType) {
        if (null != cronString) {
            // Splitting on a single whitespace character means doubled spaces give empty fields,
            // which fail the length check or the integer parse.
            final String str[] = cronString.split("\\s"); // split on whitespace
            // Validate single execution times
            if (7 == str.length && JobExecutionType.SINGLE == scheduleType) {
                // Assume the cronString was scheduled exactly to the second for a single execution
                String second = str[0]; // between 0 to 59
                String minute = str[1]; // between 0 to 59
                String hour = str[2]; // between 0 to 23
                String day = str[3]; // between 1 to 31
                String month = str[4]; // between 1 to 12
                // Ignore the day of week (split's index 5) for single executions
                String year = str[6]; // between 1970 to 2099

                // Validate cron components are actual integers within constraints.
                try {
                    Integer val = Integer.parseInt(year);
                    if (1970 > val || 2099 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid year:"+val);
                        return null;
                    }
                    val = Integer.parseInt(month);
                    // Day 31 passes here in any month; the lenient SimpleDateFormat below rolls an
                    // impossible date such as 2-31 into the next month.
                    if (1 > val || 12 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid month:"+val);
                        return null;
                    }
                    val = Integer.parseInt(day);
                    if (1 > val || 31 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid day:"+val);
                        return null;
                    }
                    val = Integer.parseInt(hour);
                    if (0 > val || 23 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid hour:"+val);
                        return null;
                    }
                    val = Integer.parseInt(minute);
                    if (0 > val || 59 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid minute:"+val);
                        return null;
                    }
                    val = Integer.parseInt(second);
                    if (0 > val || 59 < val) {
                        logger.error("Unable to convert Cron string to a date and time format: Invalid second:"+val);
                        return null;
                    }
                } catch (NumberFormatException nf) {
                    logger.error("Unable to convert Cron string to a date and time format: "+nf.getMessage());
                    return null;
                }
                try {
                    // Create a date string such as: 2008-03-01 13:00:00Z
                    StringBuffer sb = new StringBuffer(20); //"YYYY-MM-DD HH:MM:SS"
                    // Tokens are reused as text, so leading signs or zeros that parseInt accepted
                    // reach the date string unchanged.
                    sb.append(year);
                    sb.append('-');
                    // A one-digit field gets a leading zero so the text fits "yyyy-MM-dd
                    // HH:mm:ss".
                    if (1 == month.length()) {
                        sb.append('0');
                    }
                    sb.append(month);
                    sb.append('-');
                    if (1 == day.length()) {
                        sb.append('0');
                    }
                    sb.append(day);
                    sb.append(' ');
                    //HH
                    if (1 == hour.length()) {
                        sb.append('0');
                    }
                    sb.append(hour);
                    sb.append(':');
                    //MM
                    if (1 == minute.length()) {
                        sb.append('0');
                    }
                    sb.append(minute);
                    sb.append(':');
                    //SS
                    if (1 == second.length()) {
                        sb.append('0');
                    }
                    sb.append(second);
                    sb.append('Z');
                    // The pattern letter X accepts the trailing 'Z' as the UTC designator.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX"); //"Z" means +0000 UTC
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return df.parse(sb.toString()); // throws ParseException
                } catch (ParseException pe) {
                    logger.error("Unable to convert Cron string to a date and time format:"+pe.getMessage());
                    return null;
                }
            }
            // For a non single execution, let's use the Spring API to compute and validate the cron string.
            if (6 == str.length && JobExecutionType.SINGLE != scheduleType && JobExecutionType.IMMEDIATE != scheduleType) {
                CronTrigger ct = null;
                try {
                    ct = new CronTrigger(cronString, TimeZone.getTimeZone("UTC"));
                } catch (IllegalArgumentException ia) {
                    logger.error("Invalid cron string: "+ia.getMessage());
                    return null;
                }
                if (null != ct) {
                    SimpleTriggerContext stc = new SimpleTriggerContext();
                    // With the completion time set to now, the next run is computed from the
                    // present, not from an earlier schedule.
                    stc.update(null, null, new Date()); // last scheduled, last actual, last completion time
                    // This can be null when the expression matches no future time.
                    Date nextExecution = ct.nextExecutionTime(stc); // Return the next execution time in UTC for this trigger context
                    return nextExecution;
                }
            } else {
                // Any other length or type combination is rejected without logging.
                return null;
            }
        }
        return null;
    }

    public static final String getCurrentDateTimeString(){
        return getDateTimeString(new Date());
    }

    public static final String getDateTimeString(Date date){
        // A new formatter on each call, since SimpleDateFormat is not thread safe; UTC prints with
        // a "Z" suffix.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX"); //"Z" means +0000 UTC
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

}
