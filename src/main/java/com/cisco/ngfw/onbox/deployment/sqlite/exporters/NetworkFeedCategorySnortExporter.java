/*
 * Exports network feed categories. Each raw_data placeholder row is tagged with the IPListData
 * type, and the entity is exported as IPListObjectEOData.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPListObjectEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;

public class NetworkFeedCategorySnortExporter extends FeedCategoryBaseSnortExporter<NetworkFeedCategory>{

    @Override
    public void initializeType() {
        type = "IPListData";
    }

    protected Class<?> getEODataClass() {
        return IPListObjectEOData.class;
    }
}
