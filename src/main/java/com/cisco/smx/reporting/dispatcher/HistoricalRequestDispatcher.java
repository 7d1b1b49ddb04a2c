package com.cisco.smx.reporting.dispatcher;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.eventing.event.fields.constraint.InvalidConstraintValueException;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.PagenateQuery.GetParameters;
import com.cisco.smx.reporting.query.PagenateQuery.SortByField;
import com.cisco.smx.reporting.query.QueryCache.CachedRecords;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.QueryTask;
import com.cisco.smx.reporting.query.RealTimeResultParam;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor.KeyField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains methods for managing the reporting tasks on Event Query Manager and Report Query manager.
 *
 * HTTP GET - Returns data for a previously created task
 * HTTP POST - Creates a new task
 * HTTP DELETE - Delete a task
 *
 *
 */

public class HistoricalRequestDispatcher extends QueryRequestDispatcher {
	/** logger */
	private static Logger logger = LoggerFactory.getLogger(HistoricalRequestDispatcher.class);

	protected EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
	private QueryManager _eventQueryManager;
	protected QueryManager _reportQueryManager;

	private static final int _DEFAULT_STARTING_RECORD = 0;
	private static final int _DEFAULT_NUM_RECORDS = 10;

	//Below constants are used for retrieving the reports data. Retry_Interval is used to wait until the data is available in the trend tables.
	//Number of retries is the number of times this has to be tried to determine if the data is ready or not.
	private static final String REPORT_TYPE_TREND = "TREND";
	protected static final String HTTP_REQUEST_PARAM_FIELDS = "fields";	
	private static final String HTTP_REQUEST_PARAM_REP_NAME = "report_name";

	protected static final int NUMBER_OF_RETRIES = 40;
	protected static final int RETRY_INTERVAL_IN_MILLI_SECONDS = 500;
	private int numOfRetries = NUMBER_OF_RETRIES;
	private int retryInterval = RETRY_INTERVAL_IN_MILLI_SECONDS; 


	public HistoricalRequestDispatcher(String queryString, EventServerResponseManager util) {
		super(queryString, util);
	}

	/**
	 * Returns true if the given reportType equals the given report name, ignoring case, false otherwise
	 *
	 * @param reportType Report type
	 * @param reportName The predefined report name
	 * @return True if the given reportType equals reportName ignoring case, false otherwise
	 */
	private boolean checkReportType(String reportType, String reportName) {
		// A null reportType never matches any name.
		if (reportType != null && reportType.equalsIgnoreCase(reportName))
			return true;
		return false;
	}

	/**
	 * Returns true if the given reportType is searchall report, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is "searchall", false otherwise
	 */
	private boolean isSearchAllQuery(String reportType) {
		return checkReportType(reportType, "searchall");
	}

	/**
	 * Returns true if the given reportType is Topn report, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is "topn", false otherwise
	 */
	private boolean isTopNQuery(String reportType) {
		return checkReportType(reportType, "topn");
	}

	/**
	 * Returns true if the given reportType is a Event Query, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is "EventQuery", false otherwise
	 */
	private boolean isEventQuery(String reportType) {
		return checkReportType(reportType, "eventquery");
	}

	/**
	 * Returns true if the given reportType is a reporttotal report, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is "reporttotal", false otherwise
	 */
	private boolean isReportTotalQuery(String reportType) {
		return checkReportType(reportType, "reporttotal");
	}

	/**
	 * Returns true if the given reportType is a trend query, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is "TREND", false otherwise
	 */
	private boolean isReportTrendQuery(String reportType) {
		return checkReportType(reportType, REPORT_TYPE_TREND);
	}

	/**
	 * Returns true if the given reportType is one of the predefined report names or TREND, false otherwise
	 *
	 * @param reportType Report type
	 * @return True if the given reportType is one of the predefined report names or TREND, false otherwise
	 */
	private boolean isReportQuery(String reportType) {
		return isTopNQuery(reportType) || isSearchAllQuery(reportType) || isReportTotalQuery(reportType)
				|| isReportTrendQuery(reportType);
	}

