package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLCategoryEOData;
import com.cisco.ngfw.onbox.models.URLCategory;

/**
 * Handles exporting of {@link URLCategory} object to snort
 *
 */
public class URLCategorySnortExporter extends BasePolicyObjectSnortExporter<URLCategory> {

    /**
     * The base exporter handles serialization, and only the EO data class is given here.
     */
    protected Class<?> getEODataClass() {
        return URLCategoryEOData.class;
    }
}
