/*
 * Callbacks for entitlement requests and releases, each given the entitlement type and info, plus
 * two named priority values, 0 and 100.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;

public interface EntitlementStateListener {

    int HIGHEST_PRIORITY = 0;
    int LOWEST_PRIORITY = 100;

    void onRequestSuccess(EntitlementStateManager.EntitlementType requestType,EntitlementInfo entitlementInfo);

    void onReleaseSuccess(EntitlementStateManager.EntitlementType requestType,EntitlementInfo entitlementInfo);
}
