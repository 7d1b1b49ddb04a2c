/*
 * Shared string constants for time range objects: date-time markers, filter and property keys, and
 * recurrence type names.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * Constant values for TimeRangeObjects
 *
 */
public class TimeRangeObjectConstants {

    // DateTime Constants
    public static final String STARTED = "Started";
    /**
     * These markers are stored in place of a blank start or end, and the db handler skips
     * reformatting them.
     */
    public static final String NEVER_END = "Never End";

    // filter keys
    public static final String NAME_FILTER = "name";
    public static final String EFFECTIVE_START_DATE_TIME = "effectiveStartDateTime";
    public static final String EFFECTIVE_END_DATE_TIME = "effectiveEndDateTime";

    // RecurrenceType
    public static final String DAILY_INTERVAL = "DAILY_INTERVAL";
    public static final String RANGE = "RANGE";

}
