package com.cisco.ngfw.onbox.backend.adapters;

import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

/**
 * Every callback has an empty default, so implementers override only the events they need.
 */
public interface SmartAgentLifecycleListener {

    /**
     * Invoked whenever License Registration is explicitly enabled
     * Client actions like alarm removal, configuration changes should be done here
     * @param connection
     * @param sad
     */
    default void onEnable(SmartAgentConnection connection, final SmartAgentDelegate sad) {

    }

    /**
     * Invoked whenever ,enabling Smart Agent is failed. Unlikely to fail
     * @param connection
     * @param message
     */
    default void onEnableFail(SmartAgentConnection connection, final String message) {

    }

    /**
     * Invoked right before a client registration is initiated.
     * Clients transitioning to registered mode from "eval/No License" configuration
     * will use this notification to ensure compliance in those areas where eval and
     * register modes are nuanced, eg show command output
     * @param delegate
     */
    default void preRegister(final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked after a registration is attempted but failed.
     * Typical reasons for failure are
     * - Bad token id
     * - Registration is no longer valid eg. instance requires deletion via CSSM.
     * - Network issues
     * A re-registration is typically necessary to restore device back to registered mode
     * @param delegate
     * @param message
     */
    default void onRegistrationFail(final SmartAgentDelegate delegate, final String message) {

    }

    /**
     * Invoked after a registration is signalled by agent to be successfull.
     * Additional action may be necessary to ensure registration is "valid" after
     * receiving this notification.
     * One such action is a call to agent.query to ensure the token expiry is in the future.
     * @param connection
     * @param delegate
     */
    default void onRegistrationSuccess(final SmartAgentConnection connection, final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked right before deregisteration is initiated. Might be suppressed if invoked from
     * 'on registration fail' etc
     * @param delegate
     */
    default void preDeregister(final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked if de-registration is failed. Deregistrations might not be retryable, and
     * operator may have to trigger an explicit retry.
     * @param delegate
     * @param message
     */
    default void onDeregistrationFail(final SmartAgentDelegate delegate,final String message) {

    }

    /**
     * Invoked after a deregistration is signalled as successful
     * @param delegate
     */
    default void onDeregistrationSuccess(final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked after a notification from cloud, signalling that this registration is no
     * longer valid eg when entitlement is unregistered via CSSM UI
     * @param delegate
     */
    default void onDeregisteredFromCloudSide(final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked when authorization is signalled as failed during registration
     * This event may be terminal especially if the issue is NOS. Clients might choose
     * to Deregister the agent when they receive this event
     * @param delegate
     */
    default void onAuthorizationFailedDuringRegistration(final SmartAgentDelegate delegate) {

    }

    /**
     * Invoked if a sync attempt fails
     * A call to sync might fail if
     * - it has been too long since last sync
     * - Agent is not lodged
     * - Network issues
     * @param sad
     * @param syncNotification
     */
    default void onSyncFail(final SmartAgentDelegate sad, final SmartAgentSyncNotification syncNotification) {

    }

    /**
     * Invoked right before a sync attempt is tried
     * @param sad
     */
    default void preSync(final SmartAgentDelegate sad) {

    }

    /**
     * Invoked after a sync attempt is deemed successful
     * Additional actions may be necessary depending on state
     * eg, Authorization Expired states etc
     * @param connection
     * @param sad
     * @param syncNotification
     */
    default void onSyncSuccess(final SmartAgentConnection connection, final SmartAgentDelegate sad, final SmartAgentSyncNotification syncNotification) {

    }

    /**
     * Invoked if SA moves into export controlled mode
     * @param sad
     */
    default void onExportControlled(final SmartAgentDelegate sad) {

    }

    /**
     * Invoked right before a deregister is tried
     * @param connection
     * @param sad
     */
    default void preDisable(final SmartAgentConnection connection, final SmartAgentDelegate sad) {

    }

    /**
     * Invoked after a deregister is tried. If forceCleaned is specified, clients
     * should clear registration state of the device, and return to NoLicense/NoEval state.
     *
     * Implementers should also dispose all resources used in their lifecycleManager,
     * and call removeListener for self.
     * @param connection
     * @param forceCleaned
     */
    default void onDisable(final SmartAgentConnection connection, final boolean forceCleaned) {

    }


    /**
     * Invoked after a connection update is sucessfully completed. The major intended
     * use-case is to notify clients if an unicast channel has been updated so they can reset
     * the shims etc
     * @param connection
     */
    default void onConnectionUpdate(SmartAgentConnection connection) {

    }

}
