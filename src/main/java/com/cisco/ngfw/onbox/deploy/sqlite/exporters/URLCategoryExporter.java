/*
 * Spring component that exports URLCategory entities through ObjectExporterBase. It supplies only
 * the entity's own name and URLCategoryEOData as the export data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLCategoryEOData;
import com.cisco.ngfw.onbox.models.URLCategory;

import org.springframework.stereotype.Component;

@Component
public class URLCategoryExporter extends ObjectExporterBase<URLCategory> {

    @Override
    protected String getName(URLCategory urlCategory) {
        return urlCategory.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return URLCategoryEOData.class;
    }

}
