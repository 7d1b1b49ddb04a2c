/*
 * Callbacks fired around enabling, registering, deregistering, syncing and disabling the agent,
 * each an empty default so a listener overrides only the events it needs. The delegate or
 * connection in use is passed in, and the fail callbacks also receive a reason string. Listeners
 * join through SmartAgentManager.addListener at a priority from SmartAgentListenerPriority.
 */
package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

/**
 * SmartAgentLifecycleListener - Lifecycle Listener interface for events during SmartAgent operations
 */
public interface SmartAgentLifecycleListener {
    default void onEnable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate agentDelegate) {
    }

    default void onEnableFail(SmartAgentConnection smartAgentConnection, String reason) {
    }

    default void preRegister(SmartAgentDelegate agentDelegate) {
    }

    default void onRegistrationFail(SmartAgentDelegate agentDelegate, String reason) {
    }

    default void onRegistrationSuccess(SmartAgentDelegate agentDelegate) {
    }

    default void preDeregister(SmartAgentDelegate agentDelegate) {
    }

    default void onDeregistrationFail(SmartAgentDelegate agentDelegate, String reason) {
    }

    default void onDeregistrationSuccess(SmartAgentDelegate agentDelegate) {
    }

    default void onDeregisteredFromCloudSide(SmartAgentDelegate agentDelegate) {
    }

    default void onAuthorizationFailedDuringRegistration(SmartAgentDelegate agentDelegate) {
    }

    /**
     * Both sync callbacks receive the notification that triggered the sync.
     */
    default void onSyncFail(SmartAgentDelegate agentDelegate, SmartAgentSyncNotification notification) {
    }

    default void preSync(SmartAgentDelegate agentDelegate) {
    }

    default void onSyncSuccess(SmartAgentDelegate agentDelegate, SmartAgentSyncNotification notification) {
    }

    default void onExportControlled(SmartAgentDelegate agentDelegate) {
    }

    default void preDisable(SmartAgentConnection smartAgentConnection, SmartAgentDelegate agentDelegate) {
    }

    default void onDisable(SmartAgentConnection smartAgentConnection, boolean forceCleaned) {
    }

}
