/*
 * Copies the id and the sort field list out of a parsed catalog group, keeping an empty list when
 * the XML has none.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.catalog.XmlSortGroupDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Named group of catalog sort field ids, read from the catalog XML.
 */
public class CatalogSortGroup {

	private String id = null;
	private List<String> sortFields = new ArrayList<String>();

	public CatalogSortGroup(XmlSortGroupDef xmlSortGroupDef) {
		id = xmlSortGroupDef.sortGroupId;
		if (xmlSortGroupDef.sortFields != null) {
			sortFields = xmlSortGroupDef.sortFields;
		}
	}
}
