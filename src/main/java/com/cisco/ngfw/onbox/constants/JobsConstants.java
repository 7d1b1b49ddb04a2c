/*
 * Shared constants for job scheduling: a timestamp pattern and its time zone, a default history
 * size, cancellation reasons, task status messages and display names for the job kinds. Interface
 * fields are implicitly public static final, so implementers and other classes read them directly
 * without an instance.
 */
package com.cisco.ngfw.onbox.constants;

public interface JobsConstants {
    /**
     * The trailing X is the ISO 8601 zone offset, which prints as "Z" when the offset is zero, as
     * it is with UTC_TIME_ZONE.
     */
    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssX";
    String UTC_TIME_ZONE = "UTC";

    int DEFAULT_MAX_NUM_JOB_HISTORY = 10;

    /**
     * Reason texts for a cancelled activity, told apart by what caused the cancellation.
     */
    String ACTIVITY_CANCELLED_OR_RESCHEDULED_BY_USER = "Cancelled or rescheduled by User";
    String ACTIVITY_CANCELLED_BY_SYSTEM = "Activity auto-cancelled by System";
    String ACTIVITY_CANCELLED_BY_FULL_DB_IMPORT = "Activity auto-cancelled because of full peer's DB Import";

    /**
     * Status texts for each stage of a task run, from queued through started to success or
     * failure.
     */
    String STATUS_MSG_QUEUED = "Task execution queued";
    String STATUS_MSG_STARTED = "Task execution started";
    String STATUS_MSG_SUCCESSFUL = "Task execution completed successfully";
    String STATUS_MSG_FAILED = "Task execution failed with an exception";

    String STATUS_MSG_EXPIRED = "Queued task expired";

    String BACKUP = "Backup";
    String GEOLOCATION_UPDATE = "GeoDB Update";
    String SRU_UPDATE = "Rule Update";
    String RESTORE = "Restore";
    String TROUBLESHOOT = "Troubleshoot";
    String EXPORT_CONFIG = "Export Config";
    String VDB_UPDATE = "VDB Update";
    String CLOUD_SERVICES = "Cloud Services";
    String DIRECTORY_SYNC = "Sync Directory Configuration";
    String DIRECTORY_USER_DOWNLOAD = "User/Group download from Realm";
    String TELEMETRY_JOB = "Telemetry Job";
    String SENDING_TELEMETRY_JOB = "Sending usage information";
    String SENT_TELEMETRY_JOB = "Sent usage information";
    String DID_NOT_SENT_TELEMETRY_JOB = "Usage information was not sent";
    String NOT_SSE_ENROLLED = "The device is not enrolled for cloud services";
    String SECURITY_INTELLIGENCE_FEED_DOWNLOAD = "Security Intelligence Feeds update";
    String HA_DB_IMPORT = "Configuration import from Active node.";
    String HA_BREAK_CLEANUP = "HA break cleanup on Standby node.";
    String EVENTING_CACHE_REFRESH = "Refresh object cache for events";
    /**
     * Takes two %s placeholders, filled in order with the source interface and then the
     * destination interface when formatted with String.format.
     */
    String INTERFACE_MIGRATION = "Config migration from source interface %s to destination interface %s";
    String STORED_SHA_LIST = "StoredSHAList";
    String HA_RESUME = "HA Resume";
    String CUSTOM_INTRUSION_RULES_FILE_IMPORT = "Custom Intrusion Rules File Import";
    String IS_UPGRADE_RUNNING = "isUpgradeRunning";
    String UPGRADE_JOB_CURRENTLY_RUNNING = "Device Upgrade is in progress. Cannot execute this job/updates, so skipping.";
}
