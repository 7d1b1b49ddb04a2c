/*
 * Pairs registration data, which carries a refresh interval, with an fqdn string to describe the
 * exchange part of Settings. The no-argument constructor leaves both fields null for later
 * setters, while the two-argument constructor fills them at once.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/**
 * A class that represents exchange data
 */
public class Exchange {
    private Registration registration;
    private String fqdn;

    public Exchange() {
        // Default Exchange
    }

    public Exchange(final Registration registration, final String fqdn) {
        this.registration = registration;
        this.fqdn = fqdn;
    }

    public Registration getRegistration() {
        return registration;
    }

    public void setRegistration(final Registration registration) {
        this.registration = registration;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(final String fqdn) {
        this.fqdn = fqdn;
    }
}
