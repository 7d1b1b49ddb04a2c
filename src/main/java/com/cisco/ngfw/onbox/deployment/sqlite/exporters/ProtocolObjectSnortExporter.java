/*
 * Exports ProtocolObject entities through the shared base exporter, naming
 * ProtocolPortObjectEOData as their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ProtocolPortObjectEOData;
import com.cisco.ngfw.onbox.models.ProtocolObject;

public class ProtocolObjectSnortExporter extends BasePolicyObjectSnortExporter<ProtocolObject> {
    protected Class<?> getEODataClass() {
        return ProtocolPortObjectEOData.class;
    }
}
