package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;

/**
 * Model class for a Security Intelligence Domain Name Feed Category.
 */
@EOTypeInfo(eoType = "DNSListObject")
public class DomainNameFeedCategory extends FeedCategoryBase implements SecurityIntelligenceDNS, ExportToSqlite {

}
