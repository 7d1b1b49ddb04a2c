/*
 * Checks the syslog logging settings of DeviceLogSettings on create and update. Both paths call
 * isValidSyslogServerLogFilter, which appends to one list, so several violations can be reported
 * together. The checks cover three cases: enabled data logging needs a syslog server; the platform
 * log level must be set exactly when the application.hwprofile system property contains
 * "ssp-platform"; and enabled file malware logging needs both a severity level and a syslog
 * server. Dependent changes return null.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.FileMalwareSyslogServerLogging;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeviceLogSettingsValidator extends ConfigEntityValidator<DeviceLogSettings> {
    private static Logger logger = LoggerFactory.getLogger(DeviceLogSettingsValidator.class);

    @Override
    protected List<MessageData> validateCreate(ActionType action, DeviceLogSettings entity, ValidationContext context) {
        // The capacity of 1 is only an initial size; the list grows if more violations are added.
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        isValidSyslogServerLogFilter(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, DeviceLogSettings entity, ValidationContext context) {
        List<MessageData> constraintViolations = new ArrayList<MessageData>(1);
        isValidSyslogServerLogFilter(entity, constraintViolations);
        return constraintViolations;
    }

    private void isValidSyslogServerLogFilter(DeviceLogSettings entity, List<MessageData> constraintViolations) {
        // The server count is checked only when the server list is non-null; a null list with
        // logging enabled produces no violation here.
        if (entity.getSyslogServerLogFilter() != null
                && entity.getSyslogServerLogFilter().getDataLogging() != null
                && entity.getSyslogServerLogFilter().getDataLogging().getSyslogServers() != null) {
            // check if at least one syslog server is configured
            if (entity.getSyslogServerLogFilter().getDataLogging().getLoggingEnabled()
                    && entity.getSyslogServerLogFilter().getDataLogging().getSyslogServers().size() == 0) {
                MessageData violationData = new MessageData("VAL.atleastOneSyslogServerRequired", entity, new String[0]);
                constraintViolations.add(violationData);
            }
        }
        // The hardware profile is read from system properties on each call. Example: a profile
        // containing "ssp-platform" with no level gives VAL.nullPlatformLogSettings, and any other
        // profile with a level set gives VAL.invalidPlatformLogSettings.
        if (entity.getSyslogServerLogFilter() != null && entity.getSyslogServerLogFilter().getDataLogging() != null) {
            // the platform log level must be set exactly when the hardware profile is an ssp platform
            if (entity.getSyslogServerLogFilter().getDataLogging().getPlatformLogLevel() != null) {
                if (!((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform")) {
                    // on a non-fxos platform we do not accept this setting
                    logger.error("do not accept this setting on a platform where fxos is not available");
                    MessageData violationData = new MessageData("VAL.invalidPlatformLogSettings", entity, new String[0]);
                    constraintViolations.add(violationData);
                }
            } else {
                if (((String) System.getProperties().get("application.hwprofile")).contains("ssp-platform")) {
                    // on an fxos platform, we require a value to be set
                    logger.error("on ssp platform, platform log settings cannot be null");
                    MessageData violationData = new MessageData("VAL.nullPlatformLogSettings", entity, new String[0]);
                    constraintViolations.add(violationData);
                }
            }
        }

        // The two checks below are independent, so enabled file malware logging with neither value
        // set adds both messages.
        if (entity.getSyslogServerLogFilter() != null
                && entity.getSyslogServerLogFilter().getFileMalwareLogging() != null
                && entity.getSyslogServerLogFilter().getFileMalwareLogging().getLoggingEnabled()) {

            FileMalwareSyslogServerLogging fileMalware = entity.getSyslogServerLogFilter().getFileMalwareLogging();
            // check if severity level is not null when logging enabled
            if (fileMalware.getSeverityLogLevel() == null) {
                logger.error("cannot have null severity log level when file malware syslog server logging is enabled");
                MessageData violationData = new MessageData("VAL.fileMalwareSeverityLevelRequired", entity, new String[0]);
                constraintViolations.add(violationData);
            }

            // check if a syslog server has been selected when logging enabled
            if (fileMalware.getSyslogServer() == null) {
                logger.error("cannot have null syslog server when file malware syslog server logging is enabled");
                MessageData violationData = new MessageData("VAL.fileMalwareSyslogServerRequired", entity, new String[0]);
                constraintViolations.add(violationData);
            }
        }
    }

    @Override
    protected List<MessageData> validateDependentChange(DeviceLogSettings entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }

}
