package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.SyncToPerlOnDeployment;

/**
 * Model class for a Security Intelligence Domain Name Feed object.
 */
@EOTypeInfo(eoType = "DNSListObject")
public class DomainNameFeed extends FeedObject
    implements SecurityIntelligenceDNS, ExportToSqlite, SyncToPerlOnDeployment {

}
