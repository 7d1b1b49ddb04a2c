/*
 * Exports domain-name feed categories. Each raw_data placeholder row is tagged with the
 * DNSListData type, and DomainNameFeedCategoryEOData is the class for the exported data.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.DomainNameFeedCategoryEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.DomainNameFeedCategory;

public class DomainNameFeedCategorySnortExporter extends FeedCategoryBaseSnortExporter<DomainNameFeedCategory>{
    @Override
    public void initializeType() {
        type = "DNSListData";
    }

    protected Class<?> getEODataClass() {
        return DomainNameFeedCategoryEOData.class;
    }
}
