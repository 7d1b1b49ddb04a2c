package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.PolicyBase;

/**
 * Entity class representing the Network Analysis Policy state
 */
@EOTypeInfo(eoType = "NetworkAnalysisPolicy")
public class NetworkAnalysisPolicy extends PolicyBase implements ExportToSqlite{
}
