/*
 * Describes one sub-report of a composite report: its fields, filters, sort options, grouping,
 * totals support and default record count. prepareGetParams builds a QueryParameters for this
 * sub-report alone. It reads the request inputs, the totals flag and the field list from the
 * parent CompositeReportQueryData. It then resolves the record count and a primary sort, plus an
 * optional secondary sort, from the user inputs and the configured sort fields.
 */
package com.cisco.smx.ui.report.query;

import com.cisco.smx.ui.report.descriptor.CatalogFieldDef;
import com.cisco.smx.ui.report.descriptor.CatalogSortField;
import com.cisco.smx.ui.report.descriptor.ReportConstraint;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportQueryData {
	private String reportName = null;
	private List<CatalogFieldDef> fields = null;
	private List<ReportConstraint> constraints;
	private List<CatalogSortField> sortFields = null;
	private double[] recordRange = new double[2];
	private List<CatalogFieldDef> groupedBy;
	private boolean totalsSupported;
	private String reportType;
	private int defaultCount;
	
	/**
	 * Used only to put the class name in log messages.
	 */
	private Class<ReportQueryData> clazz = ReportQueryData.class;
	private static Logger logger = LoggerFactory.getLogger(
			ReportQueryData.class);
	
	/**
	 * Source of the user inputs, the totals flag and the field lookup in prepareGetParams.
	 */
	private CompositeReportQueryData parent;
	
	public ReportQueryData(String reportName, List<CatalogFieldDef> fields,
			List<ReportConstraint> constraints, List<CatalogSortField> sortFields,
			double[] recordRange, List<CatalogFieldDef> groupedBy,
			boolean totalsSupported, String reportType, int defaultCount,
			CompositeReportQueryData parent) {
		this.reportName = reportName;
		this.fields = fields;
		this.constraints = constraints;
		this.sortFields = sortFields;
		this.recordRange = recordRange;
		this.groupedBy = groupedBy;
		this.totalsSupported = totalsSupported;
		this.reportType = reportType;
		this.defaultCount = defaultCount;
		this.parent = parent;
	}
	
	/**
	 * Returns the first sort field flagged as default, or null if there is none or the list is
	 * null.
	 */
	public CatalogSortField getDefaultSortField() {
		if (sortFields != null) {
			for (CatalogSortField sortField : sortFields) {
				if (sortField.isDefault()) {
					return sortField;
				}
			}
		}
		return null;
	}
	
	/**
	 * Totals are included only when the parent requested them and this sub-report supports them.
	 */
	public QueryParameters prepareGetParams() {
		Map<String, String> userInputs = parent.getUserInputs();
		Boolean includeTotals = Boolean.FALSE;
		if (parent.isGetTotals() && this.totalsSupported){
			includeTotals = Boolean.TRUE;
		}
		QueryParameters queryParameters = new QueryParameters(reportName,
				includeTotals, parent.getAllFields(reportName));
		
		if ((userInputs != null) && userInputs.containsKey("reports")) {
			// reports param is not handled yet
		}
		if ((userInputs != null) && userInputs.containsKey("custom_params")) {
			// custom params are not handled yet
		}
		//Number of top counts details
		int size = this.defaultCount;
		if ((userInputs != null) && userInputs.containsKey("size")) {
			try {
				size = Integer.parseInt(userInputs.get("size"));
			} catch (NumberFormatException nfe) {
				logger.info("{}: unable to convert size to number: {}",
						clazz.getName(), userInputs.get("size"));
			}
		}
		// With -1, the size stays at the 0 set by the short QueryParameters constructor.
		if (size != -1) { // -1 leaves the size unset
			queryParameters.setSize(size);
		}
		// Sort fields details.
		CatalogSortField sortField = null;
		CatalogSortField defaultSortField = null;
		if ((userInputs != null) && userInputs.containsKey("sort_attr")) {
			String sortAttr = userInputs.get("sort_attr");
			sortField = getSortFieldByName(sortAttr);
			if (sortField == null) {
				// dynamic sort field, may be part of group_by pattern.
				sortField = new CatalogSortField(sortAttr + "_SUM", sortAttr,
						"SUM", false);
			}
		}
		// When no user sort was given, the default becomes the primary sort and no secondary is
		// added. When the user's choice has the same id as the default, the secondary is dropped
		// so the field is not sorted twice. If sortFields is null or empty, no secondary is ever
		// added.
		if ((sortFields != null) && (!sortFields.isEmpty())) {
			defaultSortField = getDefaultSortField();
			// if user input does not exists fetch from default values.
			if (sortField == null) {
				sortField = defaultSortField;
				defaultSortField = null;
			// if user selected sort field details and default one are same.
			} else if ((defaultSortField != null)
					&& (defaultSortField.getId() != null)
					&& (defaultSortField.getId().equals(sortField.getId()))) {
				defaultSortField = null;
			}
		}
		// Reached when sortFields is non-empty but none is flagged as default and the user gave no
		// sort_attr.
		if ((sortField == null) && (sortFields != null) && (!sortFields.isEmpty())) {
			sortField = sortFields.get(0);
		}
		// Compute values if sort fields details available
		if (sortField != null) {
			String sortFieldDetails = sortField.getSortFieldDetails();
			String sortOrder = null;
			if ((userInputs != null) && (userInputs.containsKey("sort_order"))) {
				sortOrder = userInputs.get("sort_order");
			}
			// "Descending" is matched ignoring case and negates only the primary sort. For
			// example, primary details A with default B give "-A,B".
			if ((sortOrder != null) && ("Descending".equalsIgnoreCase(sortOrder))) {
				sortFieldDetails = "-" + sortFieldDetails;
			}
			if (defaultSortField == null) {
				queryParameters.setSortFieldsIds(sortFieldDetails);
			} else {
				// default sort field is appended as secondary sort.
				StringBuilder fieldIds = new StringBuilder(sortFieldDetails);
				fieldIds.append(",").append(defaultSortField.getSortFieldDetails());
				queryParameters.setSortFieldsIds(fieldIds.toString());
			}
		}
		
		return queryParameters;
	}
	
	/**
	 * Matches the given name against each sort field's field id, ignoring case, not against its
	 * own id. fieldName must be non-null.
	 */
	private CatalogSortField getSortFieldByName(String fieldName) {
		if (sortFields != null) {
			for (CatalogSortField sortField : sortFields) {
				if (fieldName.equalsIgnoreCase(sortField.getFieldId())) {
					return sortField;
				}
			}
		}
		return null;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public List<CatalogFieldDef> getFields() {
		return fields;
	}

	public void setFields(List<CatalogFieldDef> fields) {
		this.fields = fields;
	}

	public List<ReportConstraint> getConstraints() {
		return constraints;
	}

	public void setConstraints(List<ReportConstraint> constraints) {
		this.constraints = constraints;
	}

	public List<CatalogSortField> getSortFields() {
		return sortFields;
	}

	public void setSortFields(List<CatalogSortField> sortFields) {
		this.sortFields = sortFields;
	}

	public double[] getRecordRange() {
		return recordRange;
	}

	public void setRecordRange(double[] recordRange) {
		this.recordRange = recordRange;
	}

	public List<CatalogFieldDef> getGroupedBy() {
		return groupedBy;
	}

	public void setGroupedBy(List<CatalogFieldDef> groupedBy) {
		this.groupedBy = groupedBy;
	}

	public boolean isTotalsSupported() {
		return totalsSupported;
	}

	public void setTotalsSupported(boolean totalsSupported) {
		this.totalsSupported = totalsSupported;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public int getDefaultCount() {
		return defaultCount;
	}

	public void setDefaultCount(int defaultCount) {
		this.defaultCount = defaultCount;
	}

}
