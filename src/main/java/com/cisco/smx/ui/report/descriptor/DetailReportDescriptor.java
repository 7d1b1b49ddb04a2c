/*
 * Describes a single detail report, built from an XML descriptor and optionally overridden by
 * request parameters. It pairs a chart or table display descriptor with a data descriptor for the
 * smxevent provider. The constructor fills the inherited descriptor fields and then mirrors them
 * into this class's own reportName, reportConfigName, ReportDisplay and ReportData fields, which
 * the extra getters and setters expose. Building the query is delegated to the data descriptor's
 * getDetailed.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.gson.JsonReport;
import com.cisco.smx.ui.report.parse.gson.ReportParams;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDetailedReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.Map;

public class DetailReportDescriptor extends ReportDescriptor {
	/**
	 * Copies of the inherited id, config name and descriptors, made at the end of the constructor.
	 * The setters for these fields change only the copies, not the inherited values.
	 */
	protected String            reportName              = null;
	protected DataDescriptor    ReportData              = null;
	protected DisplayDescriptor ReportDisplay           = null;
	protected String            reportConfigName        = null;

	private String				displayName				= null;

	public DetailReportDescriptor() {
		// default constructor
	}
	
	public DetailReportDescriptor(XmlDetailedReportDescriptor root) {
		this(root,null);
	}

	/**
	 * With a jsonReport, the id is its report name. The display and config names are looked up in
	 * its parameters under the formatted form of the XML values. Without a jsonReport, the XML
	 * values are used as they are.
	 */
	public DetailReportDescriptor(XmlDetailedReportDescriptor root,JsonReport jsonReport) {		
		Map<String, String> params = null;
		if (jsonReport != null) {
			ReportParams reportParams = jsonReport.getReportParams();
			params = reportParams.getParams();
		}

		if (jsonReport != null) {
			this.reportId = jsonReport.getReportName();
		} else {
			this.reportId = root.reportName;
		}

		if (params != null) {
			this.displayName = params.get(Utils.getFormattedFieldId(root.displayName));
		} else {
			this.displayName = root.displayName;
		}
		this.customizable = root.customizable;

		if (params != null) {
			this.configName = params.get(Utils.getFormattedFieldId(root.reportConfigName));
		} else {
			this.configName = root.reportConfigName;
		}
		
		// Format names are matched case-insensitively. Any name other than chart or tabular leaves
		// displayDescriptor as it was; only the tabular form receives the parameters and display
		// name.
		if ("chart".equalsIgnoreCase(root.ReportDisplay.format.formatName)) {
			this.displayDescriptor = new ChartDisplayDescriptor(root.ReportDisplay);
		} else if ("tabular".equalsIgnoreCase(root.ReportDisplay.format.formatName)) {
			this.displayDescriptor = new TableDisplayDescriptor(root.ReportDisplay,params,this.displayName);
		}
		
		// Only the smxevent provider gets a data descriptor. With parameters it is built from the
		// resolved config name; otherwise it is built from the XML fetch handler, config name and
		// report name.
		if ("smxevent".equalsIgnoreCase(root.ReportData.query.providerName)) {
			if (params != null) {
				this.dataDescriptor = new SFReportConfigDescriptor(root.ReportData,params,this.configName);
			} else {
				this.dataDescriptor = new SFReportConfigDescriptor(root.ReportData,root.fetchHandler,root.reportConfigName,root.reportName);
			}
		}
		// These copies must come after the assignments above, since they take whatever values
		// those produced.
		this.reportName = this.reportId;
		this.reportConfigName = this.configName;
		this.ReportDisplay = this.displayDescriptor;
		this.ReportData = this.dataDescriptor;
	}
	
	@Override
	public Map<String, Object> getJsonFormattedData(Map<String, Object> reportData) {
		return null;
	}

	/**
	 * @return the displayName
	 */
	@Override
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName the displayName to set
	 */
	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return reportName;
	}

	/**
	 * @param reportName the reportName to set
	 */
	public void setreportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * @return the reportConfigName
	 */
	public String reportConfigName() {
		return reportConfigName;
	}

	/**
	 * @param reportConfigName the reportConfigName to set
	 */
	public void setreportConfigName(String reportConfigName) {
		this.reportConfigName = reportConfigName;
	}

	public boolean getCustomizable() {
		return customizable;
	}

	@Override
	public void setCustomizable(boolean customizable) {
		this.customizable = customizable;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescriptino(String description) {
		this.description = description;
	}

	public DisplayDescriptor getReportDisplay() {
		return ReportDisplay;
	}

	public void setReportDisplay(DisplayDescriptor ReportDisplay) {
		this.ReportDisplay = ReportDisplay;
	}

	public DataDescriptor  getReportData() {
		return ReportData;
	}

	public void setReportData(DataDescriptor ReportData) {
		this.ReportData = ReportData;
	}

	/**
	 * Hands the inputs and format to the data descriptor's getDetailed.
	 */
	@Override
	public CompositeReportQueryData getFormattedQueryParams(
			Map<String, String> reportInputs, String format, int offset,
			int length) {	
		return dataDescriptor.getDetailed(reportInputs,format); 

	}

	@Override
	public void constructDescriptorMap(ReportDescriptor reportDescriptor,
			Map<String, ReportDescriptor> descriptorMap,
			ReportDescriptorProvider descriptorProvider) {
		// Do Nothing
	}
}
