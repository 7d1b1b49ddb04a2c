/*
 * Enumerates deployment kinds, each mapped to a fixed string from getValue, such as
 * HA_JOIN_DEPLOYMENT to "HAJoin".
 */
package com.cisco.ngfw.onbox.models;

public enum DeploymentType {

    NEW("Normal"),
    EASY_SETUP_DEPLOYMENT("EasySetup"),
    HA_JOIN_DEPLOYMENT("HAJoin"),
    HA_BREAK_DEPLOYMENT("HABreak"),
    SNORT_ONLY_DEPLOYMENT("SnortOnly");

    private String value;

    DeploymentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
