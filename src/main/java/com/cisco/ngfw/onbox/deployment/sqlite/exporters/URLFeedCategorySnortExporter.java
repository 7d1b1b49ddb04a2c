/*
 * Exports URL feed categories. Each raw_data placeholder row is tagged with the URLListData type,
 * and the entity is exported as URLListObjectEOData.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLListObjectEOData;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;

public class URLFeedCategorySnortExporter extends FeedCategoryBaseSnortExporter<URLFeedCategory>{

    @Override
    public void initializeType() {
        type = "URLListData";
    }

    protected Class<?> getEODataClass() {
        return URLListObjectEOData.class;
    }
}
