/*
 * Holds the two maps a composite page needs, report descriptors and their formatted query data,
 * each keyed by string, with a getter and setter for each.
 */
package com.cisco.smx.ui.report;

import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

import java.util.HashMap;
import java.util.Map;

public class CompositePageData  {
	
	public CompositePageData(Map<String, ReportDescriptor> descriptorMap, Map<String, CompositeReportQueryData> compositeQueryDataMap) {
		super();
		this.descriptorMap = descriptorMap;
		this.compositeQueryDataMap = compositeQueryDataMap;
	}

	/**
	 * The empty-map initializers run before the constructor body, which then replaces both maps
	 * with the arguments, so a constructed instance holds exactly what was passed, null included.
	 */
	private Map<String, ReportDescriptor> descriptorMap = new HashMap<String, ReportDescriptor>();
	
	private Map<String, CompositeReportQueryData> compositeQueryDataMap = new HashMap<String, CompositeReportQueryData>();	
	
	public Map<String, ReportDescriptor> getDescriptorMap() {
		return descriptorMap;
	}

	public void setDescriptorMap(Map<String, ReportDescriptor> descriptorMap) {
		this.descriptorMap = descriptorMap;
	}

	public Map<String, CompositeReportQueryData> getCompositeQueryDataMap() {
		return compositeQueryDataMap;
	}

	public void setCompositeQueryDataMap(Map<String, CompositeReportQueryData> compositeQueryDataMap) {
		this.compositeQueryDataMap = compositeQueryDataMap;
	}	
	
}
