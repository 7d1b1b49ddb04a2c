/*
 * Gathers the sub-reports of one composite report with the user's request inputs, and merges them
 * into a single QueryParameters. The constructor or updateUserInputs parses the time inputs into
 * fields, addReportData registers each ReportQueryData under its name with a back-reference to
 * this object, and prepareQueryParams combines everything. prepareQueryParams first works out the
 * query window, which it stores in queryStartTime and queryEndTime. It then unions fields, filters
 * and grouped-by ids across all sub-reports. It needs a sub-report registered under
 * compositeReportName, a non-null groupedBy and non-null userInputs.
 */
package com.cisco.smx.ui.report.query;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.eventing.event.fields.constraint.InvalidConstraintValueException;
import com.cisco.smx.ui.report.descriptor.CatalogFieldDef;
import com.cisco.smx.ui.report.descriptor.CatalogSortField;
import com.cisco.smx.ui.report.descriptor.ReportConstraint;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeReportQueryData {
	private Map<String, ReportQueryData> subReports;
	private String compositeReportName;
	private List<CatalogFieldDef> groupedBy;
	private Map<String, String> userInputs;
	private boolean getTotals;
	private String reportType;
	private boolean relativeTime;
	private long startTime;
	private long endTime;
	private long timeDuration;
	private long queryStartTime;
	private long queryEndTime;

	public static final int DEFAULT_MAX_TOPN_RECORDS = 5;
	public static final String UTC_TIMEZONE = "UTC";

	private static final String clazz = CompositeReportQueryData.class.getName();
	private static Logger logger = LoggerFactory.getLogger(
			CompositeReportQueryData.class);
	
	/**
	 * Maps the names of the realtime modes to the short codes that are passed on as
	 * QueryParameters.includeRealtime.
	 */
	private static Map<String, Integer> includeRealtimeMap = null;
	public static final int DEFAULT_TIME_DURATION_MINS = 30;
	public static final int DEFAULT_MAX_AVAILABLE = -1;	

	/**
	 * Resolves grouped-by field names to the numeric ids sent in the query.
	 */
	private EvFieldCatalog _catalog = EvFieldCatalog.getInstance();

	static {
		includeRealtimeMap = new HashMap<String, Integer>();
		includeRealtimeMap.put("DO_NOT_INCLUDE", 0);
		includeRealtimeMap.put("ALWAYS_INCLUDE", 1);
		includeRealtimeMap.put("INCLUDE_OVER_HALF", 2);
		includeRealtimeMap.put("INVALID", 3);
	}
	
	public CompositeReportQueryData(String reportName,
			List<CatalogFieldDef> groupedBy, Map<String, String> userInputs,
			boolean getTotals, String reportType) {
		this.compositeReportName = reportName;
		this.groupedBy = groupedBy;
		this.userInputs = userInputs;
		this.getTotals = getTotals;
		this.reportType = reportType;
		subReports = new HashMap<String, ReportQueryData>();
		relativeTime = true;
		startTime = 0;
		endTime = 0;
		timeDuration = 0;
		if (userInputs != null) {
			this.updateUserInputs(userInputs);
		}
	}

	public CompositeReportQueryData() {
		this("", null, null, false, "TOPN");
	}
	
	public void addReportData(String reportName, List<CatalogFieldDef> fields,
			List<ReportConstraint> constraints, List<CatalogSortField> sortFields,
			double[] recordRange, List<CatalogFieldDef> groupedBy,
			boolean totalsSupported, String reportType, int defaultCount) {
		ReportQueryData report = new ReportQueryData(reportName, fields,
				constraints, sortFields, recordRange, groupedBy, totalsSupported,
				reportType, defaultCount, this);
		subReports.put(reportName, report);
	}

	/**
	 * Time inputs arrive in seconds and are stored in milliseconds, so "1800" becomes 1,800,000. A
	 * key that is absent keeps its earlier value, and unparseable text stores 0. For
	 * relative_time, any value other than "true" (in any letter case) gives false.
	 */
	public void updateUserInputs(Map<String, String> userInputs) {
		this.userInputs = userInputs;
		if (userInputs != null) {
			if (userInputs.containsKey("time_duration")) {
				timeDuration = getLong("time_duration",
						userInputs.get("time_duration")) * 1000;
			}
			if (userInputs.containsKey("end_time")) {
				endTime = getLong("end_time", userInputs.get("end_time")) * 1000;
			}
			if (userInputs.containsKey("start_time")) {
				startTime = getLong("start_time", userInputs.get("start_time")) * 1000;
			}
			if (userInputs.containsKey("relative_time")) {
				relativeTime = Boolean.parseBoolean(userInputs
						.get("relative_time"));
			}
		}
	}	
	
	/**
	 * Returns 0 instead of throwing, so bad input silently selects the zero-duration or zero-start
	 * cases in computeQueryInterval. A null input also lands here, because Long.parseLong throws
	 * NumberFormatException for null.
	 */
	private long getLong(String field, String input) {
		try {
			long fieldValue = Long.parseLong(input);
			return fieldValue;
		} catch (NumberFormatException nfe) {
			logger.info("{}: Unable to convert field: {}, value:{} to long",
					clazz, field, input);
			return 0;
		}
	}
	
	/**
	 * computeQueryInterval must run before the constructor call, because it is what fills
	 * queryStartTime and queryEndTime. The null sort argument becomes "" inside QueryParameters.
	 */
	public QueryParameters prepareQueryParams() {
		short includeRealtime = computeQueryInterval();
		// retrieve total to fetch from any one sub report. Assumed all sub reports, in a composite report have same value.
		int size = subReports.get(compositeReportName).getDefaultCount();
		QueryParameters queryParameters = new QueryParameters(compositeReportName,
				queryEndTime, queryStartTime, includeRealtime, getFieldIds(),
				getTotals(), reportType, getAllFields(null), getConstraints(),
				null, size);
		return queryParameters;
	}

	private Set<Long> getFieldIds() {
		Set<Long> groupedByFieldIds = new HashSet<Long>();
		for (CatalogFieldDef catalogField : groupedBy) {
			groupedByFieldIds.add(Long.valueOf(_catalog.getEvFieldDefByName(
					catalogField.getId()).getId()));
		}
		return groupedByFieldIds;
	}
	
	/**
	 * For each sub-report constraint whose name has a non-null user input, URL-decodes that input
	 * with the platform default charset and writes it into the constraint. The ReportConstraint
	 * objects shared with the sub-reports are therefore changed. The constraints' text forms are
	 * joined without a separator, in HashMap key order. The joined text is parsed as one filter. A
	 * decode failure skips only that constraint. An invalid filter makes the method return null.
	 */
	private FieldConstraints getConstraints() {
		ReportQueryData subReport = null;
		StringBuilder condition = new StringBuilder();
		for (String subReportId : subReports.keySet()) {
			subReport = subReports.get(subReportId);
			if ((subReport.getConstraints() != null)
					&& (!subReport.getConstraints().isEmpty())) {
				for (ReportConstraint constraint : subReport.getConstraints()) {
					if ((userInputs.containsKey(constraint.getName()))
							&& (userInputs.get(constraint.getName()) != null)) {
						try {
							constraint.setValue(URLDecoder.decode(
									userInputs.get(constraint.getName()),
									Charset.defaultCharset().toString()));
							condition.append(constraint.toString());
						} catch (UnsupportedEncodingException e) {
							logger.error(e.getMessage());
						}
					}
				}
			}
		}
		FieldConstraints fieldConstraints = null;
		try {
			fieldConstraints = ConstraintHelper.getFilter(condition.toString(),
					true);
		} catch (InvalidConstraintValueException e) {
			logger.error("{}: Invalid filter value: {}", clazz, condition);
			logger.error(e.getMessage());
		}
		return fieldConstraints;
	}
	
	/**
	 * A null reportName collects the fields of every sub-report, and a name collects only the
	 * matching one. The result holds field ids, with duplicates across sub-reports collapsed. An
	 * unknown name gives an empty set.
	 */
	public Set<String> getAllFields(String reportName) {
		Set<String> allFields = new HashSet<String>();
		ReportQueryData subReport = null;
		for (String subReportId : subReports.keySet()) {
			if ((reportName == null) || (subReportId.equals(reportName))) {
				subReport = subReports.get(subReportId);
				if ((subReport.getFields() != null)
						&& (subReport.getFields().size() > 0)) {
					for (CatalogFieldDef field : subReport.getFields()) {
						allFields.add(field.getId());
					}
				}
			}
		}
		return allFields;
	}
	
	/**
	 * True only when totals were requested and at least one sub-report supports them.
	 */
	private boolean getTotals() {
		boolean fetchTotals = false;
		if (getTotals) {
			ReportQueryData subReport = null;
			for (String subReportId : subReports.keySet()) {
				subReport = subReports.get(subReportId);
				if (subReport.isTotalsSupported()) {
					fetchTotals = true;
					break;
				}
			}
		}
		return fetchTotals;
	}

	/**
	 * Chooses the query window in epoch milliseconds and returns the realtime code. The local
	 * startTime and endTime shadow the fields, so the stored inputs are reached through this.
	 */
	private short computeQueryInterval() {
		Calendar calender = Calendar.getInstance(TimeZone.getTimeZone(UTC_TIMEZONE));
		long endTime = calender.getTimeInMillis();
		long startTime = 0L; 
		short includeRealtime = 0;
		if (!relativeTime) {
			// In absolute mode, a nonzero stored start uses both stored bounds. Otherwise the
			// window ends now and reaches back by timeDuration.
			if (this.startTime != 0L) {
				startTime = this.startTime;
				endTime = this.endTime;
			} else {
				startTime = endTime - timeDuration;
			}
			includeRealtime = includeRealtimeMap
					.get("DO_NOT_INCLUDE").shortValue();
		} else if (timeDuration == 0L) {
			// With no duration in relative mode, the window is the last 30 minutes: 30*60*1000 =
			// 1,800,000 ms.
			startTime = endTime - DEFAULT_TIME_DURATION_MINS*60*1000;
			includeRealtime = includeRealtimeMap.get("ALWAYS_INCLUDE")
					.shortValue();
		} else if (timeDuration == 1L) {
			// The window is the 24 hours (86,400,000 ms) ending one second before now, and it
			// excludes realtime data.
			endTime = (calender.getTimeInMillis() - 1000);
			startTime = endTime - 24*60*60*1000;	
			logger.info("{}: Time yesterday: {}", clazz, endTime);
			includeRealtime = includeRealtimeMap.get("DO_NOT_INCLUDE")
					.shortValue();
		} else {
			startTime = endTime - timeDuration;
			includeRealtime = includeRealtimeMap.get("ALWAYS_INCLUDE")
					.shortValue();
		}
		queryStartTime = startTime;
		queryEndTime = endTime;
		
		return includeRealtime;
	}
	
	public String getCompositeReportName() {
		return compositeReportName;
	}

	public void setCompositeReportName(String compositeReportName) {
		this.compositeReportName = compositeReportName;
	}

	public List<CatalogFieldDef> getGroupedBy() {
		return groupedBy;
	}

	public void setGroupedBy(List<CatalogFieldDef> groupedBy) {
		this.groupedBy = groupedBy;
	}

	public Map<String, String> getUserInputs() {
		return userInputs;
	}

	/**
	 * Neither setUserInputs overload parses the time keys again; only updateUserInputs does that.
	 */
	public void setUserInputs(HashMap<String, String> userInputs) {
		this.userInputs = userInputs;
	}

	public boolean isGetTotals() {
		return getTotals;
	}

	public void setGetTotals(boolean getTotals) {
		this.getTotals = getTotals;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public Map<String, ReportQueryData> getSubReports() {
		return subReports;
	}

	public void setSubReports(Map<String, ReportQueryData> subReports) {
		this.subReports = subReports;
	}

	public boolean isRelativeTime() {
		return relativeTime;
	}

	public void setRelativeTime(boolean relativeTime) {
		this.relativeTime = relativeTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Milliseconds. A nonzero value selects the stored absolute window when relativeTime is false.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public static Map<String, Integer> getIncludeRealtimeMap() {
		return includeRealtimeMap;
	}

	public void setUserInputs(Map<String, String> userInputs) {
		this.userInputs = userInputs;
	}

	/**
	 * The value is stored as given in milliseconds, with no scaling from seconds.
	 */
	public void setTimeDuration(long timeDuration) {
		this.timeDuration = timeDuration;
	}

	public long getQueryStartTime() {
		return queryStartTime;
	}

	public long getQueryEndTime() {
		return queryEndTime;
	}

}
