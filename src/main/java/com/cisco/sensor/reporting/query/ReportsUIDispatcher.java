/*
 * Routes UI report requests by target. Event query targets go to a real-time dispatcher, and the
 * report config targets are answered from the report engine manager. All other targets go to the
 * reporting request handler, whose result map is checked, enriched and written as the response.
 * For detail data and dashboard page targets, each composite query creates a query task through
 * the report query manager, reads each sub-report page from it, then unmanages the task. The query
 * manager is looked up lazily into an inherited field, so getCompositeReportData calls
 * initiateReportQueryManager before using that field.
 */
package com.cisco.sensor.reporting.query;

import com.cisco.sensor.eventing.query.SensorRealTimeRequestDispatcher;
import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.dispatcher.EventServerResponseManager;
import com.cisco.smx.reporting.dispatcher.HistoricalRequestDispatcher;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.QueryTask;
import com.cisco.smx.ui.eventing.view.FilterValueValidationResponse;
import com.cisco.smx.ui.report.CompositePageData;
import com.cisco.smx.ui.report.ReportDataQueryException;
import com.cisco.smx.ui.report.ReportingRequestHandler;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.query.QueryParameters;
import com.cisco.smx.ui.report.query.ReportQueryData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class should handle all the composite url requests from UI and
 * process these requests by passing them to the reporting request handler
 * 
 */
public class ReportsUIDispatcher extends HistoricalRequestDispatcher
{
	public static final String MSG_AUTH_NOT_ENFORCED = "Authentication is not enforced";
	public static final String MSG_LOGIN_SESSION_NOT_FOUND = "Failed to find user login session";
	
	private static final String clazz = ReportsUIDispatcher.class.getName();
	private static Logger logger = LoggerFactory.getLogger(ReportsUIDispatcher.class);
  /**
   * Turns a target and request into a data map; it is set once in the constructor and used for
   * every target not routed elsewhere.
   */
  private ReportingRequestHandler reportHandler;

	public ReportsUIDispatcher(String queryString, EventServerResponseManager util, ReportingRequestHandler handler)
	{
		super(queryString, util);
     reportHandler= handler;
	}
	
