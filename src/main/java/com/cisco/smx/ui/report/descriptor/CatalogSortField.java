/*
 * Holds one sort option from the report catalog: an id, the field it sorts on, the sort function
 * and whether it is the default. It is built either from a parsed XmlSortFieldDef or from plain
 * values.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.catalog.XmlSortFieldDef;

public class CatalogSortField {

	private String id = null;
	private String fieldId = null;
	private String function = null;
	private boolean isDefault = false;

	public CatalogSortField(XmlSortFieldDef xmlSortFieldDef) {
		id = xmlSortFieldDef.sortFieldId;
		fieldId = xmlSortFieldDef.field;
		function = xmlSortFieldDef.function;
		isDefault = xmlSortFieldDef.isDefault;
	}
	
	public CatalogSortField(String id, String fieldId, String function, boolean isDefault) {
		this.id = id;
		this.fieldId = fieldId;
		this.function = function;
		this.isDefault = isDefault;
	}
	
	/**
	 * Joins field id and function with a colon, e.g. fieldId "bytes" and function "desc" give
	 * "bytes:desc"; a null part appears as the text "null".
	 */
	public String getSortFieldDetails() {
		StringBuilder fieldDetails = new StringBuilder();
		fieldDetails.append(fieldId).append(":").append(function);
		return fieldDetails.toString();
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getFieldId() {
		return fieldId;
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}
	
	public String getFunction() {
		return function;
	}
	
	public void setFunction(String function) {
		this.function = function;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
