package com.cisco.ngfw.onbox.models.devicesettings.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The syslog severity log levels.
 *
 */
public enum SeverityLogLevelType {
    /**
     * Declaration order runs from most to least severe and matches ordinals 0 to 7 as listed in
     * getPerlToken.
     */
    EMERGENCY,
    ALERT,
    CRITICAL,
    ERROR,
    WARNING,
    NOTIFICATION,
    INFORMATIONAL,
    DEBUG;

    private static Logger logger = LoggerFactory.getLogger(SeverityLogLevelType.class);

    /**
     * Converts to the Lina CLI String.
     *
     * @param logLevel the Severity Log Level
     *
     * @return a String to be used for Lina
     */
    public static final String getLinaCliToken(SeverityLogLevelType logLevel) {
        // A null logLevel throws NullPointerException at the switch, before the default branch can
        // run.
        switch (logLevel) {
            case EMERGENCY:
                return "Emergencies";
            case ALERT:
                return "Alerts";
            case CRITICAL:
                return "Critical";
            case ERROR:
                return "Errors";
            case WARNING:
                return "Warnings";
            case NOTIFICATION:
                return "Notifications";
            case INFORMATIONAL:
                return "Informational";
            case DEBUG:
                return "Debugging";
            // Only reachable if a constant is added without a case here.
            default:
                logger.error("Unexpected invalid severity log level value: " + logLevel);
                throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Converts Severity Log Level enum to Perl token.
     * perl tokens:
     *
     * 0 -> 'EMERG'
     * 1 -> 'ALERT'
     * 2 -> 'CRIT'
     * 3 -> 'ERR'
     * 4 -> 'WARNING'
     * 5 -> 'NOTICE'
     * 6 -> 'INFO'
     * 7 -> 'DEBUG'
     *
     * @param logLevel to be converted to a perl token
     * @return the string to represent the perl token.
     */
    public static final String getPerlToken(SeverityLogLevelType logLevel) {
        // Same null behaviour as getLinaCliToken; a new constant needs a case in both switches.
        switch (logLevel) {
            case EMERGENCY:
                return "EMERG";
            case ALERT:
                return "ALERT";
            case CRITICAL:
                return "CRIT";
            case ERROR:
                return "ERR";
            case WARNING:
                return "WARNING";
            case NOTIFICATION:
                return "NOTICE";
            case INFORMATIONAL:
                return "INFO";
            case DEBUG:
                return "DEBUG";
            default:
                logger.error("Unexpected invalid severity log level value: " + logLevel);
                throw new ApplicationException("GENERAL.unknownError");
        }
    }
}
