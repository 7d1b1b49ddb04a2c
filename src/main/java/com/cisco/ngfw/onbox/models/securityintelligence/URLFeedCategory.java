package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;

/**
 * Model class for a Security Intelligence URL Feed Category.
 */
@EOTypeInfo(eoType = "URLListObject")
public class URLFeedCategory extends FeedCategoryBase implements SecurityIntelligenceURL, ExportToSqlite {

}
