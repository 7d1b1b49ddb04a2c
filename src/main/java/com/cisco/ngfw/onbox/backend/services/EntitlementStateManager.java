/*
 * Reports entitlement request and release successes to listeners registered with a priority; the
 * default implementation notifies smaller numbers first.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.smartlicensing.License;

import javax.validation.constraints.NotNull;

public interface EntitlementStateManager {

    void requestSuccessState(License license);

    void releaseSuccessState(License license);
    void addListener(int priority, @NotNull EntitlementStateListener listener);

    boolean removeListener(@NotNull EntitlementStateListener listener);

}
