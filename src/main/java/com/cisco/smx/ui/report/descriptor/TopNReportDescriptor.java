/*
 * Builds a top-N report descriptor from parsed XML, choosing the display and data descriptors by
 * format name and provider name. The JSON constructor resolves names through the report's params
 * map and handles only the chart format. The XML-only constructor uses raw values and also accepts
 * a tabular format. Instances are registered in a descriptor map keyed by report id, and their
 * JSON output is produced by HighChartFormatter.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.HighChartFormatter;
import com.cisco.smx.ui.report.ReportDataQueryException;
import com.cisco.smx.ui.report.parse.gson.JsonReport;
import com.cisco.smx.ui.report.parse.gson.ReportParams;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlTopNReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.Map;

public class TopNReportDescriptor extends ReportDescriptor {

	public TopNReportDescriptor(XmlTopNReportDescriptor root, JsonReport jsonReport) {
		ReportParams reportParams = jsonReport.getReportParams();
		Map<String, String> params = reportParams.getParams();
		this.reportId = jsonReport.getReportName();
		// displayName is looked up with the raw XML value as the key, while configName uses the
		// formatted id.
		this.displayName = params.get(root.displayName);
		this.configName = params.get(Utils.getFormattedFieldId(root.reportConfigName));
		// Format and provider matching here ignore case, unlike the XML-only constructor; a
		// non-chart format or a provider other than smxevent leaves that descriptor as inherited.
		if ("chart".equalsIgnoreCase(root.ReportDisplay.format.formatName)) {
			this.displayDescriptor = new ChartDisplayDescriptor(root.ReportDisplay, params, this.displayName);			
		}
		
		if ("smxevent".equalsIgnoreCase(root.ReportData.query.providerName)) {
			this.dataDescriptor = new SFReportConfigDescriptor(root.ReportData, params, this.configName );			
		}
	}
	
	
	public TopNReportDescriptor(XmlTopNReportDescriptor root) {
		this.reportId = root.reportName;
		this.displayName = root.displayName;
		this.customizable = root.customizable;
    	// Any format other than exactly "chart" or "tabular" yields a null displayDescriptor.
    	if ("chart".equals(root.ReportDisplay.format.formatName))
    		this.displayDescriptor = new ChartDisplayDescriptor(root.ReportDisplay); 
    	else if ("tabular".equals(root.ReportDisplay.format.formatName))
    		this.displayDescriptor = new TableDisplayDescriptor(root.ReportDisplay);
    	else
    		this.displayDescriptor = null;
    	// This provider check compares against "smxevent", the same provider the JSON constructor
    	// accepts.
    	if ("smxevent".equals(root.ReportData.query.providerName))
    		this.dataDescriptor = new SFReportConfigDescriptor(root.ReportData,
    				root.fetchHandler, root.reportConfigName, root.reportName);
    	 else
     		this.dataDescriptor = null;		
	}


	@Override
	public CompositeReportQueryData getFormattedQueryParams(Map<String, String> reportInputs, String format, int offset, int length) {
		return null;
	}

	@Override
	public Map<String, Object> getJsonFormattedData(Map<String, Object> reportData) throws ReportDataQueryException {
		// Delegates the whole conversion to HighChartFormatter, passing this descriptor along with
		// the raw report data.
		return HighChartFormatter.getJsonArrayToHighChartJson(reportData, this);
	}
	
	@Override
	public void constructDescriptorMap(ReportDescriptor reportDescriptor, Map<String, ReportDescriptor> descriptorMap, ReportDescriptorProvider descriptorProvider) {
		// Registers the given descriptor under its report id, replacing any earlier entry with the
		// same id; the cast requires the argument to be a TopNReportDescriptor, and
		// descriptorProvider is not used.
		descriptorMap.put(reportDescriptor.getReportId(), (TopNReportDescriptor)reportDescriptor);
	}

	
}
