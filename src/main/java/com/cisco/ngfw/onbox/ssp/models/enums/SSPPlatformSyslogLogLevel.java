package com.cisco.ngfw.onbox.ssp.models.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SeverityLogLevelType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Enum for mapping SSP REST API platform syslog log level values:emergencies, 
* alerts, critical, errors,warnings, notifications, 
* information, debugging
*/

public enum SSPPlatformSyslogLogLevel {
    /**
     * Constant names are the SSP wire strings, so they stay lower-case and must not be renamed.
     */
    emergencies,
    alerts,
    critical,
    errors,					
    warnings,				
    notifications,
    information,
    debugging;
    
    /**
     * Used only to record unmapped values before the generic error is thrown.
     */
    private static Logger logger = LoggerFactory.getLogger(SSPPlatformSyslogLogLevel.class);

    /**
     * Maps SSP Platform Syslog log level values to NGFW syslog severity log level type
     *
     * @param platformSyslogLogLevel holds the values as in SSP
     *
     * @return mapped NGFW syslog severity log level
     *
     */
    public static final SeverityLogLevelType getNGFWSyslogLogLevel(SSPPlatformSyslogLogLevel platformSyslogLogLevel) {
        // Maps each level one to one in severity order, e.g. information gives INFORMATIONAL; null
        // throws NullPointerException.
        switch (platformSyslogLogLevel) {
        case emergencies:
            return SeverityLogLevelType.EMERGENCY;
        case alerts:
            return SeverityLogLevelType.ALERT;
        case critical:
            return SeverityLogLevelType.CRITICAL;
        case errors:
            return SeverityLogLevelType.ERROR;
        case warnings:
            return SeverityLogLevelType.WARNING;
        case notifications:
            return SeverityLogLevelType.NOTIFICATION;
        case information:
            return SeverityLogLevelType.INFORMATIONAL;
        case debugging:
            return SeverityLogLevelType.DEBUG;
        default:
            // The real value is logged here because the exception below carries only a generic
            // key.
            logger.error("Unexpected invalid platform syslog severity log level value: " + platformSyslogLogLevel);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Maps NGFW syslog severity log level type to SSP Platform Syslog log level values
     *
     * @param ngfwLogLevel holds the values as in ngfw
     *
     * @return mapped SSP Platform Syslog log level
     *
     */
    public static final SSPPlatformSyslogLogLevel getSSPPlatformSyslogLogLevel(SeverityLogLevelType ngfwLogLevel) {
        // The inverse of getNGFWSyslogLogLevel; an SSP level mapped there and back returns the
        // same constant.
        switch (ngfwLogLevel) {
        case EMERGENCY:
            return SSPPlatformSyslogLogLevel.emergencies;
        case ALERT:
            return SSPPlatformSyslogLogLevel.alerts;
        case CRITICAL:
            return SSPPlatformSyslogLogLevel.critical;
        case ERROR:
            return SSPPlatformSyslogLogLevel.errors;
        case WARNING:
            return SSPPlatformSyslogLogLevel.warnings;
        case NOTIFICATION:
            return SSPPlatformSyslogLogLevel.notifications;
        case INFORMATIONAL:
            return SSPPlatformSyslogLogLevel.information;
        case DEBUG:
            return SSPPlatformSyslogLogLevel.debugging;
        default:
            // Reached only by NGFW levels outside the eight listed; it fails with a generic error
            // after logging the value.
            logger.error("Unexpected invalid ngfw syslog severity log level value: " + ngfwLogLevel);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }
   
    
}
