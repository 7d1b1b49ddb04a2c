/*
 * Jackson binding target that holds the severity as the chassis's string; other keys are ignored,
 * and nothing checks the value.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chassis platform syslog setting: the lowest severity sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommSyslogPlatform extends SSPEntity {

    private String severity;

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