	/**
	 * Returns Query Manager instance for the Event Query Manager or Report Query Manager based on the given report type
	 * 
	 * @param reportType  Report type for which the Query Manager instance is required
	 * @param target The call back for the query
	 * @param response The HttpServletResponse which can be used to generate the response for the request
	 * @return Query Manager instance of either Event Query Manager or Report Query Manager 
	 * @throws ServletException
	 * @throws IOException
	 */
	private QueryManager getQueryManager (String reportType, String target, HttpServletResponse response) 
			throws ServletException, IOException {
		// Managers are fetched lazily and kept on this instance. The report types topn, searchall,
		// reporttotal and TREND all share the report manager, matched without regard to case.
		if (isReportQuery(reportType)) {
			if (_reportQueryManager == null)
				_reportQueryManager = (QueryManager)EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
			return _reportQueryManager;
		}
		else  {
			if (isEventQuery(reportType)) {
				if (_eventQueryManager == null)
					_eventQueryManager = (QueryManager)EvEventSystem.getInstance().getComponent(EvSystemComponent.EVENT_QUERY_MANAGER);
				return _eventQueryManager;
			}
			else {
				// The 404 response is written before the exception is thrown, so the caller must
				// not write another response.
				_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Unknown report_type " + reportType, response);
				throw new DispatcherException.InvalidReportTypeException(reportType);
			}
		}
	}

