package com.cisco.ngfw.onbox.models;

/**
 * Active, passive and on modes for LACP
 */
public enum LACPModeType {
    ACTIVE,
    PASSIVE,
    ON;

    /**
     * Gives the lowercase constant name, for example ACTIVE becomes "active".
     */
    public String toCommandToken() {
        return toString().toLowerCase();
    }
}
