/*
 * Keeps a policy-object map row that links device log settings to the syslog server used for file
 * and malware logging, while that logging is enabled. Create inserts the row when logging is
 * enabled, update inserts or removes it to match, and delete always removes it. An insert first
 * removes the rows for the settings uuid and then adds the current server. The mapping is resolved
 * at deployment and reported under a fixed root id instead of the entity uuid.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DeviceLogSettingsCustomSnortMapper implements CustomSnortMapper<DeviceLogSettings> {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private final SnortDbOperations dbOperations;

    @Autowired
    public DeviceLogSettingsCustomSnortMapper(SnortDbOperations dbOperations) {
        this.dbOperations = dbOperations;
    }

    @Override
    public void handleUpdate(DeviceLogSettings deviceLogSettings, DeltaGenContext context) {
        // Update must also be able to remove, because logging may have been switched off since the
        // last write.
        if (isMalwareLoggingEnabled(deviceLogSettings)) {
            insertMapping(deviceLogSettings);
        } else {
            removeMapping(deviceLogSettings);
        }
    }

    @Override
    public void handleCreate(DeviceLogSettings deviceLogSettings, DeltaGenContext context) {
        if (isMalwareLoggingEnabled(deviceLogSettings)) {
            insertMapping(deviceLogSettings);
        }
    }

    @Override
    public void handleDelete(DeviceLogSettings deviceLogSettings, DeltaGenContext context) {
        removeMapping(deviceLogSettings);
    }

    @Override
    public boolean resolveMappingOnDeployment() {
        return true;
    }

    @Override
    public String getExpectedRootIdForMappedObjects(DeviceLogSettings entity) {
        // Returns a constant root id in place of the settings uuid that the interface default
        // would give.
        return "c78e66bc-cb57-43fe-bcbf-96b79b3475b3";
    }


    private boolean isMalwareLoggingEnabled(DeviceLogSettings deviceLogSettings) {
        SyslogServerLogFilter syslogServerFilter = deviceLogSettings.getSyslogServerLogFilter();
        // Each null check short-circuits, so a missing filter or a missing file-malware block
        // reads as disabled.
        return syslogServerFilter != null && syslogServerFilter.getFileMalwareLogging() != null && syslogServerFilter.getFileMalwareLogging().getLoggingEnabled();
    }

    private void insertMapping(DeviceLogSettings deviceLogSettings) {
        SyslogServerLogFilter syslogServerFilter = deviceLogSettings.getSyslogServerLogFilter();
        // Callers reach this only after isMalwareLoggingEnabled returned true, so the filter and
        // the logging block are non-null here.
        SyslogServer fileMalwareSyslogServer = syslogServerFilter.getFileMalwareLogging().getSyslogServer();
        JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        // Clears the rows for this settings uuid before inserting, so changing the server does not
        // leave the old link behind.
        PolicyObjectSqlDelegate.removeFromPolicyObjectMap(deviceLogSettings.getUuid(), dbOperations.getTemplate());
        PolicyObjectSqlDelegate.insertToPolicyObjectMap(deviceLogSettings.getUuid(), fileMalwareSyslogServer.getUuid(), jdbcTemplate);
        logger.info("Inserted DeviceLogSettings to SyslogServer:{} mapping", fileMalwareSyslogServer.getName());
    }

    private void removeMapping(DeviceLogSettings deviceLogSettings) {
        PolicyObjectSqlDelegate.removeFromPolicyObjectMap(deviceLogSettings.getUuid(), dbOperations.getTemplate());
        logger.info("Removed mapping for DeviceLogSettings");
    }

}
