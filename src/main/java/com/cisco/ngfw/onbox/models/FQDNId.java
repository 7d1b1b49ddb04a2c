/*
 * Entity holding a nullable current FQDN id counter. The bootstrap value 1000 sits one below the
 * lowest assignable id, 1001.
 */
package com.cisco.ngfw.onbox.models;

public class FQDNId extends ManagementEntity {


    public static final long MIN_FQDN_ID = 1001;
    public static final long MAX_FQDN_ID = 4294967295L;  // 2^32 - 1
    public static final long BOOTSTRAP_FQDN_ID = 1000;
    private Long currentFqdnId;

    public Long getCurrentFqdnId() {
        return currentFqdnId;
    }

    public void setCurrentFqdnId(Long currentFqdnId) {
        this.currentFqdnId = currentFqdnId;
    }
}
