/*
 * Holds one syslog destination as a config entity: host address, port, transport protocol and
 * either a device interface or the management-interface flag. Each constructor routes its
 * arguments through the setters, and bean-validation annotations on the fields check the address,
 * the port, HTML content and the interface kind when the entity is validated. The host, port and
 * protocol fields are bound to the JSON names host, port and protocol. compareTo orders entries by
 * address, port and UUID, and constructName builds the address:port label.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.Port;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SyslogServerProtocolType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ComparisonChain;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Syslog server settings.
 */
@EOTypeInfo(eoType = "AlertConfig")
public class SyslogServer extends ConfigEntity implements SyncToPerl, ExportToSqlite
{
    private static final long serialVersionUID = -7218358483978722676L;
    /**
     * Field default for portNumber; the constructors overwrite it with whatever port they are
     * given, including null.
     */
    public static final String DEFAULT_PORT_NUMBER = "514";
    /**
     * Required and checked as an IP address with no HTML allowed; compareTo and constructName both
     * read it.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IP
    @JsonProperty("host")
    private String syslogServerIpAddress;
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "syslog server")
    private AddressableNetworkInterface deviceInterface; // must not be an HA or member interface
    /**
     * Starts false; among the constructors only the one taking a boolean sets it.
     */
    private boolean useManagementInterface = false;
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Port
    @JsonProperty("port")
    private String portNumber = DEFAULT_PORT_NUMBER;
    /**
     * Required, yet the no-argument constructor leaves it null, so it must be set before that
     * entity can pass validation.
     */
    @NotNull
    @JsonProperty("protocol")
    private SyslogServerProtocolType protocol;

    /**
     * Leaves the address, protocol and interface null, the port at 514 and the management flag
     * false.
     */
    public SyslogServer() {

    }

    /**
     * Defaults the protocol to UDP and delegates to the four-argument constructor.
     */
    public SyslogServer(String ipAddress, String portNumber, AddressableNetworkInterface intf) {
        this(ipAddress, SyslogServerProtocolType.UDP, portNumber, intf);
    }

    public SyslogServer(String ipAddress, SyslogServerProtocolType protocol,
            String portNumber, AddressableNetworkInterface intf) {
        setSyslogServerIpAddress(ipAddress);
        setProtocol(protocol);
        setPortNumber(portNumber);
        setDeviceInterface(intf);
    }

    /**
     * Same as the three-argument form with UDP fixed, plus the management-interface flag.
     */
    public SyslogServer(String ipAddress, String portNumber, AddressableNetworkInterface intf,
            boolean useMgmtIntf) {
        setSyslogServerIpAddress(ipAddress);
        setProtocol(SyslogServerProtocolType.UDP);
        setPortNumber(portNumber);
        setDeviceInterface(intf);
        setUseManagementInterface(useMgmtIntf);
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public SyslogServerProtocolType getProtocol() {
        return protocol;
    }

    public void setProtocol(SyslogServerProtocolType protocolType) {
        this.protocol = protocolType;
    }

    public AddressableNetworkInterface getDeviceInterface() {
        return deviceInterface;
    }

    public void setDeviceInterface(AddressableNetworkInterface deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    public String getSyslogServerIpAddress() {
        return syslogServerIpAddress;
    }

    public void setSyslogServerIpAddress(String ip) {
        this.syslogServerIpAddress = ip;
    }

    public int compareTo(Object o) {
        SyslogServer otherLogServer = (SyslogServer) o;
        String thisIP;
        String thatIP;
        String thisPort;
        String thatPort;
        SyslogServerProtocolType thisProtocol;
        SyslogServerProtocolType thatProtocol;
        String thisUuid;
        String thatUuid;
        boolean thisMgmtFlag;
        boolean thatMgmtFlag;

        // null values are compared as empty strings; the UUID keeps the ordering deterministic
        // for entries with the same address and port
        if (null != getSyslogServerIpAddress()) {
            thisIP = getSyslogServerIpAddress();
        }
        else {
            thisIP = "";
        }

        if (null != otherLogServer.getSyslogServerIpAddress()) {
            thatIP = otherLogServer.getSyslogServerIpAddress();
        }
        else {
            thatIP = "";
        }

        if (null != getPortNumber()) {
            thisPort = getPortNumber();
        }
        else {
            thisPort = "";
        }

        if (null != otherLogServer.getPortNumber()) {
            thatPort = otherLogServer.getPortNumber();
        }
        else {
            thatPort = "";
        }

        if (null != getProtocol()) {
            thisProtocol = getProtocol();
        }
        else {
            thisProtocol = null;
        }

        if (null != otherLogServer.getProtocol()) {
            thatProtocol = otherLogServer.getProtocol();
        }
        else {
            thatProtocol = null;
        }

        if (null != getUuid()) {
            thisUuid = getUuid();
        }
        else {
            thisUuid = "";
        }

        if (null != otherLogServer.getUuid()) {
            thatUuid = otherLogServer.getUuid();
        }
        else {
            thatUuid = "";
        }

        thisMgmtFlag = isUseManagementInterface();
        thatMgmtFlag = otherLogServer.isUseManagementInterface();

        // order by IP, then port, then UUID, then management interface flag
        return ComparisonChain.start().compare(thisIP, thatIP).compare(thisPort, thatPort)
                .compare(thisUuid, thatUuid).compareTrueFirst(thisMgmtFlag, thatMgmtFlag).result();
    }

    /**
     * Overridden only to attach a pattern that rejects any name containing a semicolon, such as
     * "a;b"; the value itself comes unchanged from ConfigEntity.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return super.getName();
    }

    /**
     * construct Syslog Server name.
     */
    public String constructName() {
        return String.format("%s:%s", syslogServerIpAddress, portNumber);
    }

    public boolean isUseManagementInterface() {
        return useManagementInterface;
    }

    public void setUseManagementInterface(boolean useManagementInterface) {
        this.useManagementInterface = useManagementInterface;
    }
}
