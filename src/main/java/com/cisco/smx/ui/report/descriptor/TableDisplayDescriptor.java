/*
 * Holds the table-format display settings of a report: the column list, a drill-down target and
 * type, and a bar field id, all read from a parsed XML display descriptor. When a params map is
 * given, XML values are treated as placeholder ids and replaced by their params values. With no
 * map, the raw XML values are used and the bar field stays null. getFieldsDefinitions turns the
 * columns into one map per column for the client, and getIdentifier picks the key column.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDisplayDescriptor;
import com.cisco.smx.ui.report.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDisplayDescriptor extends DisplayDescriptor {
	
	private static Logger logger = LoggerFactory.getLogger(TableDisplayDescriptor.class);

	/**
	 * Defaults to "table"; within this class it is only read through the getter.
	 */
	private String formatName = "table";
	private List<TableField> fields = null;
	private String detailedReportId = null;
	private String drilldownType = null;
	private String barFieldId = null;
	
	private static final String clazz = TableDisplayDescriptor.class.getName();
	
	public TableDisplayDescriptor(XmlDisplayDescriptor reportDisplay, Map<String, String> params, String reportDisplayName) {
		// With params, drilldownType is looked up only when the XML names one and stays null
		// otherwise; without params, both values are copied straight from the XML.
		if (reportDisplay.format.detailReportLink != null) {
			if (params != null) {
				detailedReportId = params.get(Utils.getFormattedFieldId(reportDisplay.format.detailReportLink.reportId));
				if (reportDisplay.format.detailReportLink.drilldownType != null)
					drilldownType = params.get(Utils.getFormattedFieldId(reportDisplay.format.detailReportLink.drilldownType));
			}
			else {
				detailedReportId = reportDisplay.format.detailReportLink.reportId;
				drilldownType = reportDisplay.format.detailReportLink.drilldownType;
			}
		}
		// The column list stays null when the XML has no field mappings; the mappings object
		// builds the TableField list itself from params.
		if (reportDisplay.format.fieldMappings != null)
			this.fields = reportDisplay.format.fieldMappings.createTableReportFields(params);
		if (params != null && reportDisplay.format.barField != null)
			barFieldId = params.get(Utils.getFormattedFieldId(reportDisplay.format.barField.barFieldId));
	}	
	
	/**
	 * Emits one map per column in column order, with fixed key names; identifier columns are
	 * always marked unsortable, and other columns follow their own sortable flag.
	 */
	public List<Map<String, Object>> getFieldsDefinitions() {
		List<Map<String, Object>> fields = new ArrayList<>();
		Map<String, Object> fieldDefinition = null;
		int counter = 0;
		for (TableField field : this.fields) {
			fieldDefinition = new HashMap<>();
			fieldDefinition.put("width", field.getWidth());
			fieldDefinition.put("attr", field.getAttrName());
			fieldDefinition.put("label", field.getDisplayName());
			if (field.isIdentifier()) {
				fieldDefinition.put("sortable", Boolean.FALSE);
				fieldDefinition.put("identifier", Boolean.TRUE);
			} else {
				fieldDefinition.put("identifier", Boolean.FALSE);

				if(!field.isSortable())	
					fieldDefinition.put("sortable", Boolean.FALSE);
				else
					fieldDefinition.put("sortable", Boolean.TRUE);
			}
			if (field.getFormatter() != null)
				fieldDefinition.put("formatter", field.getFormatter()); 
			// Only the first column is left-aligned, so three columns give left, right, right.
			if (counter == 0)
				fieldDefinition.put("alignment", "left");
			else
				fieldDefinition.put("alignment", "right");

			// The computed keys are added only for computed columns, so consumers must treat their
			// absence as not computed.
			if (field.isComputed()) {
				fieldDefinition.put("type_computed", field.getTypeComputed());
				fieldDefinition.put("is_computed", field.isComputed());
			}
			// report_id is written only when the field carries both an id and a linked descriptor;
			// report_fields additionally needs non-null metadata.
			if (field.getReportId() != null && field.getReportDescriptor() != null) {
				fieldDefinition.put("report_id", field.getReportId());
				if (field.getReportFieldsMetadata() != null)
					fieldDefinition.put("report_fields", field.getReportFieldsMetadata());
			}

			fields.add(fieldDefinition);
			counter++;
		}
		return fields;
	}
	
	/**
	 * Returns the first identifier column's attribute, or its identifierAttr when that is
	 * non-empty; returns null when no column is an identifier.
	 */
	public String getIdentifier() {
		for (TableField field : fields) {
			if (field.isIdentifier()) {
				String attr = field.getAttrName(); 
				if (field.getIdentifierAttr() != null && field.getIdentifierAttr().length() > 0) {
					attr = field.getIdentifierAttr();
					logger.debug(clazz, "identifier field is: " + attr); 
				}
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * Passes null params and a null name, so the XML values are used as-is and barFieldId remains
	 * null.
	 */
	public TableDisplayDescriptor(XmlDisplayDescriptor reportDisplay) {
		this(reportDisplay, null, null);
	}
	
	public String getFormatName() {
		return formatName;
	}

	public void setFormatName(String formatName) {
		this.formatName = formatName;
	}

	public List<TableField> getFields() {
		return fields;
	}

	public void setFields(List<TableField> fields) {
		this.fields = fields;
	}

	public String getDetailedReportId() {
		return detailedReportId;
	}

	public void setDetailedReportId(String detailedReportId) {
		this.detailedReportId = detailedReportId;
	}

	public String getDrilldownType() {
		return drilldownType;
	}

	public void setDrilldownType(String drilldownType) {
		this.drilldownType = drilldownType;
	}

	public String getBarFieldId() {
		return barFieldId;
	}

	public void setBarFieldId(String barFieldId) {
		this.barFieldId = barFieldId;
	}
}
