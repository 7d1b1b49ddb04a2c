/*
 * Holds fixed text values for scheduled activities: reasons for cancelling one, status messages
 * for a task run, a date pattern, and the display names of the kinds of activity. None of these
 * fields has behaviour or shared mutable state, so callers can read them in any order.
 */
package com.cisco.ngfw.onbox.constants;

public class SchedulerConstants {
    /**
     * These are three distinct cancellation reasons: one for user action, one for the system and
     * one for a full peer database import.
     */
    public static final String ACTIVITY_CANCELLED_OR_RESCHEDULED_BY_USER = "Cancelled or rescheduled by User";
    public static final String ACTIVITY_CANCELLED_BY_SYSTEM = "Activity auto-cancelled by System";
    public static final String ACTIVITY_CANCELLED_BY_FULL_DB_IMPORT = "Activity auto-cancelled because of full peer's DB Import";
    /**
     * These are four status texts for a task: started, completed, failed with an exception, and
     * expired while still queued.
     */
    public static final String STATUS_MSG_STARTED = "Task execution started";
    public static final String STATUS_MSG_SUCCESSFUL = "Task execution completed successfully";
    public static final String STATUS_MSG_FAILED = "Task execution failed with an exception";
    public static final String STATUS_MSG_EXPIRED = "Queued task expired";
    /**
     * Under date pattern rules, X prints the zone offset as "Z" for UTC or as a signed hour offset
     * such as "-08". Seconds are the finest unit, and a space separates the date from the time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssX";

    public static final String BACKUP = "Backup";
    public static final String GEOLOCATION_UPDATE = "GeoDB Update";
    public static final String SRU_UPDATE = "Rule Update";
    public static final String RESTORE = "Restore";
    public static final String TROUBLESHOOT = "Troubleshoot";
    public static final String EXPORT_CONFIG = "Export Config";
    public static final String VDB_UPDATE = "VDB Update";
    public static final String CLOUD_SERVICES = "Cloud Services";
    public static final String DIRECTORY_USER_IMPORT = "User/Group import from Realm";
    public static final String DIRECTORY_USER_DOWNLOAD = "User/Group download from Realm";
    public static final String TELEMETRY_JOB = "Telemetry Job";
    public static final String SENDING_TELEMETRY_JOB = "Sending usage information";
    /**
     * DID_NOT_SENT_TELEMETRY_JOB and NOT_SSE_ENROLLED are separate messages, so a caller can
     * report a failed send apart from a device that is not enrolled.
     */
    public static final String SENT_TELEMETRY_JOB = "Sent usage information";
    public static final String DID_NOT_SENT_TELEMETRY_JOB = "Usage information was not sent";
    public static final String NOT_SSE_ENROLLED = "The device is not enrolled for cloud services";
    public static final String SECURITY_INTELLIGENCE_FEED_DOWNLOAD = "Security Intelligence Network/URL Feed download";

    /**
     * These two strings end with a full stop, unlike the other activity names.
     */
    public static final String HA_DB_IMPORT = "Configuration import from Active node.";
    public static final String HA_BREAK_CLEANUP = "HA break cleanup on Standby node.";

    public static final String EVENTING_CACHE_REFRESH = "Refresh object cache for events";
}
