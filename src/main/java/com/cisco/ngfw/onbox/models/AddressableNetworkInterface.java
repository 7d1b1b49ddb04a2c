/*
 * Abstract graph-persisted base for network interfaces, holding a description, a hardware name, a
 * monitoring flag and optional IPv4 and IPv6 settings, with bean-validation rules on its text
 * fields and on the inherited name. The IPv4 and IPv6 holders start null and are created on first
 * use by setIPv4Address and addIpv6. getNameForDeploymentStatus picks a display name, falling back
 * from the name to the hardware name, and compareTo sorts interfaces by that name and then by
 * UUID.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EntityTitle;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.resolvers.AddressableNetworkInterfaceTitleResolver;
import com.cisco.ngfw.onbox.rest.Representation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ComparisonChain;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Virtual class for Network interface. It include all common fields between physical and logical
 * interfaces.
 *
 */
@NodeEntity
@EntityTitle(resolverType = AddressableNetworkInterfaceTitleResolver.class)
@Representation(ifAbstractedIncludeFields = "hardwareName")
public abstract class AddressableNetworkInterface extends ConfigEntity {

    protected static final int MAX_NAME_LENGTH = 48;
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hardwareName;

    @NotNull
    private Boolean monitorInterface = Boolean.TRUE;

    @Valid
    private InterfaceIPv4 ipv4;

    @Valid
    private InterfaceIPv6 ipv6;

    public AddressableNetworkInterface() {
        super();
    }

    @Override
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp="(^$)|(^[a-z0-9_][a-z0-9_\\.+-]*$)", message="VAL.invalidLowercaseObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public InterfaceIPv4 getIpv4() {
        return ipv4;
    }

    public void setIpv4(InterfaceIPv4 ipv4) {
        this.ipv4 = ipv4;
    }

    public InterfaceIPv6 getIpv6() {
        return ipv6;
    }

    public void setIpv6(InterfaceIPv6 ipv6) {
        this.ipv6 = ipv6;
    }

    /**
     * Reuses an existing IPv4 holder and only creates one when none is set, so the address and
     * netmask always land in a non-null object.
     */
    public void setIPv4Address(String ip, String netmask) {
        if (this.ipv4 == null) {
            this.ipv4 = new InterfaceIPv4();
        }
        this.ipv4.setIpAddress(ip, netmask);
    }

    /**
     * Appends to the existing IPv6 holder, creating an empty one first if needed, so repeated
     * calls accumulate addresses.
     */
    public void addIpv6(HAIPv6Address ipv6Address) {
        if (this.ipv6 == null) {
            this.ipv6 = new InterfaceIPv6();
        }
        this.ipv6.addIpv6Address(ipv6Address);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getMonitorInterface() {
        return monitorInterface;
    }

    public void setMonitorInterface(Boolean monitorInterface) {
        this.monitorInterface = monitorInterface;
    }

    /**
     * Kept out of JSON output. Never returns null: a name of "" with hardware name "eth1" yields
     * "eth1", and both null or empty yields "".
     */
    @JsonIgnore
    public String getNameForDeploymentStatus() {
        String name = getName();
        if (StringUtils.isEmpty(name)) {
            if (StringUtils.isEmpty(getHardwareName())) {
                return "";
            }
            return getHardwareName();
        }
        return name;
    }

    /**
     * Orders interfaces by their deployment status name (falling back to the hardware name when the
     * name is empty), then by UUID.
     */
    public int compareTo(Object o) {
        // Any argument that is not an AddressableNetworkInterface throws ClassCastException.
        AddressableNetworkInterface otherInterface = (AddressableNetworkInterface) o;
        // A null UUID is compared as "", so it sorts ahead of every non-empty UUID.
        String thisUuid = (null == this.getUuid()) ? "" : this.getUuid();
        String thatUuid = (null == otherInterface.getUuid()) ? "" : otherInterface.getUuid();

        String thisName = (null == this.getNameForDeploymentStatus()) ? "" : this.getNameForDeploymentStatus();
        String thatName = (null == otherInterface.getNameForDeploymentStatus())
                ? "" : otherInterface.getNameForDeploymentStatus();

        // UUIDs only break ties between equal names; names compare with case-sensitive String
        // ordering.
        return ComparisonChain.start()
            .compare(thisName, thatName)
            .compare(thisUuid, thatUuid)
            .result();
    }
}
