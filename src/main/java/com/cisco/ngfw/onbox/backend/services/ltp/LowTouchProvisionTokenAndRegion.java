/*
 * Immutable holder of the results of one low touch provisioning attempt: token, cloud region and
 * the message key, all set once in the constructor.
 */
package com.cisco.ngfw.onbox.backend.services.ltp;

import com.cisco.ngfw.onbox.models.CloudRegion;

/**
 * What the SUDI tool gave for low touch provisioning: the enrollment token and the cloud region,
 * both null when the tool failed, and the message key to report.
 */
public class LowTouchProvisionTokenAndRegion {

    /**
     * No null checks are made, so callers test the token and region for null before using them.
     */
    private final String token;
    private final CloudRegion region;
    private final String sudiErrorMessage;

    public LowTouchProvisionTokenAndRegion(String token, CloudRegion region, String sudiErrorMessage) {
        this.token = token;
        this.region = region;
        this.sudiErrorMessage = sudiErrorMessage;
    }

    public String getToken() {
        return token;
    }

    public CloudRegion getRegion() {
        return region;
    }

    public String getSudiErrorMessage() {
        return sudiErrorMessage;
    }
}
