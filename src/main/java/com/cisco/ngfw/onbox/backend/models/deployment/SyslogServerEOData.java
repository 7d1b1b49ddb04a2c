package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * EO data of a syslog server: where events are sent (address, port, protocol) and whether they
 * leave through the management interface or a data interface.
 */
public class SyslogServerEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("host")
    private String host;

    @JsonProperty("port")
    private String port;

    @JsonProperty("protocol")
    private String protocol;

    @JsonProperty("useManagementInterface")
    private boolean useManagementInterface;

    @JsonProperty("interface")
    private String deviceInterface;

    public SyslogServerEOData(SyslogServer syslogServer) {
        setName(syslogServer.getName());
        setUuid(syslogServer.getUuid());
        this.host = syslogServer.getSyslogServerIpAddress();
        this.port = syslogServer.getPortNumber();
        this.protocol = syslogServer.getProtocol() == null ? null : syslogServer.getProtocol().name();
        this.useManagementInterface = syslogServer.isUseManagementInterface();
        this.deviceInterface = syslogServer.getDeviceInterface() == null ? null
                : syslogServer.getDeviceInterface().getUuid();
    }
}
