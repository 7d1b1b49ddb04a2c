/*
 * Jackson wrapper around the SmSystem list of a response; unknown JSON properties are ignored, and
 * the list is null until it is set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Hostname extends SSPEntity {

    private List<SmSystem> smSystem;

    public List<SmSystem> getSmSystem() {
        return smSystem;
    }

    public void setSmSystem(List<SmSystem> smSystem) {
        this.smSystem = smSystem;
    }
}
