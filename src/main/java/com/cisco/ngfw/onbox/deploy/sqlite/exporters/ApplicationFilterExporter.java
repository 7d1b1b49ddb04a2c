/*
 * Exports ApplicationFilter entities through the unchanged ObjectExporterBase flow, supplying only
 * the entity name and ApplicationFilterEOData as the EO data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ApplicationFilterEOData;
import com.cisco.ngfw.onbox.models.ApplicationFilter;

import org.springframework.stereotype.Component;

@Component
public class ApplicationFilterExporter extends ObjectExporterBase<ApplicationFilter> {

    @Override
    protected String getName(ApplicationFilter anApplicationFilter) {
        return anApplicationFilter.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return ApplicationFilterEOData.class;
    }
}
