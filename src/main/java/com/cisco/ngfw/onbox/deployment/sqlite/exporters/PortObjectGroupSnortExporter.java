/*
 * Exports PortObjectGroup entities through the shared base exporter, naming PortObjectGroupEOData
 * as their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.PortObjectGroupEOData;
import com.cisco.ngfw.onbox.models.PortObjectGroup;

public class PortObjectGroupSnortExporter extends BasePolicyObjectSnortExporter<PortObjectGroup> {
    protected Class<?> getEODataClass() {
        return PortObjectGroupEOData.class;
    }
}
