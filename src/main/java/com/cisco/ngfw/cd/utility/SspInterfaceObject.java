/*
 * Mutable holder for one interface's admin duplex, speed and state, interface type, name and port
 * type, all kept as strings. It has no constructor arguments or validation, so each field is null
 * until its setter is called.
 */
package com.cisco.ngfw.cd.utility;

/**
 * Getters return the stored value as it is, and setters replace it without any checks.
 */
public class SspInterfaceObject {
    private String adminDuplex;
    private String adminSpeed;
    private String adminState;
    private String ifType;
    private String name;
    private String ssaPortType;

    public String getAdminDuplex() {
        return adminDuplex;
    }

    public void setAdminDuplex(String adminDuplex) {
        this.adminDuplex = adminDuplex;
    }

    public String getAdminSpeed() {
        return adminSpeed;
    }

    public void setAdminSpeed(String adminSpeed) {
        this.adminSpeed = adminSpeed;
    }
    
    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSsaPortType() {
        return ssaPortType;
    }

    public void setSsaPortType(String ssaPortType) {
        this.ssaPortType = ssaPortType;
    }
    
}
