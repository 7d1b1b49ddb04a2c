/*
 * Exports UDPPortObject entities through the shared base exporter, naming UDPPortObjectEOData as
 * their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.UDPPortObjectEOData;
import com.cisco.ngfw.onbox.models.UDPPortObject;

public class UDPPortObjectSnortExporter extends BasePolicyObjectSnortExporter<UDPPortObject> {
    protected Class<?> getEODataClass() {
        return UDPPortObjectEOData.class;
    }
}
