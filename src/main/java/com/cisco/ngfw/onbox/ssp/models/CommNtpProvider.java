/*
 * Jackson binding target that keeps only the server's name string and ignores every other key of
 * the chassis object.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One NTP server of the chassis date-time service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommNtpProvider extends SSPEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
