/*
 * Data descriptor for event queries that hands its configuration to DataDescriptor but builds no
 * queries. Both query methods return null, so callers receive no query data from it.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDataDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

import java.util.Map;

public class SFEventQueryDescriptor extends DataDescriptor{

	public SFEventQueryDescriptor(XmlDataDescriptor reportData, String fetchHandler, String reportConfigName, String reportId) {
		
		super(reportData, fetchHandler, reportConfigName, reportId);
	}

	@Override
	public CompositeReportQueryData getQueryParams(Map<String, String> reportInputs, String outputType) {
		
		return null;
	}

	
	@Override
	public CompositeReportQueryData getDetailed(Map<String, String> reportInputs, String outputType) {
		return null;
	}
	 
}
