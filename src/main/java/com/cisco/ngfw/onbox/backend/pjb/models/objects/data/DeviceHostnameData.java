/*
 * Carries the new hostname to Perl. Jackson builds it from the "hostname" key, and without a
 * setter the value is fixed once built. The inherited name and uuid stay null unless set.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object data of the device hostname setting: the hostname the device takes.
 */
public class DeviceHostnameData extends ObjectData {

    @JsonProperty("hostname")
    private String hostname;

    @JsonCreator
    public DeviceHostnameData(@JsonProperty("hostname") String hostname) {
        super();
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }
}