	/**
	 * This method is used to manage an HTTP GET request to Event Query Manager. 
	 *
	 * @param qm   Query Manager to which the request is sent
	 * @param target The call back for the query
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @param sortFields List containing driving fields as the events to be returned are sortd by the driving fields
	 * @throws IOException
	 * @throws ServletException
	 */
	private void handleEventQueryGET(QueryManager qm, String target, HttpServletRequest request, HttpServletResponse response, List<SortByField> sortFields) 
			throws IOException, ServletException {

		// A missing or unparsable "start" falls back to 0 and "count" to 10.
		int start = getInt(request, "start", _DEFAULT_STARTING_RECORD);
		int count = getInt(request, "count", _DEFAULT_NUM_RECORDS);
		// Check if the requested records are in cache
		CachedRecords cachedRecords = null;
		// When sort fields are given, cached pages are looked up by those fields as well as by
		// task id.
		if (sortFields != null) {
			cachedRecords  = qm.getQueryCache().getResults(target, sortFields, start, count);
		} else {
			cachedRecords  = qm.getQueryCache().getResults(target, start, count);
		}
		if (cachedRecords  != null) {
			ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
			for(QueryRecord drec : cachedRecords.records) {
				records.add(drec.asDisplayableRec());
			}
			HashMap<String, Object> results = new HashMap<String, Object>();
			results.put("records", records);
			results.put("total", cachedRecords.total);
			_responseManager.okResponse(target, "has data", results, response);
			return;
		}
		PagenateQuery query = (PagenateQuery)qm.getTask(target);
		if (query == null) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Invalid task Id", response);
			return;
		}
		GetParameters getParams = new GetParameters();
		// On a cache miss the whole buffer is fetched and cached, and the response carries only
		// the time span, not the records themselves; later GETs are served from the cache.
		getParams.size = query.getBufferSize();
		getParams.sortByFields = sortFields;
		getParams.includeTotals = false;
		List<QueryRecord> drecs = query.getResult(getParams);
		if(drecs == null) {
			if(query.getStatus().state == QueryTask.Status.State.DEFUNCT)
				_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "query is defunct, re post", response);
			else
				_responseManager.errorResponse(HttpServletResponse.SC_NO_CONTENT, target, "query is still running", response);
			return;
		}
		qm.getQueryCache().cacheResult(target, drecs);

		HashMap<String, Object> times = new HashMap<>();
		long startTime = 0;
		long endTime = 0;
		// The first and last records give the time span in either sort order; with no records both
		// times stay 0.
		if (drecs.size() > 0) {			
			long time1 = drecs.get(0).getTimestamp();
			long time2 = drecs.get(drecs.size() - 1).getTimestamp();
			startTime = time1 < time2 ? time1 : time2;
			endTime = time1 < time2 ? time2 : time1;
		}
		times.put("startTime", startTime);
		times.put("endTime", endTime);
		_responseManager.okResponse(target, "has data", times, response);
	}


	/**
	 * This method is used to manage an HTTP GET request for event query and report query
	 *
	 * @param target The call back for the query
	 * @param baseRequest  Jetty Request object
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @throws IOException
	 * @throws ServletException
	 */
	private void handleGET(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {

		logger.info("HistoricQueryGET " + request);
		List<SortByField> sortFields = null;
		String reportType = request.getParameter("report_type");
		// Resolving the manager first means an unknown report_type is answered with 404 and throws
		// before any other work is done.
		QueryManager qm = getQueryManager (reportType, target, response);
		try {
			sortFields = parseSortFields(request.getParameter("sort_fields"));
		} catch (Exception e) {
			_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, target, "wrong parameter", response);
			return;
		}

		if (isEventQuery(reportType)) {
			handleEventQueryGET(qm, target, request, response, sortFields);
			return;
		}
		// Only names accepted by getQueryManager can reach this point, so this check acts as a
		// second guard.
		if (!isReportQuery(reportType)) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Unknown report_type " + reportType, response);
			throw new DispatcherException.InvalidReportTypeException(reportType);
		}

		String reportName = request.getParameter("report_name");
		PagenateQuery query = (PagenateQuery)qm.getTask(target);
		if (query == null) {
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Invalid task Id", response);
			return;
		}
		// The client may request a smaller page than the query buffer, but never more than the
		// manager maximum; for example size=5000 with a maximum of 1000 gives 1000.
		int bSize = Math.min(getInt(request, "size", query.getBufferSize()), qm.getMaxBufferSize());
		GetParameters getParams = new GetParameters();
		getParams.size = bSize;
		getParams.sizeFixed = true;
		getParams.sortByFields = sortFields;
		getParams.includeTotals = getBoolean(request, "include_totals", true);
		// The "excl_non_related" flag is read only when sort fields are given; with no sort fields
		// it is always false.
		if (sortFields != null && sortFields.size() > 0)
			getParams.excludeRecWithoutSortField = getBoolean(request, "excl_non_related", true);
		else
			getParams.excludeRecWithoutSortField = false;
		// The last argument is false, so a GET makes a single attempt at the report result and
		// does not wait for the data.
		getReportData(query, target, request, response, getParams, reportName, true, false);
	}

	/**
	 * This method is used to manage an HTTP GET request to Report Query Manager. 
	 *
	 * @param query   The report query request used to retrieve the report data
	 * @param target The call back for the query
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @param getParams  GetParameters specifying the limit of how many results should be returned
	 * @param reportName Report's name of which data is being returned
	 * @param includeResultsInResponse Boolean indicating whether response should be sent or not. 
	 * 							If the caller is retrieving the data for other purposes and not sending response to client then
	 * 							the flag will be false
	 * @param retryQuery Indicates if query has to be retried to get the reports data 
	 * @return The results, or null if no records were available
	 * @throws IOException
	 * @throws ServletException
	 */
	protected Map<String, Object> getReportData (PagenateQuery query, String target, HttpServletRequest request, 
			HttpServletResponse response, GetParameters getParams, String reportName, 
			boolean includeResultsInResponse, boolean retryQuery) 
					throws IOException, ServletException {

		try {
			// A trend query returns here, with any failure already answered. The cast throws
			// ClassCastException for a query that is not a SummarizePagenateQuery, and the outer
			// catch answers 404 before the plain path still runs.
			if (((SummarizePagenateQuery)query).queryTrendData()) {
				try{
					return handleTrendQueryRequest(query, target, request, response, reportName, retryQuery);
				} catch (Exception e) {
					logger.error(getClass().getName(), "Failed to process request for query: " +
							target);
					logger.error(getClass().getName(), e);

					_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Failed to process the request", response);
					return null;
				}
			}
		} catch (Exception e) {
			logger.error(getClass().getName(), "Failed to process request for query: " +
					target);
			logger.error(getClass().getName(), e);
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Failed to process the request", response);
		}

		int retryCounter = 0;
		Collection<QueryRecord> drecs = null;
		try{
			// Any value of MAX_RETRIES_FOR_REPORT_QUERY that parses overwrites the numOfRetries
			// field, so it also replaces a count set through setNumOfRetries and carries over to
			// later requests on this instance. An absent property makes Integer.parseInt(null)
			// throw NumberFormatException, which is swallowed, so the current field value is kept.
			numOfRetries = Integer.parseInt(System.getProperty("MAX_RETRIES_FOR_REPORT_QUERY"));
		}
		catch (NumberFormatException nfe) {}


		// With the defaults of 40 retries and 500 ms this waits up to about 20 seconds on the
		// request thread. A count of zero or less skips the loop, leaving drecs null, so the
		// null-record handling runs.
		while(retryCounter < numOfRetries) {	
			retryCounter++;
			drecs = query.getResult(getParams);
			if(drecs != null)
				break;

			// Without retryQuery the result is read once; the GET path passes false, so a report
			// that is not ready gets the running or defunct answer at once instead of a wait.
			if(!retryQuery)
				break;

			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				logger.error("Exception:" + e.getMessage());
			}
		}

		logger.debug(getClass().getName(), "Number of times tried for getting query results is: " + retryCounter);
		if(drecs == null) {

			try{
				handleNullRecords(query, target, response);
			}
			catch (Exception e) {
				logger.error(getClass().getName(), "Failed to process request for query: " +
						target, e);
				_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Failed to process the request", response);
			}

			return null;
		}

		// If we reach this point, then there are some records to be returned
		ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		for(QueryRecord drec : drecs) {
			records.add(drec.asDisplayableRec());
		}
		return sendSuccessResponse(reportName, records, query, target, null, response, includeResultsInResponse);	
	}

	/**
	 * Invoked for a trend query; retrieves the trend data of the query.
	 * 
	 * @param query   The report query request used to retrieve the trend data
	 * @param target The call back for the query
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @param reportName Report's name of which data is being returned
	 * @param retryQuery Indicates if query has to be retried to get the trend data
	 * @return The results, or null if no trend data was available
	 * @throws Exception
	 */
	private Map<String, Object> handleTrendQueryRequest (PagenateQuery query, String target, HttpServletRequest request, HttpServletResponse response, String reportName,
			boolean retryQuery) throws Exception {
		SummarizePagenateQuery reportQuery = (SummarizePagenateQuery)query;
		String trendFields = request.getParameter(HTTP_REQUEST_PARAM_FIELDS);		
		List<Map<String,String>> drecs = null;

		int retryCounter = 0;

		try{
			// Same override as in getReportData: a property value that parses replaces the retry
			// count for this and later calls, and a missing property leaves the count as it is.
			numOfRetries = Integer.parseInt(System.getProperty("MAX_RETRIES_FOR_REPORT_QUERY"));
		}
		catch (NumberFormatException nfe){}


		//Retry until the trend data is available; without retryQuery it is read once
		while (retryCounter < numOfRetries) {
			retryCounter++;
			drecs = reportQuery.getTrendData(trendFields);

			if (drecs != null)
				break;

			if(!retryQuery)
				break;

			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				logger.error("Exception:" + e.getMessage());
				// An interrupted wait ends the trend read with null and sends no response of its
				// own.
				return null;
			}
		}

		if(drecs == null) {
			handleNullRecords(query, target, response);
			return null;
		}
		String fullPath = reportQuery.getStoreForTrend().getLocation();
		// Keeps only the text after the last '/', so a location of "a/b/trend1" gives "trend1". A
		// location with no '/' is returned whole, because lastIndexOf gives -1 and the substring
		// starts at 0.
		String store = fullPath.substring(fullPath.lastIndexOf("/")+1, fullPath.length());

		// Passes false, so the trend result is returned to the caller without an ok response being
		// written here.
		return sendSuccessResponse(reportName, drecs, reportQuery, target, store, response, false);
	}

	/**
	 * This method will be invoked by get report data methods when the records are null
	 * 
	 * @param query   The report query request used to retrieve the trend data
	 * @param target The call back for the query
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @throws Exception
	 */
	private void handleNullRecords (PagenateQuery query, String target, HttpServletResponse response) throws Exception {		
		// Neither defunct nor running sends no response at all; the caller still returns null.
		if(query.getStatus().state == QueryTask.Status.State.DEFUNCT)
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "query is defunct, re post", response);
		else
			//if the query is still running and we have no data, send no content
			if(query.isRunning()){
				_responseManager.errorResponse(HttpServletResponse.SC_NO_CONTENT, target, "query is still running", response);	
			}
	}

	/**
	 * Sends a success response to the client.
	 * 
	 * @param reportName The report name
	 * @param records Data retrieved for a report name
	 * @param query Report query
	 * @param target The call back for the query
	 * @param store Name of the trend store, or null if not a trend query
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @param includeResultsInResponse Boolean indicating whether response should be sent or not. 
	 * 							If the caller is retrieving the data for other purposes and not sending response to client then
	 * 							the flag will be false
	 * @return The results
	 * @throws IOException
	 * @throws ServletException
	 */
	private Map<String, Object> sendSuccessResponse (String reportName, Collection<?> records, QueryTask query, 
			String target, String store, HttpServletResponse response, boolean includeResultsInResponse) 
					throws IOException, ServletException {

		// With a report name the records are keyed by that name and no total is added; otherwise
		// "records" and "total" are used.
		Map<String, Object> results = new HashMap<String, Object>();
		if (reportName != null) {
			Map<String, Object> reportResults = new HashMap<String, Object>();
			reportResults.put(reportName, records); 
			results = reportResults;
		}
		else {
			results.put("records", records);
			results.put("total", records.size());
		}
		results.put("startTime", query.getResultStartTime());
		results.put("endTime", query.getResultEndTime());
		if (store != null)
			results.put("trend_store", store);

		logger.debug(getClass().getName(), "Results " + results);
		if(includeResultsInResponse)
			_responseManager.okResponse(target, "has data", results, response);
		return results;
	}


	protected Set<Long> parseGroupedByNames(String requestStr){	
		Set<Long> groupedByFieldIds = null;
		if (requestStr == null) 
			return null;
		groupedByFieldIds = new HashSet<Long>();

		StringTokenizer st = new StringTokenizer(requestStr, ",");

		while (st.hasMoreTokens()) {
			// A name that is not in the catalog makes this throw; handlePOST catches that and
			// falls back to an empty grouping.
			long groupedByFieldId  = _catalog.getEvFieldDefByName(st.nextToken().trim()).getId();
			groupedByFieldIds.add(groupedByFieldId);
		}
		return groupedByFieldIds;
	}

	protected List<SortByField> parseSortFields(String requestStr){	
		if (null != requestStr && requestStr.length() > 0){
			List<SortByField> sortFields = new ArrayList<>();		
			StringTokenizer st = new StringTokenizer(requestStr, ",");
			while (st.hasMoreTokens()) {
				int startInx = 0;
				boolean ascending = true;
				String field = st.nextToken();
				// A leading '-' marks a descending sort, as in "-bytes:sum". An empty token cannot
				// occur here, because StringTokenizer never returns empty tokens.
				if (field.charAt(0) == '-') {
					ascending = false;
					startInx = 1;
				}
				String opName = null;
				FieldOperator operator = null;
				int inx = field.indexOf(":");
				// A ':' at position 0 is not treated as an operator separator, and the whole token
				// then counts as the field name.
				if (inx > 0) {
					opName = field.substring(inx + 1).trim();
					operator = FieldOperatorFactory.getOperator(opName);
				}
				else
					inx = field.length();
				String fieldName = field.substring(startInx, inx);
				long fieldId = _catalog.getEvFieldDefByName(fieldName).getId();
				if (operator != null) {
					// With an operator, the sort uses the stored id of the operator's result field
					// instead of the raw field id.
					fieldId = operator.resultFieldType().convertIdToStoredId((int)fieldId);
				}
				SortByField sbField = new SortByField(fieldId, operator);
				sbField.ascending = ascending;
				sortFields.add(sbField);
			}
			return sortFields;
		}
		return null;
	}

	protected List<String> parseReportNames(String requestStr){
		List<String> reportNames = new ArrayList<>();
		// A null input gives null, while an empty string gives an empty list.
		if (requestStr == null) 
			return null;
		StringTokenizer st = new StringTokenizer(requestStr, ",");
		while (st.hasMoreElements()){
			reportNames.add(st.nextToken());
		}
		return reportNames;
	}
	protected boolean getBoolean(HttpServletRequest request, String param, boolean defaultVal) {
		String value = request.getParameter(param);
		if (value != null && value.length() > 0) {
			// Values other than true or false, in any case, are logged and the default is kept.
			if (value.compareToIgnoreCase("true") == 0)
				defaultVal = true;
			else if (value.compareToIgnoreCase("false") == 0)
				defaultVal = false;
			else 
				logger.warn("Could not parse " + param + "=" + value);
		}
		return defaultVal;
	}

	protected int getInt(HttpServletRequest request, String param, int defaultVal) {
		String value = request.getParameter(param);
		if (value == null || value.length() == 0)
			return defaultVal;
		try {
			// An unparsable value is logged and the default is returned.
			defaultVal = Integer.parseInt(value);
		}
		catch (Exception e) {
			logger.warn("Could not parse " + param + "=" + value);
		}
		return defaultVal;
	}

	protected long getTime (HttpServletRequest request, HttpServletResponse response, String param) throws IOException, ServletException  {
		String value = request.getParameter(param);
		try {
			// A missing parameter makes parseLong throw, so it is answered with 400 "wrong time
			// range" just like a malformed one.
			long ret = Long.parseLong(value);
			return ret;
		}
		catch (Exception e) {
			// The 400 response is written before the throw, and handleRequest only logs the
			// exception.
			_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "wrong time range", response);
			throw new DispatcherException.InvalidTimeException(param, value);
		}
	}

	/**
	 * This method is used to manage an HTTP POST request for event query and report query
	 * POST is used to create tasks
	 *
	 * @param target The call back for the query
	 * @param baseRequest  Jetty Request object
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @throws IOException
	 * @throws ServletException
	 */
	private void handlePOST(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException 
	{
		logger.info("HistoricQueryPOST " + request);
		Set<Long> groupedByFieldIds = null;
		List<SortByField> sortFields = null;
		String reportType = request.getParameter("report_type");
		QueryManager qm = getQueryManager (reportType, target, response);
		boolean isReportQuery = isReportQuery(reportType);
		// Both times must parse before the filter and other parameters are read.
		long startTime = getTime(request, response, "startTime");
		long endTime   = getTime(request, response, "endTime");

		try {
			sortFields = parseSortFields(request.getParameter("sort_fields"));
		} catch (Exception e) {
			_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "wrong parameter", response);
			return;
		}
		// The list is made non-null because createReportTask adds the engines' driving fields to
		// it when it is empty.
		sortFields = (sortFields != null) ? sortFields : new ArrayList<SortByField>();
		
		String condition = request.getParameter("condition");
		FieldConstraints filter = null;
		try{
			filter = _responseManager.getFilter(condition, isReportQuery);
		}catch (InvalidConstraintValueException e) {
			logger.warn("Invalid filter value");
			logger.error("Exception:" + e.getMessage());
		}
		// A filter that throws and a filter that comes back null both get the same 400 response.
		if(filter == null) {
			logger.warn("Invalid filter " + condition);
			_responseManager.errorResponse(HttpServletResponse.SC_BAD_REQUEST, "", "wrong parameter", response);
			return;
		}
		
		try{
			groupedByFieldIds = parseGroupedByNames(request.getParameter("grouped_by"));
		}catch(Exception e){
			logger.info("grouped_by " + groupedByFieldIds);
			logger.error("Exception:" + e.getMessage());
		}
		// An empty set lets createReportTask fill the grouping from the report engines' key
		// fields.
		groupedByFieldIds = (groupedByFieldIds != null) ? groupedByFieldIds : new HashSet<Long>();

		// The default is the manager maximum, and a larger request is capped to it.
		int bSize = Math.min(getInt(request, "size", qm.getMaxBufferSize()), qm.getMaxBufferSize());
		if (isEventQuery(reportType)) {
			boolean oldestFirstSearch = getBoolean(request, "oldestFirstSearch", false);
			PagenateQuery query = new PagenateQuery (startTime, endTime, 
					filter, bSize, oldestFirstSearch); 

			handleManagePostTaskReponse(managePostTask(query, qm), response, true);
			return;
		}

		String[] evFieldsForTrend = null;
		List<String> reportNames = parseReportNames(request.getParameter("report_name"));	
		IncludeRealTimeResult realTimeResultOption = IncludeRealTimeResult.ALWAYS_INCLUDE;
		int realtime = getInt(request, "include_realtime", -1);
		IncludeRealTimeResult retRtOpt = IncludeRealTimeResult.getById(realtime);
		// A missing or unknown include_realtime value maps to INVALID, which keeps ALWAYS_INCLUDE.
		realTimeResultOption = (retRtOpt != IncludeRealTimeResult.INVALID) ? retRtOpt : realTimeResultOption;
		boolean includeTotals = getBoolean(request, "include_totals", true);
		if (isReportTrendQuery(reportType)) {
			evFieldsForTrend = getEvFieldsForTrend(request);				
			// A trend task needs at least one field in "fields", or it is refused with 403 and no
			// task is created.
			if (evFieldsForTrend == null) {
				_responseManager.errorResponse(HttpServletResponse.SC_FORBIDDEN, "", "Trend attribute not specified for trend data, can not create the task." , response);
				return;
			}
		}	

		createReportTask(reportNames, groupedByFieldIds, sortFields, reportType, evFieldsForTrend, realTimeResultOption,
				startTime, endTime, filter, bSize, includeTotals, qm, response, true);
	}	

	/**
	 * Returns the trend fields from the 'fields' request parameter
	 * @param request HttpServletRequest from client
	 * @return An array containing the trend fields
	 */
	protected String[] getEvFieldsForTrend(HttpServletRequest request) {

		String evFieldForTrendStr = null;
		String[] evFieldsForTrend = null;

		evFieldForTrendStr = request.getParameter(HTTP_REQUEST_PARAM_FIELDS);
		if (evFieldForTrendStr != null && evFieldForTrendStr.length() > 0 ) {
			evFieldsForTrend = evFieldForTrendStr.split(",");
		}
		return evFieldsForTrend;
	}

	/**
	 * This method creates the report tasks
	 *
	 * @param reportNames   List of reports names
	 * @param groupedByFieldIds Set containing the fields on which the results are to be grouped
	 * @param sortFields List containing sort fields 
	 * @param reportType Report type
	 * @param evFieldsForTrend
	 * @param realTimeResultOption
	 * @param startTime Start time range from which the report has to be generated
	 * @param endTime End time range to which the report has to be generated
	 * @param filter Filter conditions used for the query
	 * @param bSize The buffer size
	 * @param includeTotals  Boolean indicating whether or not to include the total number of records matching the search criteria
	 * @param qm Query manager
	 * @param response response
	 * @param includeResultsInResponse Boolean indicating whether response should be sent or not. 
	 * 							If the caller is retrieving the data for other purposes and not sending response to client then
	 * 							the flag will be false
	 * @return The task id
	 * @throws IOException
	 * @throws ServletException
	 */
	@SuppressWarnings("unchecked")
	public String createReportTask (List<String> reportNames, Set<Long> groupedByFieldIds, List<SortByField> sortFields,
			String reportType, String[] evFieldsForTrend, IncludeRealTimeResult realTimeResultOption,
			long startTime, long endTime, 
			FieldConstraints filter, int bSize, boolean includeTotals,
			QueryManager qm, HttpServletResponse response, boolean includeResultsInResponse) 
					throws IOException, ServletException {

		long rotationInterval = -1;
		Set<KeyField> groupByFields = new HashSet<KeyField>();
		List<TopNReportEngine> engines = new ArrayList<TopNReportEngine>();
		if (reportNames != null) {
			EvEventSystem eventSystem = EvEventSystem.getInstance();
			ReportEngineManager rem = (ReportEngineManager)(Object)eventSystem.getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
			rotationInterval = rem.getRotationInterval();

			Set<Long> reportGroupedByFieldIds = new HashSet<Long>();
			List<SortByField> reportSortFields = new ArrayList<SortByField>();
			for (String reportName : reportNames) {
				TopNReportEngine tnre = rem.getTopNReportEngine(reportName);
				if (tnre == null) {
					if (includeResultsInResponse)
						_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, "", "Unknown report_name " + reportName, response);
					throw new DispatcherException.InvalidReportNameException(reportName);
				}

				engines.add(tnre);
				// Engine key fields and driving fields are merged only when the caller gave no
				// grouping or sorting of its own. An unknown report name throws before any task is
				// created.
				if (groupedByFieldIds.isEmpty())
					reportGroupedByFieldIds.addAll(tnre.getKeyFieldIds());   				
				if (sortFields.isEmpty())
					reportSortFields.addAll(tnre.getDrivingFields());			
			}
			groupedByFieldIds.addAll(reportGroupedByFieldIds);
			sortFields.addAll(reportSortFields);
		}
		if (isSearchAllQuery(reportType)) { 
			// Only searchall tracks the group fields as optional; every other type requires them
			// to occur.
			groupByFields = ItemSetDescriptor.trackOccurFields(groupedByFieldIds);
		}
		else
			groupByFields = ItemSetDescriptor.mustOccurFields(groupedByFieldIds);

		boolean onlyTotals = isReportTotalQuery(reportType);
		// The rotation interval stays -1 when no report names are given.
		RealTimeResultParam realTimeResultParam = new RealTimeResultParam(realTimeResultOption, engines, rotationInterval);
		SummarizePagenateQuery query = new SummarizePagenateQuery (startTime, endTime, 
				filter, bSize, groupByFields, sortFields, reportNames, true, includeTotals, onlyTotals, realTimeResultParam);

		if (isReportTrendQuery(reportType)) {
			query.setQueryTrendData(true);
			query.setEvFieldsForTrend(evFieldsForTrend);              		
		}
		return handleManagePostTaskReponse(managePostTask(query, qm), response, includeResultsInResponse);
	}

	/**
	 * This method manages the post task response
	 *
	 * @param id  The task id
	 * @param response   HttpServletResponse from this server that will be returned to the client
	 * @param includeResultsInResponse Boolean indicating whether response should be sent or not. 
	 * 							If the caller is retrieving the data for other purposes and not sending response to client then
	 * 							the flag will be false
	 * @throws IOException
	 * @throws ServletException
	 */
	public String handleManagePostTaskReponse(String id, HttpServletResponse response, boolean includeResultsInResponse) 
			throws IOException, ServletException {
		// A null id means the manager refused the task, and the caller gets 403 only when a
		// response is wanted.
		if (id != null) {
			if(includeResultsInResponse)
				_responseManager.okResponse(id, "task has been created", null, response);	
			return id;
		}
		else {
			if(includeResultsInResponse)
				_responseManager.errorResponse(HttpServletResponse.SC_FORBIDDEN, "", "cannot create a task", response);	
			return null;
		}
	}

	/**
	 * This method creates a task 
	 *
	 * @param query 
	 * @param qm Query manager
	 * @return The task id
	 */
	private String managePostTask(PagenateQuery query, QueryManager qm) {
		String id = qm.manageTask(query);
		return id;
	}

	/**
	 * This method is used to manage an HTTP DELETE request for event query and report query
	 * DELETE is used to delete tasks
	 *
	 * @param target The call back for the query
	 * @param baseRequest  Jetty Request object
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @throws IOException
	 * @throws ServletException
	 */
	private void handleDELETE(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {

		logger.info("HistoricQueryDELETE " + request);
		String reportType = request.getParameter("report_type");
		QueryManager qm = getQueryManager (reportType, target, response);		
		QueryTask qt = (QueryTask)qm.getTask(target);
		if (qt != null) {
			// The task is unmanaged only if it exists; an unknown id gets 404.
			qm.unmanageTask(target);
			_responseManager.okResponse(target, "task has been deleted", null, response);
		}
		else 
			_responseManager.errorResponse(HttpServletResponse.SC_NOT_FOUND, target, "Invalid task Id", response);
	}

	/**
	 * This method is used to manage an incoming HTTP request for a historic query task/result.
	 * It routes the request to GET, POST or DELETE based on the jetty request method.
	 *
	 * @param target The call back for the query
	 * @param baseRequest  Jetty Request object
	 * @param request   HttpServletRequest from client
	 * @param response  HttpServletResponse from this server that will be returned to the client
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void handleRequest(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
					throws IOException, ServletException {
		try {
			// Methods other than GET, POST and DELETE get no response here. Exceptions, including
			// those thrown after an error was already sent, are only logged.
			if (request.getMethod().equalsIgnoreCase("GET")) {
				handleGET (target, baseRequest, request, response); 
			}
			else if (request.getMethod().equalsIgnoreCase("POST"))
				handlePOST (target, baseRequest, request, response);
			else if (request.getMethod().equalsIgnoreCase("DELETE")) {
				handleDELETE (target, baseRequest, request, response);
			}
		} catch (Exception e) {
			logger.error("Exception:" + e.getMessage());
		}
	}

	public void setNumOfRetries(int numOfRetries) {
		this.numOfRetries = numOfRetries;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}
}
