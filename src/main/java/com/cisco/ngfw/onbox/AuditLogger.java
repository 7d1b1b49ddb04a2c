/*
 * Writes each login or logout event twice, once to the logger named auditLogger and once to this
 * class's logger, with the same subsystem, user, optional source IP and message fields.
 */
package com.cisco.ngfw.onbox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogger {

    private Logger auditLogger = LoggerFactory.getLogger("auditLogger");

    private Logger defaultLogger = LoggerFactory.getLogger(AuditLogger.class);

    public void log( final String user, final String sourceIP, final SubSystem subSystem,final String message) {
        auditLogger.info("SubSystem:{}, User:{}, IP:{}, Message:{}, ",subSystem, user, sourceIP, message);
        defaultLogger.info("SubSystem:{}, User:{}, IP:{}, Message:{}, ",subSystem, user, sourceIP, message);
    }

    /**
     * For events that have no source IP.
     */
    public void log( final String user, final SubSystem subSystem, final String message) {
        // Same record as the four-argument overload, without the IP field.
        auditLogger.info("SubSystem:{}, User:{}, Message:{}, ",subSystem, user, message);
        defaultLogger.info("SubSystem:{}, User:{}, Message:{}, ",subSystem, user, message);
    }

    /**
     * Only these two values exist, so audit entries can name only login or logout.
     */
    public enum SubSystem {
        LOGIN,
        LOGOUT;

        private SubSystem() {
        }
    }
}
