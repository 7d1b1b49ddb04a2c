/*
 * Holds the automatic-update and query-unknown flags plus a URL cache reload TTL, and implements
 * SyncToPerl. The two flags stay null unless the two-argument constructor or the setters assign
 * them.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Cloud Config entity
 */
public class CloudConfig extends ManagementEntity implements SyncToPerl {

    private Boolean enableAutomaticUpdates;
    private Boolean queryCloudUnknown;
    /**
     * Neither constructor assigns this field, so every new instance starts with NEVER until
     * setUrlCacheReloadTTL changes it.
     */
    private URLCacheReloadTTL urlCacheReloadTTL = URLCacheReloadTTL.NEVER;

    /**
     * Leaves both flags null and the TTL at NEVER.
     */
    public CloudConfig() {
    }

    public CloudConfig(Boolean enableAutomaticUpdates, Boolean queryCloudUnknown) {
        this.enableAutomaticUpdates = enableAutomaticUpdates;
        this.queryCloudUnknown = queryCloudUnknown;
    }

    public void setEnableAutomaticUpdates(Boolean enableautomaticupdates) {
        this.enableAutomaticUpdates = enableautomaticupdates;
    }

    public Boolean getEnableAutomaticUpdates() {
        return enableAutomaticUpdates;
    }

    public void setQueryCloudUnknown(Boolean queryCloudUnknown) {
        this.queryCloudUnknown = queryCloudUnknown;
    }

    public Boolean getQueryCloudUnknown() {
        return queryCloudUnknown;
    }

    public URLCacheReloadTTL getUrlCacheReloadTTL() {
        return urlCacheReloadTTL;
    }

    public void setUrlCacheReloadTTL(URLCacheReloadTTL urlCacheReloadTTL) {
        this.urlCacheReloadTTL = urlCacheReloadTTL;
    }
}
