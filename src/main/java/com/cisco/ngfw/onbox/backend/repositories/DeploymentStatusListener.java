package com.cisco.ngfw.onbox.backend.repositories;

/**
 * Allows modules to listen for deployment status events
 */
public interface DeploymentStatusListener {

    /**
     * Default no-op hooks, so a listener implements only the events it needs.
     */
    default void onDeploymentComplete() {
    }

    default void onDeploymentTimeout() {
    }

    default void onDeploymentAbort() {
    }
}
