/*
 * An operational entity holding one interface's run-time values: names, both address kinds, MAC,
 * speed, an enabled flag, link state, and the voltage and current readings. Each is set through
 * its own setter, with no checks.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Run-time data of one interface of the device, as InterfaceDataBuilder fills it.
 */
public class InterfaceData extends OperationalEntity {

    /**
     * name and hardwareName are independent strings; neither is derived from the other.
     */
    private String name;
    private String hardwareName;
    /**
     * The addresses are nested objects, null until set.
     */
    private IPv4Address ipv4Address;
    private IPv6Address ipv6Address;
    private String macAddress;
    private InterfaceSpeedType speedType;
    /**
     * A primitive, so false until set, unlike the object fields, which stay null.
     */
    private boolean enabled;
    private LinkState linkState;
    /**
     * Voltage and current are kept as the strings handed in and are never parsed.
     */
    private String voltage;
    private String current;

    /**
     * The setters come first and the getters after; each just stores or returns its field.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public void setIpv4Address(IPv4Address ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public void setIpv6Address(IPv6Address ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSpeedType(InterfaceSpeedType speedType) {
        this.speedType = speedType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getName() {
        return name;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public IPv4Address getIpv4Address() {
        return ipv4Address;
    }

    public IPv6Address getIpv6Address() {
        return ipv6Address;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public InterfaceSpeedType getSpeedType() {
        return speedType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LinkState getLinkState() {
        return linkState;
    }

    public String getVoltage() {
        return voltage;
    }

    public String getCurrent() {
        return current;
    }
}
