/*
 * Copies the id and the field list out of a parsed catalog group. A missing list leaves the empty
 * default in place, so getFields never returns null.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.catalog.XmlFieldGroupDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Named group of catalog field ids, read from the catalog XML.
 */
public class CatalogFieldGroup {

	private String id = null;
	private List<String> fields = new ArrayList<String>();

	public CatalogFieldGroup(XmlFieldGroupDef xmlFieldGroupDef) {
		id = xmlFieldGroupDef.fieldGroupId;
		if (xmlFieldGroupDef.fields != null) {
			fields = xmlFieldGroupDef.fields;
		}
	}

	public List<String> getFields() {
		return fields;
	}
}
