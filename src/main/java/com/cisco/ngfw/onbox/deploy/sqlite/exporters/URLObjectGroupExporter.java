/*
 * Spring component that exports URLObjectGroup entities through ObjectExporterBase. It supplies
 * only the group's own name and URLObjectGroupEOData as the export data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLObjectGroupEOData;
import com.cisco.ngfw.onbox.models.URLObjectGroup;

import org.springframework.stereotype.Component;

@Component
public class URLObjectGroupExporter extends ObjectExporterBase<URLObjectGroup> {

    @Override
    protected String getName(URLObjectGroup urlObjGroup) {
        return urlObjGroup.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return URLObjectGroupEOData.class;
    }
}
