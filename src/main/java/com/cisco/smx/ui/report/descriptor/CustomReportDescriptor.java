/*
 * Describes a custom report that carries one named property and its value, read from an XML
 * descriptor and optionally from request parameters. Its query, data-formatting and descriptor-map
 * methods return null or do nothing.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.ReportDataQueryException;
import com.cisco.smx.ui.report.parse.gson.JsonReport;
import com.cisco.smx.ui.report.parse.gson.ReportParams;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlCustomReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.Map;

public class CustomReportDescriptor extends ReportDescriptor {
	private String				propertyName	= null;
	private String				propertyValue	= null;

	public CustomReportDescriptor(XmlCustomReportDescriptor root) {
		this(root,new JsonReport());
	}

	/**
	 * When the JSON report has parameters, the report id comes from it. The display name and
	 * property value are then looked up in its parameters under the formatted form of the XML
	 * values. Otherwise all three come straight from the XML. The property name and description
	 * always come from the XML.
	 */
	public CustomReportDescriptor(XmlCustomReportDescriptor root,JsonReport jsonReport) {

		ReportParams reportParams = jsonReport.getReportParams();
		Map<String, String> params = reportParams.getParams();

		if (!(jsonReport.getReportParams().getParams().isEmpty())) {
			this.reportId = jsonReport.getReportName();
			this.displayName = params.get(Utils.getFormattedFieldId(root.displayName));
			this.propertyValue = params.get(Utils.getFormattedFieldId(root.property.value));
		} else {
			this.reportId = root.reportName;
			this.displayName = root.displayName;
			this.propertyValue = root.property.value;
		}
		this.propertyName = root.property.name;
		this.description = root.description;

	}

	@Override
	public CompositeReportQueryData getFormattedQueryParams(
			Map<String, String> reportInputs, String format, int offset,
			int length) {
		return null;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	@Override
	public void constructDescriptorMap(ReportDescriptor reportDescriptor,
			Map<String, ReportDescriptor> descriptorMap,
			ReportDescriptorProvider descriptorProvider) {
		// do Nothing,
	}

	@Override
	public Map<String, Object> getJsonFormattedData(Map<String, Object> reportData)
			throws ReportDataQueryException {
		return null;
	}

}
