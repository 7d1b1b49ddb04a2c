package com.cisco.ngfw.onbox.backend.services;

/**
 * <p>
 * Listen for eval license manager's lifecycle events.
 *
 * <p>
 * Each listener must be associated with a priority. If two listeners are with same priority, the one’s that are added
 * first get invoked first.
 */
public interface EvalLicenseManagerLifecycleListener {

    /**
     * These alias EvalLicenseManagerListenerPriority so implementors can use the short names.
     * Lower values are notified first. Listeners with equal priority are called in the order they
     * were added, and a listener's exception is logged, not propagated.
     */
    int HIGHEST_PRIORITY = EvalLicenseManagerListenerPriority.HIGHEST_PRIORITY;
    int LOWEST_PRIORITY = EvalLicenseManagerListenerPriority.LOWEST_PRIORITY;

    /**
     * Called when eval mode is requested to start.
     */
    default void onStartEvalMode(ServiceParam serviceParam) {
    }

    /**
     * Called when eval mode is requested to stop.
     */
    default void onStopEvalMode(ServiceParam serviceParam) {
    }

    /**
     * Called when no days remain in eval mode.
     */
    default void onEvalExpire(ServiceParam serviceParam) {
    }

    /**
     * This notification lets you know the number of days remaining for eval mode to expire
     */
    default void onUpdateEvalRemainingDays(int remainingDays, ServiceParam serviceParam){ }
}
