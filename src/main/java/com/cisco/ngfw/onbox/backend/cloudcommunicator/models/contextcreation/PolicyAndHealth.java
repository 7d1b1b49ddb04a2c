/*
 * Carries a refresh interval and a uri for policy and health data. With the no-argument
 * constructor the interval stays 0 and the uri stays null until the setters run. The class stores
 * values as given and applies no range check to the interval.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/**
 * A class that represents policy and health data
 */
public class PolicyAndHealth {
    private int refreshInterval;
    private String uri;

    public PolicyAndHealth() {
        // Default PolicyAndHealth
    }
    public PolicyAndHealth(final int refreshInterval, final String uri) {
        this.refreshInterval = refreshInterval;
        this.uri = uri;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(final int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(final String uri) {
        this.uri = uri;
    }
}
