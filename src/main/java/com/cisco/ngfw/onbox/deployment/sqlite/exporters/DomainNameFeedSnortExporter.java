/*
 * Exports domain-name feeds through the base policy-object exporter. It only supplies
 * DomainNameFeedEOData as the class for the exported data.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.DomainNameFeedEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeed;

public class DomainNameFeedSnortExporter extends BasePolicyObjectSnortExporter<DomainNameFeed> {
    protected Class<?> getEODataClass() {
        return DomainNameFeedEOData.class;
    }
}
