package com.cisco.ngfw.onbox.bootstrap;

/**
 * Optional listener to be notified of major events and milestones in the runtime bootstrap activity
 */
public interface RuntimeBootstrapLifecycleListener {
    /**
     * Raised once an operation has been resolved to run, before the immediate bootstraps.
     */
    void onBootstrapStarted();
    void onBootstrapStartPostImmediate();
    void onBootstrapFailed();
    void onBootstrapSucceeded();
}
