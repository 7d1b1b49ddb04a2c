/*
 * Holds an access policy's file and malware logging settings, possibly null, as one deployment
 * data object.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

public class AccessPolicyLogging implements SqliteObjectData {
    private FileMalwareLogging fileMalware;
    public AccessPolicyLogging() {
    }

    public AccessPolicyLogging(FileMalwareLogging fileMalware) {
        this.fileMalware = fileMalware;
    }

    public FileMalwareLogging getFileMalware() {
        return fileMalware;
    }

    public void setFileMalware(FileMalwareLogging fileMalware) {
        this.fileMalware = fileMalware;
    }
}