	/**
	 * The order of checks matters: real-time query and report config targets return before
	 * reportHandler is called, and the handler's map is rejected when null, empty or marked
	 * invalid before any target-specific processing.
	 */
	public void handleRequest(String target, Request baseRequest, HttpServletRequest request,
																										HttpServletResponse response)
			throws IOException, ServletException
	{
		logger.trace(clazz, "Handling request for target "+ target);
    // Matched by substring, so any target containing this path, whatever its prefix, is served by
    // a new real-time dispatcher built with an empty query string.
    if(target != null && target.contains("analyze/events/Eventquery/query.json")) {

      SensorRealTimeRequestDispatcher realTimeDispatcher =
        new SensorRealTimeRequestDispatcher("", _responseManager);
      realTimeDispatcher.handleRequest(target, baseRequest,
                                       request, response);
      return;
    }

    // Only these two exact targets, ignoring case, reach the config handler; inside it
    // getReportConfigs is compared case-sensitively, so a differently cased getReportConfigs
    // target takes the disable branch.
    if( "analyze/events/getReportConfigs".equalsIgnoreCase(target)
        || "analyze/events/disableReports".equalsIgnoreCase(target))
    {
      handleReportConfigRequest(target, baseRequest, request, response);
      return;
    } 

    Map<String, Object> data = reportHandler.handleRequest(target, baseRequest, 
        request, response);
    // A null or empty map is answered with the generic error text read from the
    // unknownErrorMessage system property.
    if(data == null || data.isEmpty())
    {
      _responseManager.okResponse(target, false, "error" , 
          System.getProperty("unknownErrorMessage"), response);
      return;
    }
    // Only an explicit false under "valid" is an error, and a missing key passes; the value must
    // be a Boolean for the cast, and the message comes from the "error" entry.
    if(data.containsKey("valid") && 
    ! (Boolean)data.get("valid"))
    {
      _responseManager.okResponse(target, false, "error",
                                  (String)data.get("error")
                                  , response);
      return;
    }
    // Detail data expects exactly one sub-report, whose rows and time range are copied into the
    // map under "items", "startTime" and "endTime".
    if(target.contains("detaildata"))
    {
      CompositeReportQueryData compositeReportQueryData = (CompositeReportQueryData)data.get("compositeReportQueryData");
      try {
        // Removed before querying so the query object is not sent back with the data.
        data.remove("compositeReportQueryData");
        // With zero or several sub-reports the request fails with the text of the
        // invalidDescriptorErrorMessage property.
        if(compositeReportQueryData.getSubReports().keySet().size() != 1)
          throw new ReportDataQueryException(System.getProperty("invalidDescriptorErrorMessage"));
        // Passing true keys the result by sub-report id, so the single id read on the next line
        // finds it.
        Map<String, Map<String, Object>> reportData = getCompositeReportData(compositeReportQueryData, response, request, true, null);
        String subreportId = compositeReportQueryData.getSubReports().keySet().iterator().next();
        if(reportData.get(subreportId) != null)
        {
          // The nested map holds the rows under the sub-report id itself, beside startTime and
          // endTime; that rows entry is removed from the nested map once copied.
          data.put("items", reportData.get(subreportId).get(subreportId));
          data.put("startTime", reportData.get(subreportId).get("startTime"));
          data.put("endTime", reportData.get(subreportId).get("endTime"));
          reportData.get(subreportId).remove(subreportId);
        }
      } catch (ReportDataQueryException e) 
      {
        logger.error(clazz, e.getMessage(), e);
        _responseManager.okResponse(target, false, "error",e.getMessage(),response);
        return;
      }
    }
    else if(target.contains("dashboard/compositepagedata"))
    {
      // Each report on the page runs its own query; a report that fails is logged and skipped, so
      // the response can carry data for only some reports.
      CompositePageData compositePageData = (CompositePageData) data.get("compositePageData");
      if( compositePageData == null )
      {
        logger.error(clazz, "Could not get reports data as compositePageData is null");
        _responseManager.okResponse(target, false, "error", System.getProperty("unknownErrorMessage"), response);
        return;
      }
      Map<String, CompositeReportQueryData> compositeQueryDataMap = compositePageData.getCompositeQueryDataMap();
      Map<String, ReportDescriptor> descriptorMap = compositePageData.getDescriptorMap();
      data.remove("compositePageData");
      Map<String, Map<String, Object>> reportData = null;
      ReportDescriptor  descriptor = null;
      // The counter makes only the first report with data, in the map's iteration order, set
      // startTime and endTime; a report with no data is skipped.
      int counter = 0;
      for(Map.Entry<String, CompositeReportQueryData> entry : compositeQueryDataMap.entrySet())
      {
        try
        {
          // Passing false keys the result by the page's report id, which is why every lookup below
          // uses entry.getKey().
          reportData = getCompositeReportData(entry.getValue(), response, request, false, entry.getKey());  
          if(reportData.get(entry.getKey()) == null)
            continue;
          if(counter == 0)
          {
            data.put("startTime",reportData.get(entry.getKey()).get("startTime"));
            data.put("endTime", reportData.get(entry.getKey()).get("endTime"));
            counter++;
          }
          // descriptorMap must hold an entry for every query id; the descriptor turns the raw
          // results into their JSON form, which replaces the raw entry before merging into data.
          descriptor = descriptorMap.get(entry.getKey());
          reportData.put(entry.getKey(), descriptor.getJsonFormattedData(reportData.get(entry.getKey())));
          data.putAll(reportData);
        } catch (ReportDataQueryException e) 
        {
          logger.error(clazz, "Could not get data for report id: " + entry.getKey());  
          logger.error(clazz, e.getMessage(),e);
        }
      }
    }
    else if("analyze/events/Filtering/isvalid/EventViewer.json".equalsIgnoreCase(target))
    {
      // The validation result is written through its own response object as ready JSON rather than
      // as the generic data map.
      FilterChoiceValidationUIResponse uiResponse = new FilterChoiceValidationUIResponse(target, "has data",
          (FilterValueValidationResponse)data.get("validationResponse"));
      _responseManager.okResponse(uiResponse.toJson(), response);
      return;
    }

     // Targets with no special case, and the enriched detail and dashboard maps, are all returned
     // here as a successful response.
     _responseManager.okResponse(target, true, "has data", data, response);
    
	}

	/**
	 * Answers the two config targets using the report engine manager taken from the event system;
	 * the response is marked invalid only when saving disabled reports throws an IOException.
	 */
	private void handleReportConfigRequest(String target, Request baseRequest,
																				 HttpServletRequest request,
																				 HttpServletResponse response)
			throws IOException, ServletException
	{
		logger.info(clazz, "Processing report config url: " + target);
		SensorReportEngineManager reportEngineManager = (SensorReportEngineManager)EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);

		Map<String, Object> data = new HashMap<String, Object>();
		boolean valid = true;

