/*
 * Value object for one interface's IP settings: hardware name, nameif, address, mask and method.
 * Two objects are equal when all five strings match, and hashCode hashes the same five, so the
 * pair stays consistent and the type can serve as a set element or map key.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.Objects;

public class IntfIpAddressObj {
    private String intfHwName;
    private String intfNameIf;
    private String ipAddress;
    private String subnetMask;
    private String intfMethod;

    /**
     * Argument order is hardware name, nameif, address, mask, method; all strings, so a swap still
     * compiles.
     */
    public IntfIpAddressObj(String intfHwName, String intfNameIf, String ipAddress, String subnetMask, String intfMethod) {
        this.intfHwName = intfHwName;
        this.intfNameIf = intfNameIf;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.intfMethod = intfMethod;
    }

    public void setIntfHwName(String intfHwName) {
        this.intfHwName = intfHwName;
    }

    public void setIntfNameIf(String intfNameIf) {
        this.intfNameIf = intfNameIf;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public void setIntfMethod(String intfMethod) {
        this.intfMethod = intfMethod;
    }

    public String getIntfHwName() {
        return intfHwName;
    }

    public String getIntfNameIf() {
        return intfNameIf;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getIntfMethod() {
        return intfMethod;
    }

    /**
     * Each field of this object must be non-null before equals is called, since it calls equals on
     * them directly; the other object's fields may be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntfIpAddressObj that = (IntfIpAddressObj) o;
        return intfHwName.equals(that.intfHwName) &&
                intfNameIf.equals(that.intfNameIf) &&
                ipAddress.equals(that.ipAddress) &&
                subnetMask.equals(that.subnetMask) &&
                intfMethod.equals(that.intfMethod);
    }

    /**
     * Uses the same five fields as equals, so adding a field to one means adding it to the other;
     * because the setters change these fields, they change the hash too.
     */
    @Override
    public int hashCode() {
        return Objects.hash(intfHwName, intfNameIf, ipAddress, subnetMask, intfMethod);
    }

    @Override
    public String toString() {
        return "IntfIpAddressObj{" +
                "intfHwName='" + intfHwName + '\'' +
                ", intfNameIf='" + intfNameIf + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", subnetMask='" + subnetMask + '\'' +
                ", intfMethod='" + intfMethod + '\'' +
                '}';
    }
}
