/*
 * A plain holder of one region's three strings, each with a getter and setter and no checks; there
 * is no separate uuid field here.
 */
package com.cisco.ngfw.onbox.models;

/**
 * A region of the cloud services: its name (also used as its uuid), a description and the domain
 * the device talks to in that region.
 */
public class CloudRegion extends OperationalEntity {

    private String region;

    private String description;

    /**
     * The domain is kept as given, with no check on its form.
     */
    private String domain;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
