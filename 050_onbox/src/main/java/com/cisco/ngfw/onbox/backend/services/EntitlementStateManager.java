/*
 * Contract for requesting and giving back entitlements through a smart agent connection, and for
 * registering prioritized listeners of those events.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import javax.validation.constraints.NotNull;

public interface EntitlementStateManager {

    void requestEntitlement(EntitlementType requestType, EntitlementInfo entitlementInfo, SmartAgentConnection connection);

    void releaseEntitlement(EntitlementType requestType, EntitlementInfo entitlementInfo, SmartAgentConnection connection);

    void addListener(int priority, @NotNull EntitlementStateListener listener);

    boolean removeListener(@NotNull EntitlementStateListener listener);

    /**
     * Separates a plain license entitlement from a reservation. The value is passed through
     * unchanged to listeners.
     */
    enum EntitlementType {
        LICENSE,
        RESERVATION
    }
}
