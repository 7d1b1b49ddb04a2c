/*
 * Carries the display attributes of one chart series, copied from a CatalogFieldDef at
 * construction, and lets callers mark the series as the identifier.
 */
package com.cisco.smx.ui.report.descriptor;

public class ChartField {

	private String attrName = null;
	private String displayName = null;
	private String dataAttr = null;

	private String color = null;
	private boolean sliced = false;

	private String formatter = null;

	private boolean identifier = false;
	private String identifierAttr = null;

	/**
	 * Copies id, display name, data attribute, color, slicing and formatter; width, sort and
	 * drilldown settings are not carried over. identifier and identifierAttr keep false and null
	 * until their setters are called.
	 */
	public ChartField(CatalogFieldDef cfd) {
		this.dataAttr = cfd.getDataAttribute();
		this.displayName = cfd.getDisplayName();
		this.attrName = cfd.getId();

		this.color = cfd.getColor();
		this.sliced = cfd.isSliced();

		this.formatter = cfd.getFormatter();
	}

	public String getFormatter() {
		return formatter;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isSliced() {
		return sliced;
	}

	public void setSliced(boolean sliced) {
		this.sliced = sliced;
	}

	public void setFormatter(String formatter) {
		this.formatter = formatter;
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

}
