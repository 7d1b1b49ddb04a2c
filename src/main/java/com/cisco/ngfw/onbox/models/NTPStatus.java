/*
 * An operational entity with a single int status, which reads 0 until setStatus stores another
 * value.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Whether the device's time is synchronized with its NTP servers, as a status code of the NTP
 * status repository.
 */
public class NTPStatus extends OperationalEntity {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
