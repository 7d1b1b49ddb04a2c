/*
 * Holds what is known about one interface: its id, its hardware name, the speeds and duplex modes
 * it supports, and whether it is present now. Capability lists start empty and presence starts
 * TRUE until setters replace them.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Pattern;

/**
 * An object model representing info about a particular onbox interface
 */
public class InterfaceInfoEntry extends OperationalEntity {

    /**
     * The pattern matches only text with no semicolon anywhere, so eth0;x fails while ethernet0/1
     * passes; hardwareName carries the same two checks.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String interfaceId;
    // physical name of interface on device i.e. ethernet0/1
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String hardwareName;
    /**
     * Both capability lists start empty rather than null, but the setters keep whatever reference
     * they are given, including null or a list shared with the caller.
     */
    List<InterfaceSpeedType> speedCapability = new ArrayList<InterfaceSpeedType>();
    List<InterfaceDuplexType> duplexCapability = new ArrayList<InterfaceDuplexType>();
    Boolean interfacePresent = Boolean.TRUE;

    public String getInterfaceId() {
        return interfaceId;
    }

    public void setInterfaceId(String id) {
        this.interfaceId = id;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public List<InterfaceSpeedType> getSpeedCapability() {
        return speedCapability;
    }

    public void setSpeedCapability(List<InterfaceSpeedType> speedCapability) {
        this.speedCapability = speedCapability;
    }

    public List<InterfaceDuplexType> getDuplexCapability() {
        return duplexCapability;
    }

    public void setDuplexCapability(List<InterfaceDuplexType> duplexCapability) {
        this.duplexCapability = duplexCapability;
    }

    public Boolean getInterfacePresent() {
        return interfacePresent;
    }

    public void setInterfacePresent(Boolean interfacePresent) {
        this.interfacePresent = interfacePresent;
    }
}
