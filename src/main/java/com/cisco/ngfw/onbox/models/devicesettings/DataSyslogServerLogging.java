/*
 * Model of data logging to syslog servers, kept in a sorted set so servers stay ordered and ones
 * that compare equal collapse into one. An optional custom list and platform level sit alongside
 * it.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;

/**
 * Data logging to syslog servers: the servers, an optional custom logging list and, on platforms
 * that forward their own syslog, the platform log level.
 */
public class DataSyslogServerLogging extends DeviceLogFilterBase {

    private static final long serialVersionUID = 1L;

    /**
     * Valid cascades validation into each server. A TreeSet with no comparator orders by
     * SyslogServer's natural ordering and skips an element that compares equal to one already
     * present.
     */
    @Valid
    private SortedSet<SyslogServer> syslogServers = new TreeSet<>();

    private CustomLoggingList customList;

    private SeverityLogLevelType platformLogLevel;

    public SortedSet<SyslogServer> getSyslogServers() {
        return syslogServers;
    }

    /**
     * Accepts null; getSyslogServers then returns null until addSyslogServer replaces it with a
     * new empty TreeSet.
     */
    public void setSyslogServers(SortedSet<SyslogServer> syslogServers) {
        this.syslogServers = syslogServers;
    }

    public void addSyslogServer(SyslogServer syslogServer) {
        if (syslogServers == null) {
            syslogServers = new TreeSet<>();
        }
        syslogServers.add(syslogServer);
    }

    public CustomLoggingList getCustomList() {
        return customList;
    }

    public void setCustomList(CustomLoggingList customList) {
        this.customList = customList;
    }

    public SeverityLogLevelType getPlatformLogLevel() {
        return platformLogLevel;
    }

    public void setPlatformLogLevel(SeverityLogLevelType platformLogLevel) {
        this.platformLogLevel = platformLogLevel;
    }
}
