/*
 * Fixed values for the default time zone setting: the setting's UUID, name and description, and
 * the name, description, ID, display label and version of its zone object.
 */
package com.cisco.ngfw.onbox.constants;

public class TimeZoneConstants {

    public static final String DEFAULT_TIME_ZONE_SETTING_UUID = "00000013-0000-0000-0000-000000000007";

    public static final String DEFAULT_TIME_ZONE_SETTING_NAME = "DefaultTimezoneSettings";

    public static final String DEFAULT_TIME_ZONE_SETTING_DESCRIPTION = "Default TimeZone Setting";

    public static final String DEFAULT_TIME_ZONE_OBJECT_NAME = "defaultTimeZone";

    public static final String DEFAULT_TIME_ZONE_OBJECT_DESCRIPTION = "defaultTimeZone";

    /**
     * The zone ID is UTC, and the display label beside it gives the offset as +00:00.
     */
    public static final String DEFAULT_TIME_ZONE_OBJECT_ID = "UTC";

    public static final String DEFAULT_TIME_OBJECT_ZONE = "(UTC+00:00) UTC";

    public static final String DEFAULT_TIME_ZONE_OBJECT_VERSION = "e6c47sumv2qio";

}
