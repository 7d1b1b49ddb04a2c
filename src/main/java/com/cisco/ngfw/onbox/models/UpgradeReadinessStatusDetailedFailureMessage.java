/*
 * Has only a getter, so nothing in this class assigns message; it stays null unless
 * deserialization writes the field.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One failure the upgrade readiness check reports in detail; other properties of the reported
 * status are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpgradeReadinessStatusDetailedFailureMessage {

    private String message = null;

    public String getMessage() {
        return message;
    }
}
