/*
 * Plugs ApplicationFilterEOData into the base policy and object exporter as the data class for
 * application filters.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ApplicationFilterEOData;
import com.cisco.ngfw.onbox.models.ApplicationFilter;

public class ApplicationFilterSnortExporter extends BasePolicyObjectSnortExporter<ApplicationFilter> {

    protected Class<?> getEODataClass() {
        return ApplicationFilterEOData.class;
    }
}
