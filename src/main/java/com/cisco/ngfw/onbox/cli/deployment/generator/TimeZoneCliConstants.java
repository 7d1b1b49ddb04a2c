/*
 * Holds the fixed words and date formats used to build time zone and summer-time CLI lines, so the
 * generator assembles each command from these tokens joined by single spaces.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TimeZoneCliConstants {

    //Common constants
    public static final String SPACE = " ";
    public static final String NO = "no";
    /**
     * The generator compares a prefix against this exact string to decide that summer-time lines
     * are DELETE_OBJECT commands, so it must stay identical to NO, a space and TIME_RANGE.
     */
    public static final String NO_TIME_RANGE = "no time-range";

    public static final String TIME_RANGE = "time-range";
    public static final String SUMMER_TIME = "summer-time";
    public static final String TIME_ZONE = "timezone";
    public static final String DATE = "date";
    public static final String RECURRING = "recurring";
    public static final String TIME_ZONE_OBJECT_NAME = "tzName";

    //Time zone constants
    public static final DateFormat SDF_MMM_DD_YYYY = new SimpleDateFormat("MMM dd yyyy");
    /**
     * Parses the date half of a stored date-time, which the other format then rewrites, e.g.
     * "2018-03-11" becomes "Mar 11 2018" with month text from the default locale.
     */
    public static final DateFormat SDF_YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
    //CLI requires this as a last option for week.
    public static final String LAST = "last";
}
