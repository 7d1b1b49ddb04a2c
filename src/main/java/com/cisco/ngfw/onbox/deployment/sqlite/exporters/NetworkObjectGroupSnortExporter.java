/*
 * Exports network object groups through the inherited export path, with NetworkObjectGroupEOData
 * as the data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.NetworkObjectGroupEOData;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;

public class NetworkObjectGroupSnortExporter extends BasePolicyObjectSnortExporter<NetworkObjectGroup>{

    @Override
    protected Class<?> getEODataClass() {
        return NetworkObjectGroupEOData.class;
    }
    
}
