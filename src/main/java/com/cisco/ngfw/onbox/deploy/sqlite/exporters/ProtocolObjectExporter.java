/*
 * Exports protocol objects through the base JSON path, naming each row after the object and
 * converting it to ProtocolPortObjectEOData for the data column.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ProtocolPortObjectEOData;
import com.cisco.ngfw.onbox.models.ProtocolObject;

import org.springframework.stereotype.Component;

@Component
public class ProtocolObjectExporter extends ObjectExporterBase<ProtocolObject> {
    @Override
    protected String getName(ProtocolObject protocolObj) {
        return protocolObj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return ProtocolPortObjectEOData.class;
    }
}
