/*
 * Jackson binding target that keeps only the serial string of the chassis object; every other key
 * is ignored, and serial stays null when absent.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One chassis of the chassis inventory, with its serial number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EquipmentChassis extends SSPEntity {

    private String serial;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
