package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;

/**
 * Model class for a Security Intelligence Network Feed Category.
 */
@EOTypeInfo(eoType = "IPListObject")
public class NetworkFeedCategory extends FeedCategoryBase implements SecurityIntelligenceNetwork, ExportToSqlite {

}
