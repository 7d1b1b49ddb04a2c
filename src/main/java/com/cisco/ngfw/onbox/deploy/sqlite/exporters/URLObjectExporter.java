/*
 * Spring component that exports URLObject entities through ObjectExporterBase. It supplies only
 * the entity's own name and URLObjectEOData as the export data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLObjectEOData;
import com.cisco.ngfw.onbox.models.URLObject;

import org.springframework.stereotype.Component;

@Component
public class URLObjectExporter extends ObjectExporterBase<URLObject> {

    @Override
    protected String getName(URLObject urlObj) {
        return urlObj.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return URLObjectEOData.class;
    }
}
