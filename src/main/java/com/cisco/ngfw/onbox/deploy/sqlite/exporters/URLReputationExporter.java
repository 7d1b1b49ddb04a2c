/*
 * Spring component that exports URLReputation entities through ObjectExporterBase. It supplies
 * only the entity's own name and URLReputationEOData as the export data class.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLReputationEOData;
import com.cisco.ngfw.onbox.models.URLReputation;

import org.springframework.stereotype.Component;

@Component
public class URLReputationExporter extends ObjectExporterBase<URLReputation> {

    @Override
    protected String getName(URLReputation urlReputation) {
        return urlReputation.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return URLReputationEOData.class;
    }

}