    if("analyze/events/getReportConfigs".equals(target)) 
    {
      // case analyze/events/getReportConfigs

      Collection<XmlReportConfig> enabledConfigs = new ArrayList<XmlReportConfig>();
      Collection<XmlReportConfig> disabledConfigs = new ArrayList<XmlReportConfig>();

      // The manager fills both lists passed in, splitting configs into enabled and disabled.
      reportEngineManager.getReportEngineConfigs(enabledConfigs, disabledConfigs);
      Set<String> neverDisableReports = reportEngineManager.getNeverDisableReportNames();

      List<Map<String,Object>> enabled = new ArrayList<Map<String, Object>>();
      List<Map<String,Object>> disabled = new ArrayList<Map<String, Object>>();

      for(XmlReportConfig conf : enabledConfigs)
      {
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("name", conf.name);
        map.put("label", conf.description);
        // A report can be disabled unless its name is in the never-disable set; for example a
        // config named in that set gets canDisable false in whichever list it appears.
        map.put("canDisable", !neverDisableReports.contains(conf.name));
        enabled.add(map);
      }

      for(XmlReportConfig conf : disabledConfigs)
      {
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("name", conf.name);
        map.put("label", conf.description);
        map.put("canDisable", !neverDisableReports.contains(conf.name));
        disabled.add(map);
      }

      data.put("enabledReports", enabled);
      data.put("disabledReports", disabled);
      data.put("neverDisableReports", neverDisableReports.toArray(
            new String[neverDisableReports.size()]));
    }
    else 
    {
      // case analyze/events/disableReports
      String reportNames = request.getParameter("reports");

      try {
        // The raw reports parameter, which may be null, is passed unparsed to the manager; data
        // stays empty for this target, so only the valid flag tells the outcome.
        reportEngineManager.disableReportEnginesAndSaveToConfig(reportNames);
      }
      catch (IOException ioe)
      {
        logger.error(clazz, "Got Exception", ioe);
        valid = false;
      }
    }

