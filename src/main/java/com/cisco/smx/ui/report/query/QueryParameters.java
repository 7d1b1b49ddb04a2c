/*
 * Holds the settings of one report query: report name, time window, realtime code, grouped-by
 * field ids, requested fields, filter, sort spec and record count. It is built by
 * CompositeReportQueryData.prepareQueryParams and ReportQueryData.prepareGetParams.
 */
package com.cisco.smx.ui.report.query;

import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.HashSet;
import java.util.Set;

public class QueryParameters {
	private String reportName;
	private long endTime;
	private long startTime;
	private short includeRealtime;
	private Set<Long> groupedByFieldIds;
	private boolean includeTotals;
	private String reportType;
	private Set<String> fields;
	private FieldConstraints constraints;
	/**
	 * Comma-separated sort details. A leading "-" marks descending order, and a second entry is a
	 * secondary sort.
	 */
	private String sortFieldsIds;
	// number of records to fetch
	private int size;
	
	/**
	 * Null grouped-by ids and fields become empty sets, and null sort ids become "", so getters
	 * never return null for these three after construction. constraints and reportType are stored
	 * as given, even when null. The setters apply no such substitution.
	 */
	public QueryParameters(String reportName, long endTime, long startTime,
			short includeRealtime, Set<Long> groupedByFieldIds,
			boolean includeTotals,
			String reportType,
			Set<String> fields,
			FieldConstraints constraints, String sortFieldsIds, int size) {
		this.reportName = reportName;
		this.endTime = endTime;
		this.startTime = startTime;
		this.includeRealtime = includeRealtime;
		this.includeTotals = includeTotals;
		this.reportType = reportType;
		if (groupedByFieldIds != null) {
			this.groupedByFieldIds = groupedByFieldIds;
		} else {
			this.groupedByFieldIds = new HashSet<Long>();
		}
		if (fields != null) {
			this.fields = fields;
		} else {
			this.fields = new HashSet<String>();
		}
		this.constraints = constraints;
		if (sortFieldsIds != null) {
			this.sortFieldsIds = sortFieldsIds;
		} else {
			this.sortFieldsIds = "";
		}
		this.size = size;
	}
	
	/**
	 * Leaves the time window and size at 0, the realtime code at 0, and reportType and constraints
	 * null. The caller sets size and sort afterwards as needed.
	 */
	public QueryParameters(String reportName, boolean includeTotals, Set<String> fields) {
		this(reportName, 0, 0, (short)0, null, includeTotals, null, fields,
				null, null, 0);
	}

	public String getReportName() {
		return reportName;
	}
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public short getIncludeRealtime() {
		return includeRealtime;
	}
	public void setIncludeRealtime(short includeRealtime) {
		this.includeRealtime = includeRealtime;
	}
	/**
	 * Returns the numeric grouped-by field ids, not field definitions.
	 */
	public Set<Long> getGroupedBy() {
		return groupedByFieldIds;
	}
	public void setGroupedBy(Set<Long> groupedByFieldIds) {
		this.groupedByFieldIds = groupedByFieldIds;
	}
	public boolean isIncludeTotals() {
		return includeTotals;
	}
	public void setIncludeTotals(boolean includeTotals) {
		this.includeTotals = includeTotals;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public Set<String> getFields() {
		return fields;
	}
	public void setFields(Set<String> fields) {
		this.fields = fields;
	}
	public FieldConstraints getConstraints() {
		return constraints;
	}
	public void setConstraints(FieldConstraints constraints) {
		this.constraints = constraints;
	}
	public String getSortFieldsIds() {
		return sortFieldsIds;
	}

	public void setSortFieldsIds(String sortFieldsIds) {
		this.sortFieldsIds = sortFieldsIds;
	}

	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	
}
