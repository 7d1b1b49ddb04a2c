/*
 * Holds the chassis system name, which Jackson binds through setName while skipping the entry's
 * other fields; it is null until set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chassis system entry that carries the hostname.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmSystem extends SSPEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
