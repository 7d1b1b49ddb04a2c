/*
 * Holds one HA node's settings as a validated bean: its role, the failover and stateful-failover
 * interfaces with their names and primary and secondary IPv4 and IPv6 addresses, and an encrypted
 * shared key. The rules live in bean-validation annotations on the fields and on getName, and
 * apply only when a validator checks the object, since every setter stores its argument unchecked.
 * The name field comes from ConfigEntity; getName is overridden so the same not-null, no-semicolon
 * and no-HTML rules as the two interface names apply to it.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Node specific configuration of HA
 */
public class HAConfiguration extends ConfigEntity {

    /**
     * Role of this node;
     */
    @NotNull
    private HANodeRole nodeRole;

    /**
     * Interface used for failover
     */
    @NotNull
    private InterfaceBase failoverInterface;

    /**
     * IP name of the Failover interface
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String failoverName;

    /**
     * Node specific IPv4 addresses to use for failover.
     */
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv4Address primaryFailoverIPv4;
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv4Address secondaryFailoverIPv4;

    /**
     * Node specific IPv6 addresses to use for failover
     */
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv6Address primaryFailoverIPv6;
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv6Address secondaryFailoverIPv6;

    /**
     * Interface to exchange state information
     */
    @NotNull
    private InterfaceBase statefulFailoverInterface;

    /**
     * IP name of stateful failover interface
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String statefulFailoverName;

    /**
     * Node specific IP address of stateful failover interface
     */
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv4Address primaryStatefulFailoverIPv4;
    /**
     * Secondary node's stateful-failover IPv4 address; optional like every address field here.
     */
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv4Address secondaryStatefulFailoverIPv4;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv6Address primaryStatefulFailoverIPv6;
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv6Address secondaryStatefulFailoverIPv6;

    /**
     * Shared key used for communication between peers
     */
    private EncryptedString sharedKey;

    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        // Reads the inherited name field directly, so the override adds validation only and
        // returns whatever setName last stored.
        return name;
    }

    @Override
    public void setName(String name) {
        // Stores the value unchecked; a bad name is reported only when a validator reads getName.
        this.name = name;
    }

    public HANodeRole getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(HANodeRole nodeRole) {
        this.nodeRole = nodeRole;
    }

    public InterfaceBase getFailoverInterface() {
        return failoverInterface;
    }

    public void setFailoverInterface(InterfaceBase failoverInterface) {
        this.failoverInterface = failoverInterface;
    }

    public String getFailoverName() {
        return failoverName;
    }

    /**
     * Accepts any string; the semicolon and HTML rules on the field apply only when validated.
     */
    public void setFailoverName(String failoverName) {
        this.failoverName = failoverName;
    }

    public IPv4Address getPrimaryFailoverIPv4() {
        return primaryFailoverIPv4;
    }

    public void setPrimaryFailoverIPv4(IPv4Address primaryFailoverIPv4) {
        this.primaryFailoverIPv4 = primaryFailoverIPv4;
    }

    public IPv4Address getSecondaryFailoverIPv4() {
        return secondaryFailoverIPv4;
    }

    public void setSecondaryFailoverIPv4(IPv4Address secondaryFailoverIPv4) {
        this.secondaryFailoverIPv4 = secondaryFailoverIPv4;
    }

    public IPv6Address getPrimaryFailoverIPv6() {
        return primaryFailoverIPv6;
    }

    public void setPrimaryFailoverIPv6(IPv6Address primaryFailoverIPv6) {
        this.primaryFailoverIPv6 = primaryFailoverIPv6;
    }

    public IPv6Address getSecondaryFailoverIPv6() {
        return secondaryFailoverIPv6;
    }

    public void setSecondaryFailoverIPv6(IPv6Address secondaryFailoverIPv6) {
        this.secondaryFailoverIPv6 = secondaryFailoverIPv6;
    }

    public InterfaceBase getStatefulFailoverInterface() {
        return statefulFailoverInterface;
    }

    public void setStatefulFailoverInterface(InterfaceBase statefulFailoverInterface) {
        this.statefulFailoverInterface = statefulFailoverInterface;
    }

    public String getStatefulFailoverName() {
        return statefulFailoverName;
    }

    /**
     * The same deferred checks as for the failover name apply to the stateful-failover name.
     */
    public void setStatefulFailoverName(String statefulFailoverName) {
        this.statefulFailoverName = statefulFailoverName;
    }

    public IPv4Address getPrimaryStatefulFailoverIPv4() {
        return primaryStatefulFailoverIPv4;
    }

    public void setPrimaryStatefulFailoverIPv4(IPv4Address primaryStatefulFailoverIPv4) {
        this.primaryStatefulFailoverIPv4 = primaryStatefulFailoverIPv4;
    }

    public IPv4Address getSecondaryStatefulFailoverIPv4() {
        return secondaryStatefulFailoverIPv4;
    }

    public void setSecondaryStatefulFailoverIPv4(IPv4Address secondaryStatefulFailoverIPv4) {
        this.secondaryStatefulFailoverIPv4 = secondaryStatefulFailoverIPv4;
    }

    public IPv6Address getPrimaryStatefulFailoverIPv6() {
        return primaryStatefulFailoverIPv6;
    }

    public void setPrimaryStatefulFailoverIPv6(IPv6Address primaryStatefulFailoverIPv6) {
        this.primaryStatefulFailoverIPv6 = primaryStatefulFailoverIPv6;
    }

    public IPv6Address getSecondaryStatefulFailoverIPv6() {
        return secondaryStatefulFailoverIPv6;
    }

    public void setSecondaryStatefulFailoverIPv6(IPv6Address secondaryStatefulFailoverIPv6) {
        this.secondaryStatefulFailoverIPv6 = secondaryStatefulFailoverIPv6;
    }

    /**
     * May return null, since sharedKey carries no constraint and nothing here sets a default.
     */
    public EncryptedString getSharedKey() {
        return sharedKey;
    }

    /**
     * Stores the encrypted wrapper reference as given.
     */
    public void setSharedKey(EncryptedString sharedKey) {
        this.sharedKey = sharedKey;
    }
}
