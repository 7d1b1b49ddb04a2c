/*
 * Adds PLR reservation callbacks to the general lifecycle listener, each an empty default so
 * implementers override only the ones they need; PLRUnhandledNotificationHandler invokes the three
 * success callbacks.
 */
package com.cisco.ngfw.onbox.backend.adapters;

public interface PLRSmartAgentLifecycleListener extends SmartAgentLifecycleListener {

    default void onReservationRequestSuccess(SmartAgentDelegate delegate) {
    }

    default void onReservationRequestFailure() {
    }

    default void onReservationInstallSuccess(SmartAgentDelegate delegate) {
    }

    default void onReservationInstallFailure() {
    }

    default void onReservationReleaseSuccess(SmartAgentDelegate delegate) {
    }

    default void onReservationReleaseFailure() {
    }

}
