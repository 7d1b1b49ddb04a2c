/*
 * Abstract graph node holding what every NAT rule shares: a validated name and description, source
 * and destination interfaces, a NAT type, PAT options and boolean flags. The name constraints sit
 * on the getName override rather than on a field, so they apply to the inherited name. The boxed
 * flags all start non-null, with enabled TRUE and the others FALSE.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class NatRuleBase extends ConfigEntity {

    /**
     * A name is 1 to 128 characters of letters, digits and underscores, with space, dot, plus and
     * minus also allowed after the first character, but it may not end in a space. For example,
     * "web nat-1" passes, while "-web" and "web " fail.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "nat rule")
    private InterfaceBase sourceInterface;

    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "nat rule")
    private InterfaceBase destinationInterface;

    /**
     * Defaults to STATIC; its name is the first part of the ManualNatRule signature.
     */
    @NotNull
    private NatType natType = NatType.STATIC;

    private PatOptions patOptions;

    private Boolean netToNet = Boolean.FALSE;
    private Boolean noProxyArp = Boolean.FALSE;
    private Boolean dns = Boolean.FALSE;

    private Boolean interfaceIPv6 = Boolean.FALSE;

    private Boolean routeLookup = Boolean.FALSE;

    private Boolean enabled = Boolean.TRUE;

    public NatType getNatType() {
        return natType;
    }

    public void setNatType(NatType natType) {
        this.natType = natType;
    }

    public InterfaceBase getSourceInterface() {
        return sourceInterface;
    }

    public void setSourceInterface(InterfaceBase sourceInterface) {
        this.sourceInterface = sourceInterface;
    }

    public InterfaceBase getDestinationInterface() {
        return destinationInterface;
    }

    public void setDestinationInterface(InterfaceBase destinationInterface) {
        this.destinationInterface = destinationInterface;
    }

    public PatOptions getPatOptions() {
        return patOptions;
    }

    public void setPatOptions(PatOptions patOptions) {
        this.patOptions = patOptions;
    }

    public Boolean getNetToNet() {
        return netToNet;
    }

    public void setNetToNet(Boolean netToNet) {
        this.netToNet = netToNet;
    }

    public Boolean getNoProxyArp() {
        return noProxyArp;
    }

    public void setNoProxyArp(Boolean noProxyArp) {
        this.noProxyArp = noProxyArp;
    }


    public Boolean getDns() {
        return dns;
    }

    public void setDns(Boolean dns) {
        this.dns = dns;
    }

    /**
     * Returns a primitive, so if interfaceIPv6 was set to null through the setter, this throws
     * NullPointerException on unboxing.
     */
    public boolean getInterfaceIPv6() {
        return interfaceIPv6;
    }

    public void setInterfaceIPv6(Boolean interfaceIPv6) {
        this.interfaceIPv6 = interfaceIPv6;
    }

    public Boolean getRouteLookup() {
        return routeLookup;
    }

    public void setRouteLookup(Boolean routeLookup) {
        this.routeLookup = routeLookup;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public enum NatType implements Serializable {
        STATIC,
        DYNAMIC
    }
}
