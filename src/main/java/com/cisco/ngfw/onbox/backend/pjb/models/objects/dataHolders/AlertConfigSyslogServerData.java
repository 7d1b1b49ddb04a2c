/*
 * Builds the Syslog alert configuration entry that is serialized with JSON for one syslog server.
 * The SyslogServer constructor derives the name, type and uuid from the server and fills the
 * syslog map with its host, port and protocol plus a fixed ALERT facility and severity. The second
 * constructor takes all four parts as given.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.dataHolders;

import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.HashMap;

/**
 * Alert config data holder class. Contains info about a Syslog server.
 *
 */
public class AlertConfigSyslogServerData extends AlertConfigData {
    /**
     * Type tag that the SyslogServer constructor sets on every instance it builds.
     */
    public static final String TYPE = "Syslog";

    private HashMap<String, Object> syslog = new HashMap<String, Object>();

    @JsonCreator
    public AlertConfigSyslogServerData(SyslogServer syslogServer) {
        // The name is the server uuid prefixed with "AC", so an entry for uuid "x1" is named
        // "ACx1".
        this.setName("AC" + syslogServer.getUuid());
        this.setType(TYPE);
        this.syslog.put("host", syslogServer.getSyslogServerIpAddress());
        // The port string becomes an Integer, so a null or non-numeric port makes parseInt throw
        // NumberFormatException and no instance is built.
        this.syslog.put("port", Integer.parseInt(syslogServer.getPortNumber()));
        this.syslog.put("protocol", syslogServer.getProtocol());
        this.syslog.put("facility", AlertConfigData.SyslogFacilityLevels.ALERT.toString());
        this.syslog.put("severity", SeverityLogLevelType.getPerlToken(SeverityLogLevelType.ALERT));
        // The "tag" key is present but holds null.
        this.syslog.put("tag", null);

        this.setUuid(syslogServer.getUuid());
    }

    public AlertConfigSyslogServerData(String uuid, String name, String alertConfigType, HashMap<String, Object> syslogMap) {
        this.setName(name);
        this.setUuid(uuid);
        this.setType(alertConfigType);
        // Stores the caller's map reference itself, so later changes to that map are seen by this
        // object.
        this.setSyslog(syslogMap);
    }

    public HashMap<String, Object> getSyslog() {
        return syslog;
    }

    public void setSyslog(HashMap<String, Object> syslog) {
        this.syslog = syslog;
    }

}
