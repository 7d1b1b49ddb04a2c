/*
 * Maps each interface access protocol to its Lina keyword; HTTPS maps to the lowercase token
 * "http", not "https".
 */
package com.cisco.ngfw.onbox.models.devicesettings.enums;

/**
 * Interface access protocol: http or ssh
 *
 */
public enum DataInterfaceAccessProtocol {
    HTTPS("http"), SSH("ssh");

    private String linaString;

    DataInterfaceAccessProtocol(String linaString) {
        this.linaString = linaString;
    }

    public String getLinaString() {
        return linaString;
    }
}
