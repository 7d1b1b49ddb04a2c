/*
 * Jackson wrapper holding the list of CommDateTime entries; unknown properties are skipped, and
 * the list stays null until it is set or deserialized.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class DateTimeSvc extends SSPEntity {

    private List<CommDateTime> commDateTime;

    public List<CommDateTime> getCommDateTime() {
        return commDateTime;
    }

    public void setCommDateTime(List<CommDateTime> commDateTime) {
        this.commDateTime = commDateTime;
    }
}
