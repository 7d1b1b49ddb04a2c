package com.cisco.ngfw.onbox.models.ha;

/**
 * Ftd HA Node role enum which includes Primary/Secondary
 */

public enum HANodeRole {
    /**
     * getValue returns "PRIMARY" or "SECONDARY", which differs from name().
     */
    HA_PRIMARY("PRIMARY"),
    HA_SECONDARY("SECONDARY");

    private String value;
    private HANodeRole(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
