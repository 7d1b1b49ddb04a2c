/*
 * A one-method listener interface; the argument is the syslog server about to be saved, handed
 * over before it is stored.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;

/**
 * Told before a syslog server that is reached through the management interface is saved, so that
 * the syslog entries of the converged management mode can follow.
 */
public interface SyslogServerEventListener {

    void updateSyslogServerEntriesInConvegedMode(SyslogServer syslogServer);
}
