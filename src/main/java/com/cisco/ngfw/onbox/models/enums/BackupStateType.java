package com.cisco.ngfw.onbox.models.enums;

/**
 * This class contains the state of backup events
 */
public enum BackupStateType {

    /**
     * New backup is created
     */
    BACKUP_NEW,

    /**
     * Backup has been successfully restored
     */
    BACKUP_RESTORED,

    /**
     * New backup has been successfully created after a backup has been restored
     */
    BACKUP_RESTORED_NEW,

    /**
     * Placeholder constant with no documented event; it stands for the absence of any of the
     * backup states above.
     */
    NONE
}
