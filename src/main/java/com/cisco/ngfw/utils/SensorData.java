/*
 * Holds a peer sensor's address, unique id and serial number as plain properties that can be Java
 * serialized.
 */
package com.cisco.ngfw.utils;

import java.io.Serializable;

/**
 * One peer sensor known to this device: its address, unique id and serial number.
 */
public class SensorData implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class changes
     * compatibly.
     */
    private static final long serialVersionUID = 1L;

    private String ip;
    private String uid;
    private String serial_number;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }
}
