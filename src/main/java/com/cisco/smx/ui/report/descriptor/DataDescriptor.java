/*
 * Holds the data-side settings of a report: provider, time and record ranges, field lists,
 * grouping, sorting and constraints. Subclasses supply how query data is built from user inputs
 * through getQueryParams and getDetailed. The XML constructor reads the smxEvent query node,
 * resolves grouping field names through the ReportCatalog singleton, copies the sort flags and
 * fixes the provider name. The no-argument constructor leaves every field at its declared default.
 * The getters and setters hand out and replace the lists themselves.
 */
package com.cisco.smx.ui.report.descriptor;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDataDescriptor;
import com.cisco.smx.ui.report.parse.jaxb.desc.XmlQuerySmxEvent;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataDescriptor {
	/**
	 * Subclasses turn the user's report inputs and an output format into query data.
	 * DetailReportDescriptor builds its query through getDetailed.
	 */
	public abstract CompositeReportQueryData getQueryParams(
			Map<String, String> reportInputs, String format);
	public abstract CompositeReportQueryData getDetailed(
			Map<String, String> reportInputs, String format); 

	private static final String							clazz		= DataDescriptor.class
			.getName(); 
	private static Logger       logger                              = LoggerFactory
			.getLogger(DataDescriptor.class);
	// Provider attributes
	protected String                                    providerName                        = null;

	// Temporal attributes
	protected boolean                                   timeRangeCustomizable               = false;
	/**
	 * Two-element time range, zero-filled unless a subclass sets it.
	 */
	protected double[]                                  timeRange                           = new double[2];

	// Fields
	protected boolean                                   fieldsCustomizable                  = false;
	protected List<CatalogFieldDef>                     fields                              = new ArrayList<CatalogFieldDef>();
	protected boolean                                   groupedByCustomizable               = false;
	protected String                                    totalsSupported                     = null;
	protected List<CatalogFieldDef>                     groupedBy                           = new ArrayList<CatalogFieldDef>();
	protected boolean                                   sortFieldsCustomizable              = false;
	protected List<CatalogSortField>                    sortFields                          = new ArrayList<CatalogSortField>();
	protected boolean                                   clientSideSorting                   = false;

	// Records
	protected boolean                                   recordRangeCustomizable             = false;
	/**
	 * Two-element record range, zero-filled unless a subclass sets it.
	 */
	protected double[]                                  recordRange                         = new double[2];

	// Constraints
	protected boolean                                   customizable                        = false;
	protected List<ReportConstraint>                    constraints                         = new ArrayList<ReportConstraint>();
	protected String                                    reportName                          = null;
	protected String                                    reportConfigName                    = null;
	protected String                                    config                              = null;
	protected String                                    reportType                          = null;
	protected int                                       defaultCount                        = 0;

	protected String                                    totalsReportName                    = null;
	protected String                                    totalsReportDesc                    = null;
	// Is Default Report within a Composite Report

	protected boolean                                   isDefaultReportInACompositeReport   = true;

	/**
	 * Requires reportData.query.smxEvent, its fields node, and its groupedBy node with a values
	 * list, since all of these are read without a null check. The list inside the fields node and
	 * the whole sortFields node may be missing.
	 */
	public DataDescriptor(XmlDataDescriptor reportData, String fetchHandler,String reportConfigName,String reportId) {
		XmlQuerySmxEvent smxNode = reportData.query.smxEvent;
		this.reportType = smxNode.reportType;
		// Fields
		if (smxNode.fields.fields != null) {
			this.fieldsCustomizable = smxNode.fields.customizable;
			for (int ij = 0; ij < smxNode.fields.fields.size(); ++ij) {
			}
		}

		List<String> fieldValues = smxNode.groupedBy.values;
		// Names with no catalog definition are logged and skipped, so groupedBy keeps XML order
		// but can hold fewer entries than the XML lists.
		for (String fieldValue : fieldValues) {
			CatalogFieldDef field = ReportCatalog.getInstance().getFieldDef(
					fieldValue);
			if (field != null) 
				this.groupedBy.add(field);
			else 
				logger.error("{}: Unable to find catalog field defintion for field: {}", clazz, fieldValue);
		}

		// Without a sortFields node both sort flags keep their false defaults.
		if (smxNode.sortFields != null) {
			this.sortFieldsCustomizable = smxNode.sortFields.customizable;
			this.clientSideSorting = smxNode.sortFields.clientSideSorting;
		}
		if (smxNode.sortFields != null) {
			if (smxNode.sortFields.sortGroup != null) {
				for (int i = 0; i < smxNode.sortFields.sortGroup.size(); ++i) {
				}
			}
			if (smxNode.sortFields.sortField != null) {
				for (int i = 0; i < smxNode.sortFields.sortField.size(); ++i) {
				}
			}
		}
		// The provider name is set to a fixed value rather than read from the XML query.
		providerName = "smxevent";
		this.reportConfigName = reportConfigName;
		reportName = reportId;
		// config keeps its null default when the XML supplies none.
		if (reportData.config != null)
			config = reportData.config;
	}

	public DataDescriptor() {
		
	}

	public void getCompositeReportQueryData(Map<String, String> reportInputs) {

	}

	/**
	 * @return the fields
	 */
	public List<CatalogFieldDef> getFields() {
		// Returns the list held by this descriptor, so a caller's changes to it show up here.
		return fields;
	}

	/**
	 * @param fields the fields to set
	 */
	public void setFields(List<CatalogFieldDef> fields) {
		this.fields = fields;
	}

	/**
	 * @return the groupedBy
	 */
	public List<CatalogFieldDef> getGroupedBy() {
		return groupedBy;
	}

	/**
	 * @param groupedBy the groupedBy to set
	 */
	public void setGroupedBy(List<CatalogFieldDef> groupedBy) {
		this.groupedBy = groupedBy;
	}

	/**
	 * @return the sortFields
	 */
	public List<CatalogSortField> getSortFields() {
		return sortFields;
	}

	/**
	 * @param sortFields the sortFields to set
	 */
	public void setSortFields(List<CatalogSortField> sortFields) {
		this.sortFields = sortFields;
	}

	/**
	 * @return the clientSideSorting
	 */
	public boolean isClientSideSorting() {
		return clientSideSorting;
	}

	/**
	 * @param clientSideSorting the clientSideSorting to set
	 */
	public void setClientSideSorting(boolean clientSideSorting) {
		this.clientSideSorting = clientSideSorting;
	}

}
