/*
 * Three plain fields: connected is primitive and starts false, so a result never marked connected
 * reads as failed, while destination and msg stay null until set.
 */
package com.cisco.ngfw.onbox.models.utils;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * The result of a connectivity check from the device to a destination, with the message when it
 * fails.
 */
public class ConnectTest extends OperationalEntity {

    private String destination;

    private boolean connected;

    private String msg;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
