/*
 * Holds a single refresh interval for registration, which Exchange references. The interval is 0
 * when built with the no-argument constructor and is stored without any range check.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/**
 * A class that represents registration data
 */
public class Registration {
    private int refreshInterval;

    public Registration() {
        // Default Registration
    }
    public Registration(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
