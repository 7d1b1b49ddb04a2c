/*
 * Carries VDB update and bootstrap event data on top of BootstrapEvent: the string constants name
 * the event kinds, and each event holds a uuid plus the date of the last successful update.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

public class VDbEvent extends BootstrapEvent {

    public static final String VDB_PERL_COMPLETE = "ngfw.vdb.perl.complete";
    public static final String VDB_UPDATE_REMOTE = "ngfw.vdb.update.start";
    public static final String VDB_UPDATE_MANUAL = "ngfw.vdb.update.manual";
    public static final String VDB_BOOTSTRAP_COMPLETE = "ngfw.vdb.bootstrap.complete";
    public static final String VDB_BOOTSTRAP_FAILED = "ngfw.vdb.bootstrap.failed";

    private String lastSuccessUpdateDate;
    private String uuid;

    public String getLastSuccessVDBDate() {
        return lastSuccessUpdateDate;
    }

    /**
     * Stored in lastSuccessUpdateDate, which getLastSuccessVDBDate reads back.
     */
    public void setLastSuccessVDBDate(String lastSuccessVDBDate) {
        this.lastSuccessUpdateDate = lastSuccessVDBDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
