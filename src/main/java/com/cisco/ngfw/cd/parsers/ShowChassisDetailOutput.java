/*
 * Holds the chassis URL, IP, serial number and security module read by ShowChassisDetailParser.
 * Each field starts as an empty string, so a value missing from the output reads as "" rather than
 * null, which matches what the parser returns when a label is not found.
 */
package com.cisco.ngfw.cd.parsers;

public class ShowChassisDetailOutput extends ParseOutput {

    private String chassisUrl = "";
    private String chassisIp = "";
    private String chassisSerialNumber = "";
    private String securityModule = "";

    public String getChassisUrl() {
        return chassisUrl;
    }

    public void setChassisUrl(String chassisUrl) {
        this.chassisUrl = chassisUrl;
    }

    public String getChassisIp() {
        return chassisIp;
    }

    public void setChassisIp(String chassisIp) {
        this.chassisIp = chassisIp;
    }

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public void setChassisSerialNumber(String chassisSerialNumber) {
        this.chassisSerialNumber = chassisSerialNumber;
    }

    public String getSecurityModule() {
        return securityModule;
    }

    public void setSecurityModule(String securityModule) {
        this.securityModule = securityModule;
    }
}
