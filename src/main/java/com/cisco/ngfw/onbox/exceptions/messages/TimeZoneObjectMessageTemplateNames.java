/*
 * Holds the validation message keys for time zone objects; each constant names a "VAL." template
 * that constraint annotations use as their message, as the day recurrence model does with
 * TIMEZONE_INVALID_DST_DAY_RECURRENCE and TIMEZONE_INVALID_TIME. Interface fields are implicitly
 * public, static and final, so the modifiers written here add nothing.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Message template name constants related to {@code TimeZoneObject}
 */
public interface TimeZoneObjectMessageTemplateNames {
    static final String TIMEZONE_INVALID_TIMEZONE_ID = "VAL.timeZoneInvalidTimeZoneId";
    static final String TIMEZONE_INVALID_DST_DATE_RANGE = "VAL.timeZoneInvalidDSTDateRange";
    static final String TIMEZONE_INVALID_ISO_DATE = "VAL.timeZoneInvalidISODate";
    static final String TIMEZONE_INVALID_DATE ="VAL.timeZoneInvalidDate";
    static final String TIMEZONE_INVALID_ISO_TIME = "VAL.timeZoneInvalidISOTime";
    static final String TIMEZONE_INVALID_TIME = "VAL.timeZoneInvalidTime";
    static final String TIMEZONE_INVALID_OFFSET = "VAL.timeZoneInvalidOffset";
    static final String TIMEZONE_INVALID_CUSTOM_SETTING = "VAL.timeZoneInvalidCustomSetting";
    static final String TIMEZONE_INVALID_TIME_CONFIG_DST_DAY_RECURRENCE = "VAL.timeZoneInvalidTimeConfigurationDayRecurrence";
    static final String TIMEZONE_INVALID_DST_DAY_RECURRENCE = "VAL.timeZoneInvalidDayRecurrence";

}
