/*
 * Every constructor builds a fresh DataSyslogServerLogging and fills in whichever of severity
 * level, enabled flag, servers and custom list it receives, while the file/malware block starts
 * null and changes only through its setter. @Valid on both fields makes bean validation descend
 * into the nested settings. The set-taking constructors pass the caller's SortedSet to
 * setSyslogServers, whereas the single-server ones add one server instead.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import java.util.SortedSet;

import javax.validation.Valid;

/**
 * The Main SyslogServerLogFilter that is really a container for the data logging and file/malware
 * logging settings.
 */
public class SyslogServerLogFilter extends NestedEntity {
    private static final long serialVersionUID = 7307458494775295156L;
    @Valid
    private DataSyslogServerLogging dataLogging;
    @Valid
    private FileMalwareSyslogServerLogging fileMalwareLogging;

    public SyslogServerLogFilter() {
        dataLogging = new DataSyslogServerLogging();
        // Null means no file/malware settings; getFileMalwareLogging returns null until
        // setFileMalwareLogging is called.
        fileMalwareLogging = null;
    }

    /**
     * Only the enabled flag is set; level, servers and custom list stay as DataSyslogServerLogging
     * initializes them.
     */
    public SyslogServerLogFilter(boolean loggingEnabled) {
        dataLogging = new DataSyslogServerLogging();
        dataLogging.setLoggingEnabled(loggingEnabled);
        fileMalwareLogging = null;
    }

    public SyslogServerLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled,
            SortedSet<SyslogServer> syslogServersSet) {
        dataLogging = new DataSyslogServerLogging();
        dataLogging.setSeverityLogLevel(logLevel);
        dataLogging.setLoggingEnabled(loggingEnabled);
        dataLogging.setSyslogServers(syslogServersSet);
        fileMalwareLogging = null;
    }

    public SyslogServerLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled,
            SortedSet<SyslogServer> syslogServersSet, CustomLoggingList customLoggingList) {
        this(logLevel, loggingEnabled, syslogServersSet);
        // Runs after the delegated constructor has created dataLogging, so the custom list is
        // attached to that same instance.
        dataLogging.setCustomList(customLoggingList);
    }

    public SyslogServerLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled,
            SyslogServer syslogServer) {
        dataLogging = new DataSyslogServerLogging();
        dataLogging.setSeverityLogLevel(logLevel);
        dataLogging.setLoggingEnabled(loggingEnabled);
        // Adds one server rather than replacing the whole set as the SortedSet constructors do.
        dataLogging.addSyslogServer(syslogServer);
        fileMalwareLogging = null;
    }

    public SyslogServerLogFilter(SeverityLogLevelType logLevel, boolean loggingEnabled,
            SyslogServer syslogServer, CustomLoggingList list) {
        this(logLevel, loggingEnabled, syslogServer);
        dataLogging.setCustomList(list);
    }

    public DataSyslogServerLogging getDataLogging() {
        return dataLogging;
    }

    public void setDataLogging(DataSyslogServerLogging dataLogging) {
        this.dataLogging = dataLogging;
    }

    public FileMalwareSyslogServerLogging getFileMalwareLogging() {
        return fileMalwareLogging;
    }

    public void setFileMalwareLogging(FileMalwareSyslogServerLogging fileMalwareLogging) {
        this.fileMalwareLogging = fileMalwareLogging;
    }
}
