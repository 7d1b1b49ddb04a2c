/*
 * A BootstrapEvent that carries a last successful update date and a UUID, with three event-name
 * constants for completion, start and manual update.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

/**
 * Broadcasts when there is an update for geo-database
 */
public class GeoDbEvent extends BootstrapEvent {

    private String lastSuccessUpdateDate;
    private String uuid;

    public final static String GEODB_PERL_COMEPLETE = "ngfw.geodb.perl.complete";
    public final static String GEODB_UPDATE_START = "ngfw.geodb.update.start";
    public final static String GEODB_UPDATE_MANUAL = "ngfw.geodb.update.manual";

    /**
     * Despite the VDB in its name, reads and writes the lastSuccessUpdateDate field.
     */
    public String getLastSuccessVDBDate() {
        return lastSuccessUpdateDate;
    }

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
