/*
 * Describes one SNMP manager: an interface, the manager's address as a network object, a UDP port,
 * poll and trap switches, and a nested security setting. All of these except the description are
 * marked @NotNull. @Valid on securityConfiguration makes validation continue into whichever
 * SNMPSecurityConfiguration subclass is set. The accessors only store and return the fields.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class SNMPHost extends ConfigEntity {

    /**
     * 162 is the standard SNMP trap port, and udpPort keeps it when no other value is set.
     */
    private static final int DEFAULT_UDP_PORT = 162;

    /**
     * Optional, because null passes these checks; a value must be at most 200 characters, hold no
     * HTML and contain no semicolon.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    /**
     * This field is read and written through getInterface and setInterface, whose names differ
     * from the field's name.
     */
    @NotNull
    private InterfaceBase snmpInterface;

    @NotNull
    @SupportedNetworkObject(allowedTypes = {NetworkObjectType.NETWORK, NetworkObjectType.RANGE, NetworkObjectType.HOST},
            message = "VAL.natNotSupportedNetworkObjects")
    private NetworkObject managerAddress;

    @NotNull
    @Range(min = 1, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer udpPort = DEFAULT_UDP_PORT;

    /**
     * Polling starts on and traps start off, and both are required, so explicitly setting either
     * to null fails validation.
     */
    @NotNull
    private Boolean pollEnabled = Boolean.TRUE;

    @NotNull
    private Boolean trapEnabled = Boolean.FALSE;

    @Valid
    @NotNull
    private SNMPSecurityConfiguration securityConfiguration;

    /**
     * The name checks sit on this override of the inherited getter so that they apply to the name;
     * here the name is required but has no length limit.
     */
    @NotNull
    @Override
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return super.getName();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InterfaceBase getInterface() {
        return snmpInterface;
    }

    public void setInterface(InterfaceBase snmpInterface) {
        this.snmpInterface = snmpInterface;
    }

    public NetworkObject getManagerAddress() {
        return managerAddress;
    }

    public void setManagerAddress(NetworkObject managerAddress) {
        this.managerAddress = managerAddress;
    }

    public Integer getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(Integer udpPort) {
        this.udpPort = udpPort;
    }

    public Boolean getPollEnabled() {
        return pollEnabled;
    }

    public void setPollEnabled(Boolean enablePoll) {
        this.pollEnabled = enablePoll;
    }

    public Boolean getTrapEnabled() {
        return trapEnabled;
    }

    public void setTrapEnabled(Boolean enableTrap) {
        this.trapEnabled = enableTrap;
    }

    public SNMPSecurityConfiguration getSecurityConfiguration() {
        return securityConfiguration;
    }

    public void setSecurityConfiguration(SNMPSecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }
}
