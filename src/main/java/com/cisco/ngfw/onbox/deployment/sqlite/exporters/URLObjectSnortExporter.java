/*
 * Binds the generic policy object Snort exporter to URLObject entities by naming URLObjectEOData
 * as their export data class.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLObjectEOData;
import com.cisco.ngfw.onbox.models.URLObject;

public class URLObjectSnortExporter extends BasePolicyObjectSnortExporter<URLObject> {
    @Override
    protected Class<?> getEODataClass() {
        return URLObjectEOData.class;
    }
}
