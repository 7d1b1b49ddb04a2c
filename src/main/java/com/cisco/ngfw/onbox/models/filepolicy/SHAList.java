/*
 * Holds only the upload time shared by the hash list types, as a primitive long.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;

/**
 * Base of the lists of file SHA-256 hashes uploaded as a csv file (clean and custom detection lists).
 */
public abstract class SHAList extends ConfigEntity implements ExportToSqlite {
    /**
     * Upload time of the list file, in milliseconds since the epoch.
     */
    private long timeStamp;

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The value is 0, the epoch itself, until set; any long is accepted.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
