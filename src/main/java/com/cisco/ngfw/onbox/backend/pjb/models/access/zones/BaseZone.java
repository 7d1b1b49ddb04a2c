/*
 * Bean base for zone entries; the name is protected, so subclasses may set it directly.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.zones;

/**
 * Common base for policy-rule zone entries, holding the zone name.
 */
public class BaseZone {
    protected String name;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