    _responseManager.okResponse(target, valid, "has data", data, response);
	}

	/**
	 * Creates one query task from the composite's main parameters, reads every sub-report page
	 * from that task, then unmanages the task. Results are keyed by sub-report id when
	 * isCompositeReport is true; otherwise each sub-report's result goes under reportName, so a
	 * later one replaces an earlier one.
	 */
	private Map<String,Map<String,Object>> getCompositeReportData(CompositeReportQueryData compositeReportQueryData,
																																HttpServletResponse response,
																																HttpServletRequest request, boolean isCompositeReport,
																																String reportName)
      throws ReportDataQueryException, IOException, ServletException
  {
    //<id, data>
    Map<String,Map<String,Object>> data = new HashMap<String, Map<String,Object>>();

    //Query parameters
    QueryParameters queryParameters = compositeReportQueryData.prepareQueryParams();
    // Must run before any use of _reportQueryManager below, since the field may still be null.
    initiateReportQueryManager();

    List<String> reportNames = new ArrayList<String>();
    reportNames.add(queryParameters.getReportName());

    //Sort Fields
    String sortFields = null;
    // sortFields is null here, so the main task is created with an empty sort list and sorting is
    // applied per sub-report instead.
    List<PagenateQuery.SortByField> numericSortList = (sortFields != null) ? parseSortFields(sortFields) : null;
    List<PagenateQuery.SortByField> sortFieldsList = (numericSortList != null) ?
        numericSortList : new ArrayList<PagenateQuery.SortByField>();
    //real time result
    IncludeRealTimeResult realTimeResultOption = IncludeRealTimeResult.getById(queryParameters.getIncludeRealtime());
    //constraint
    if( queryParameters.getConstraints() == null)
    {
      // Missing constraints stop the request before any task is created.
      logger.error(clazz, "Constraint value is not valid");
      throw new ReportDataQueryException(System.getProperty("invalidConstraintsErrorMessage"));
    }

    //evFieldsForTrend 
    String[] evFieldsForTrend = getEvFieldsForTrend(request);
    // The task buffers up to the manager's maximum buffer size, and the returned context id names
    // it for the later getTask and unmanageTask calls.
    String contextId = createReportTask(reportNames, queryParameters.getGroupedBy(),
        sortFieldsList, queryParameters.getReportType(), evFieldsForTrend, realTimeResultOption, queryParameters.getStartTime(),
        queryParameters.getEndTime(), queryParameters.getConstraints(), _reportQueryManager.getMaxBufferSize(),
        queryParameters.isIncludeTotals(), _reportQueryManager, response, false);     
    if (contextId == null)
    {
      logger.info(clazz, "Could not create a task for query");
      throw new ReportDataQueryException(System.getProperty("noTaskErrorMessage"));
    }
    logger.debug(clazz, "Successfully created a task for query with context id: " + contextId);

    Map<String, ReportQueryData> subReports = compositeReportQueryData.getSubReports();
    ReportQueryData subReport = null;
    QueryParameters subReportParams = null;
    Map<String, Object> subReportResults = null;
    for( Map.Entry<String, ReportQueryData> element : subReports.entrySet())
    {
      subReport = element.getValue();
      subReportParams = subReport.prepareGetParams();
      // A sub-report that yields null is logged and left out instead of failing the whole
      // composite.
      subReportResults = getSubReportData(subReportParams, contextId, request, response, isCompositeReport, reportName);
      if(subReportResults == null ){ 
        logger.error(clazz, "Unable to fetch data for sub report: " + element.getKey());  
        continue; 
      }
      String dataKey = isCompositeReport? element.getKey(): reportName;
      data.put(dataKey, subReportResults);
    }

    // Cleanup runs after all sub-reports are read; a failed cleanup is only logged and the
    // collected data is still returned.
    boolean isCleanupSuccessful = cleanupContext(contextId);
    if(!isCleanupSuccessful)
      logger.error(clazz, "Could not clean up context of query with id: " + contextId);
    return data;
  }

  /**
   * Reads one page from the task already created for contextId, returning null when the id or the
   * task is missing.
   */
  private Map<String ,Object> getSubReportData(QueryParameters subReportParams, String contextId,
      HttpServletRequest request, HttpServletResponse response, boolean isCompositeReport, String reportName) throws
    IOException, ServletException
  {
    if(contextId == null)
    {
      logger.error(clazz, "Cannot fetch subReportData as contextId is null");
      return null;
    }
    //sort fields
    String sortFields = subReportParams.getSortFieldsIds();
    // A null parse result becomes an empty list, so the page parameters always carry a list.
    List<PagenateQuery.SortByField> numericSortList = parseSortFields(sortFields);
    List<PagenateQuery.SortByField> sortFieldsList = (numericSortList != null) ? numericSortList : new ArrayList<PagenateQuery.SortByField>();

    PagenateQuery query = (PagenateQuery)_reportQueryManager.getTask(contextId);
    if(query == null)
    {
      logger.error(clazz, "Cannot fetch subReportData as query is null");
      return null;
    }

    int bSize = _reportQueryManager.getMaxBufferSize();
    // The page size is the sub-report's size when positive, else the manager's maximum; for
    // example size 0 with a maximum of 500 reads 500 rows.
    if (subReportParams.getSize() > 0) {
      bSize = subReportParams.getSize();
    }
    PagenateQuery.GetParameters getParams = new PagenateQuery.GetParameters();
    getParams.size = bSize;
    getParams.sizeFixed = true;
    getParams.sortByFields = sortFieldsList;
    getParams.includeTotals = true;
    // With no sort fields, records lacking a sort field are kept; otherwise the flag is left at
    // its default.
    if(sortFieldsList == null || sortFieldsList.size() <= 0)
    {
      getParams.excludeRecWithoutSortField = false;
    }

    // Mirrors the keying in getCompositeReportData: the sub-report's own name when composite, else
    // the page's report id.
    String uiReportId = isCompositeReport? subReportParams.getReportName() : reportName;
    return getReportData(query, contextId, request, response, getParams, uiReportId, false, true);
  }

  /**
   * Returns true only when a task exists for the id and was unmanaged; a null id or an unknown
   * task returns false with nothing changed.
   */
  private boolean cleanupContext(String contextId)
  {
    
    if(contextId == null)
    {
      logger.error(clazz, "Could not clear context as contextId is null");
      return false;
    }
    QueryTask qt = (QueryTask)_reportQueryManager.getTask(contextId);
    if(qt != null) 
    {
      _reportQueryManager.unmanageTask(contextId);
      logger.debug(clazz, "Successfully cleared context for contextId: " + contextId);
      return true;
    }
    logger.error(clazz, "Could not clear context as QueryTask could not be found");
    return false;
  }
  /**
   * Looks up the query manager from the event system only while the inherited field is null, then
   * reuses it on later calls.
   */
  private void initiateReportQueryManager()
  {
    if( _reportQueryManager == null )
      _reportQueryManager = (QueryManager)EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
  }
}
