package com.cisco.ngfw.onbox.models;

/**
 * Enumeration of all possible interface modes
 */
public enum InterfaceModeType {
    /**
     * The lowercase text is what getMode returns, not the constant name.
     */
    PASSIVE("passive"),
    ROUTED("routed"),
    SWITCHPORT("switchport"),
    BRIDGEGROUPMEMBER("bridgegroupmember");

    private String mode; //NOSONAR

    private InterfaceModeType(String t) {
        this.mode = t;
    }

    public String getMode() { //NOSONAR
        return this.mode;
    }
}
