/*
 * Exports SyslogServer entities by wrapping each in SyslogServerEOData and serializing it with the
 * shared object writer. The name is built from the server's UUID.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.SyslogServerEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Handles exporting of {@link SyslogServer} object to snort
 *
 */
public class SyslogServerSnortExporter extends BasePolicyObjectSnortExporter<SyslogServer> {

    @Override
    protected String serializeEntityToJson(SyslogServer configEntity, DeltaGenContext context) {
        SyslogServerEOData syslogServerEOData = new SyslogServerEOData(configEntity);
        String jsonStr = null;
        try {
            jsonStr = objectWriter.writeValueAsString(syslogServerEOData);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException();
        }
        return jsonStr;
    }

    @Override
    protected String getName(SyslogServer syslogObject) {
        // The name is the prefix AC followed by the UUID, so a UUID of 1234 gives AC1234.
        return "AC" + syslogObject.getUuid();
    }

    protected Class<?> getEODataClass() {
        return SyslogServerEOData.class;
    }

}
