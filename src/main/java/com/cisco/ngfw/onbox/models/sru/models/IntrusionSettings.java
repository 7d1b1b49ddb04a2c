/*
 * Configuration entity marked for deployment that carries only a sorted set of syslog servers,
 * exposed as the live set by its getter and replaced wholesale by its setter.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployToSnort;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Descriptor for Snort configuration file
 *
 */

public class IntrusionSettings extends ConfigEntity implements DeployToSnort {

    //  The list of syslog servers
    private SortedSet<SyslogServer> syslogServers = new TreeSet<>();

    public SortedSet<SyslogServer> getSyslogServers() {
        return syslogServers;
    }

    /**
     * Passing null replaces the empty default with null.
     */
    public void setSyslogServers(SortedSet<SyslogServer> syslogServers) {
        this.syslogServers = syslogServers;
    }
}
