/*
 * Builds a placed report from its parsed XML reference, resolving the report id through the params
 * map when one is given.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlReportReference;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.Map;

/**
 * A report placed in a composite page: its id, type and grid position. With JSON params the
 * report name of the XML is a parameter name whose value is the report id.
 */
public class ReportReference {

	private String reportId = null;
	private String type = null;
	/**
	 * These defaults of 1 are always overwritten by the constructor.
	 */
	private int column = 1;
	private int row = 1;
	private String layoutStyle = null;
	private String product = null;

	public ReportReference(XmlReportReference xmlReportReference, Map<String, String> params) {
		if (params != null) {
			// The XML name is formatted before the lookup, so the params keys must be in that
			// formatted form; a name with no entry yields a null report id.
			reportId = params.get(Utils.getFormattedFieldId(xmlReportReference.reportName));
		} else {
			reportId = xmlReportReference.reportName;
		}
		type = xmlReportReference.type;
		column = xmlReportReference.column;
		row = xmlReportReference.row;
		layoutStyle = xmlReportReference.layoutStyle;
		product = xmlReportReference.product;
	}

	public String getReportId() {
		return reportId;
	}

	public String getType() {
		return type;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	public String getLayoutStyle() {
		return layoutStyle;
	}

	public String getProduct() {
		return product;
	}
}
