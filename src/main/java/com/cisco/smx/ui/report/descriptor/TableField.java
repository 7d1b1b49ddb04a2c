/*
 * Describes one table column, copied from a catalog field definition and then adjusted through
 * setters. The constructor fills the values taken from the catalog. identifier, identifierAttr,
 * drilldownLink, reportDescriptor and reportFieldsMetadata keep their defaults until a caller sets
 * them. TableDisplayDescriptor reads these values when building column maps and choosing the key
 * column.
 */
package com.cisco.smx.ui.report.descriptor;

import java.util.List;

public class TableField {
	
	/**
	 * The initial values of the ten fields the constructor assigns are always overwritten; only
	 * the five fields it does not touch keep theirs.
	 */
	protected String attr = null;
    protected String displayName = null;
    protected String dataAttr = null;
    protected boolean sortable = false;
    protected int width = 1;
    protected String formatter = null;
    protected String drilldownLink = null;
    /**
     * Marks the key column; TableDisplayDescriptor.getIdentifier returns the first such column,
     * and an identifier column is reported as unsortable whatever its sortable flag says.
     */
    protected boolean identifier = false;
    /**
     * When non-empty, this replaces attr as the value getIdentifier returns.
     */
    protected String identifierAttr = null;
    protected boolean isComputed = false;
    protected int typeComputed = 0;
    protected String reportId = null;
    protected List<String> reportFields = null;
    /**
     * getFieldsDefinitions emits report_id only when both this and reportId are non-null, and adds
     * reportFieldsMetadata only on top of that.
     */
    protected ReportDescriptor reportDescriptor = null;
    protected String reportFieldsMetadata = null;
    
    /**
     * cfd must be non-null; the list returned by getReportFields is stored as is, so later changes
     * to that list show through here.
     */
    public TableField(CatalogFieldDef cfd) {
    	this.attr = cfd.getId();
    	this.displayName = cfd.getDisplayName();
		this.dataAttr = cfd.getDataAttribute();
		this.sortable = cfd.isSortable();
		this.width = cfd.getWidth();
		this.isComputed = cfd.isComputed();
		this.formatter = cfd.getFormatter();
		this.reportId = cfd.getReportId();
		this.reportFields = cfd.getReportFields();
		this.typeComputed = cfd.getTypeComputed();
    }
	public String getAttrName() {
		return attr;
	}
	public void setAttrName(String attrName) {
		this.attr = attrName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getDataAttr() {
		return dataAttr;
	}
	public void setDataAttr(String dataAttr) {
		this.dataAttr = dataAttr;
	}
	public boolean isSortable() {
		return sortable;
	}
	public void setSortable(boolean sortable) {
		this.sortable = sortable;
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
	public String getDrilldownLink() {
		return drilldownLink;
	}
	public void setDrilldownLink(String drilldownLink) {
		this.drilldownLink = drilldownLink;
	}
	public boolean isIdentifier() {
		return identifier;
	}
	public void setIdentifier(boolean identifier) {
		this.identifier = identifier;
	}
	public String getIdentifierAttr() {
		return identifierAttr;
	}
	public void setIdentifierAttr(String identifierAttr) {
		this.identifierAttr = identifierAttr;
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
	public ReportDescriptor getReportDescriptor() {
		return reportDescriptor;
	}
	public void setReportDescriptor(ReportDescriptor reportDescriptor) {
		this.reportDescriptor = reportDescriptor;
	}
	public String getReportFieldsMetadata() {
		return reportFieldsMetadata;
	}
	public void setReportFieldsMetadata(String reportFieldsMetadata) {
		this.reportFieldsMetadata = reportFieldsMetadata;
	}
}
