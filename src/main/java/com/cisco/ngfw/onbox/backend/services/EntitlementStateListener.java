/*
 * Callbacks for successful entitlement request and release, with the priority bounds used when
 * registering.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.smartlicensing.License;

public interface EntitlementStateListener {

    int HIGHEST_PRIORITY = 0;
    int LOWEST_PRIORITY = 100;

    void onRequestSuccess(License license);

    void onReleaseSuccess(License license);
}
