/*
 * Exports TCPPortObject entities through the shared base exporter, naming TCPPortObjectEOData as
 * their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.TCPPortObjectEOData;
import com.cisco.ngfw.onbox.models.TCPPortObject;

public class TCPPortObjectSnortExporter extends BasePolicyObjectSnortExporter<TCPPortObject> {
    protected Class<?> getEODataClass() {
        return TCPPortObjectEOData.class;
    }
}
