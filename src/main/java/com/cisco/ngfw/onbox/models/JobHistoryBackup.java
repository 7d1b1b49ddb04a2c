/*
 * Job history record that adds the backup archive name and declares status as its HTTP filter key.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;

@ApiHttpFilterKeys("status")
public class JobHistoryBackup extends JobHistoryEntity {

    private String archiveName;

    public String getArchiveName() {
        return archiveName;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }
}
