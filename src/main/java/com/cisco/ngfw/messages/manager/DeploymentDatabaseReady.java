/*
 * Mutable bean describing a ready deployment database: transaction and version numbers, package
 * location and checksum, timestamp, manager id, and sequence fields. Jackson reads and writes it
 * through its getters and setters.
 */
package com.cisco.ngfw.messages.manager;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * NON_NULL leaves out only null strings. Primitives such as timestamp or sequenceId are written
 * even when zero.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeploymentDatabaseReady implements Serializable {
    private static final long serialVersionUID = -5019914627065935690L;
    private long transactionId;
    private long dbVersion;
    private String packageLocation;
    private String md5sum;
    private long timestamp;
    private String managerUuid;
    /**
     * Starts true, so an object that never sets it, or JSON without the field, stays archivable.
     */
    private boolean isArchivable = true;
    private int sequenceId;
    private boolean isLast;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    /**
     * From this is-prefixed getter and setLast, Jackson names the property last rather than
     * isLast. isArchivable likewise becomes archivable.
     */
    public boolean isLast() {
        return isLast;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    public long getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(long dbVersion) {
        this.dbVersion = dbVersion;
    }

    public String getPackageLocation() {
        return packageLocation;
    }

    public void setPackageLocation(String packageLocation) {
        this.packageLocation = packageLocation;
    }

    public String getMd5sum() {
        return md5sum;
    }

    public void setMd5sum(String md5sum) {
        this.md5sum = md5sum;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getManagerUuid() {
        return managerUuid;
    }

    public void setManagerUuid(String managerUuid) {
        this.managerUuid = managerUuid;
    }

    public boolean isArchivable() {
        return isArchivable;
    }

    public void setArchivable(boolean isArchivable) {
        this.isArchivable = isArchivable;
    }

}
