/*
 * Exports URLObjectGroup entities through the shared base exporter, adding only
 * URLObjectGroupEOData as their data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLObjectGroupEOData;
import com.cisco.ngfw.onbox.models.URLObjectGroup;

/**
 * Handles exporting of {@link URLObjectGroup} object to snort
 *
 */
public class URLObjectGroupSnortExporter extends BasePolicyObjectSnortExporter<URLObjectGroup> {

    protected Class<?> getEODataClass() {
        return URLObjectGroupEOData.class;
    }
}
