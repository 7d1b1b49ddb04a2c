/*
 * Holds one field definition from the report catalog XML in a mutable bean. The constructor copies
 * display, sorting, drilldown and computation settings out of an XmlFieldDef, and the setters
 * allow later changes. ChartField and ChartDisplayDescriptor read these values when building chart
 * output.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.catalog.XmlFieldDef;

import java.util.List;

public class CatalogFieldDef {

	/**
	 * Only the starting value; the XML constructor overwrites color with whatever displayDef
	 * holds, null included.
	 */
	private static final String DEFAULT_COLOR = "FFFFFF";

	private String id = null;
	private String displayName = null;
	/**
	 * Like color, this default is replaced by the displayDef width in the XML constructor.
	 */
	private int width = 1;
	private boolean drilldownLink = false;
	private boolean sortable = false;
	private String formatter = null;
	private String dataAttribute = null;
	private String color = DEFAULT_COLOR;
	private boolean isSliced = false;
	private boolean isComputed = false;
	private int typeComputed = 0;
	private String reportId = null;
	private List<String> reportFields = null;

	/**
	 * The XML object must carry fieldDefId and displayDef, as both are dereferenced without
	 * checks; the report and fields elements are optional.
	 */
	public CatalogFieldDef(XmlFieldDef xmlFieldDef) {
		id = xmlFieldDef.fieldDefId.value;
		displayName = xmlFieldDef.displayDef.displayName;
		width = xmlFieldDef.displayDef.width;
		
		// Without an explicit data attribute the field id serves as one, e.g. id "bytesIn" with no
		// dataAttribute gives dataAttribute "bytesIn".
		if(xmlFieldDef.dataAttribute != null) {
			dataAttribute = xmlFieldDef.dataAttribute;
		} else {
			dataAttribute = xmlFieldDef.fieldDefId.value; 
		}
		formatter = xmlFieldDef.displayDef.formatter;
		sortable = xmlFieldDef.displayDef.sortable;
		drilldownLink = xmlFieldDef.displayDef.drillDownLink;
		color = xmlFieldDef.displayDef.color;
		isSliced = xmlFieldDef.displayDef.isSliced;
		
		// reportId and reportFields stay null when the nested report or fields elements are
		// absent.
		if(xmlFieldDef.report != null) {
			reportId = xmlFieldDef.report.reportId;
		}
		
		if(xmlFieldDef.fields != null) {
			// The list reference is kept as is, so this object and the parsed XML object share one
			// list.
			reportFields = xmlFieldDef.fields.fields;
		}
		
		typeComputed = xmlFieldDef.fieldDefId.type;
		isComputed = xmlFieldDef.fieldDefId.computed;
	}

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDataAttribute() {
		return dataAttribute;
	}
	
	public void setDataAttribute(String dataAttribute) {
		this.dataAttribute = dataAttribute;
	}

	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public String getFormatter() {
		return formatter;
	}
	
	public void setFormatter(String formatter) {
		this.formatter = formatter;
	}
	
	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isDrilldownLink() {
		return drilldownLink;
	}

	public void setDrilldownLink(boolean drilldownLink) {
		this.drilldownLink = drilldownLink;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public List<String> getReportFields() {
		return reportFields;
	}

	public void setReportFields(List<String> reportFields) {
		this.reportFields = reportFields;
	}

	
	public boolean isComputed() {
		return isComputed;
	}

	public void setComputed(boolean isComputed) {
		this.isComputed = isComputed;
	}

	public int getTypeComputed() {
		return typeComputed;
	}

	public void setTypeComputed(int typeComputed) {
		this.typeComputed = typeComputed;
	}

	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}

	public boolean isSliced() {
		return isSliced;
	}

	public void setSliced(boolean isSliced) {
		this.isSliced = isSliced;
	}

}
