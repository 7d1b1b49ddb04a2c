/*
 * Builds and runs a trend query for one report and one trend field, and returns the trend rows.
 * getTrendingReport checks its inputs, turns the report's descriptor and the caller's parameters
 * into composite query data, and builds a SummarizePagenateQuery with trend data turned on. It
 * posts that query to the report query manager and waits on the returned Future. Only then does it
 * read the trend rows back from the query object. The query and engine managers come from the
 * event system when the handler is built, while the descriptor provider is looked up lazily on
 * first use.
 */
package com.cisco.sensor.reporting;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.IncludeRealTimeResult;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.RealTimeResultParam;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptor;
import com.cisco.smx.ui.report.descriptor.ReportDescriptorProvider;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;
import com.cisco.smx.ui.report.query.QueryParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendingReportHandler {

    private static Logger logger = LoggerFactory.getLogger(TrendingReportHandler.class);

    /**
     * Both managers are taken from the EvEventSystem singleton during construction, and the
     * protected setters below can replace them afterwards.
     */
    private QueryManager reportQueryManager = (QueryManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_QUERY_MANAGER);
    private ReportEngineManager reportEngineManager = (ReportEngineManager) EvEventSystem.getInstance().getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
    /**
     * Volatile so that the double-checked lazy set-up in getReportDescriptorProvider publishes a
     * fully built provider to other threads.
     */
    private volatile ReportDescriptorProvider reportDescriptorProvider;

    public TrendingReportHandler() {
    }

    /**
     * Constructs a total event trend search query, posts the query (which
     * includes calculating the result) to the report query manager, and returns
     * the result.
     */
    public List<Map<String, String>> getTrendingReport(final String reportName, final String trendField, final Map<String, String> queryParams) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        try {

            // Names are checked after trim, so "  " is rejected as well as null. An empty
            // queryParams map is accepted; only null is rejected.
            if (reportName == null || reportName.trim().equals("") || trendField == null || trendField.trim().equals("") || queryParams == null) {
                logger.error(getClass().getSimpleName(), "Report name, trend field and query parameters cannot be null");
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            }

            CompositeReportQueryData compositeReportQueryData = getCompositeReportQueryData(reportName, queryParams);

            PagenateQuery query = createQuery(compositeReportQueryData, trendField);

            Future<?> future = postQueryToManager(query);

            // The cast holds because createQuery builds a SummarizePagenateQuery. An override that
            // returns another PagenateQuery type would fail here with ClassCastException.
            results = fetchResult(future, (SummarizePagenateQuery) query, trendField);

        } catch (ExecutionException e) {
            logger.error(getClass().getSimpleName(), "Execution exception occurred while trying to fetch the result");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        } catch (InterruptedException e) {
            logger.error(getClass().getSimpleName(), "Interrupted exception occurred while trying to fetch the result");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        return results;
    }

    protected List<Map<String, String>> fetchResult(final Future<?> future, final SummarizePagenateQuery query, final String trendField) throws InterruptedException, ExecutionException {
        // get() blocks until the manager has finished the query, and its value is discarded. The
        // trend rows live in the query object itself, so reading them before this wait returns
        // could see incomplete data.
        future.get();
        final List<Map<String, String>> records = query.getTrendData(trendField);
        return records;
    }

    protected Future<?> postQueryToManager(final PagenateQuery query) {
        return reportQueryManager.executeQuery(query);
    }

    protected PagenateQuery createQuery(final CompositeReportQueryData compositeReportQueryData, final String trendField) {
        // From here on, the report name comes from the prepared parameters, not from the
        // reportName argument of getTrendingReport.
        QueryParameters queryParameters = compositeReportQueryData.prepareQueryParams();
        List<String> reportNames = new ArrayList<>();
        reportNames.add(queryParameters.getReportName());

        // getReportEngine returns a single engine, so the sort fields are that engine's driving
        // fields. The loop would merge them if more engines were ever returned.
        List<TopNReportEngine> engines = getReportEngine(queryParameters.getReportName());
        List<PagenateQuery.SortByField> sortFields = new ArrayList<>();
        for (TopNReportEngine engine : engines) {
            sortFields.addAll(engine.getDrivingFields());
        }

        // The include-realtime id from the parameters is mapped to an IncludeRealTimeResult and
        // paired with the engines and the engine manager's rotation interval.
        RealTimeResultParam realTimeResultParam = new RealTimeResultParam(IncludeRealTimeResult.getById(queryParameters.getIncludeRealtime()),
                engines, getReportEngineManager().getRotationInterval());

        // The time range and constraints come straight from the prepared parameters. The buffer
        // cap comes from the query manager, and the group-by fields become must-occur item-set
        // fields.
        SummarizePagenateQuery query = new SummarizePagenateQuery(queryParameters.getStartTime(), queryParameters.getEndTime(), queryParameters.getConstraints(),
                reportQueryManager.getMaxBufferSize(), ItemSetDescriptor.mustOccurFields(queryParameters.getGroupedBy()), sortFields, reportNames, true,
                queryParameters.isIncludeTotals(), false, realTimeResultParam);

        // These two settings are what getTrendData(trendField) in fetchResult depends on. The
        // query collects trend data for this one field only.
        query.setQueryTrendData(true);
        query.setEvFieldsForTrend(new String[]{trendField});

        return query;
    }

    /**
     * An unknown report name raises ApplicationException instead of returning an empty list, so
     * callers always get exactly one engine.
     */
    protected List<TopNReportEngine> getReportEngine(final String reportName) {
        TopNReportEngine engine = getReportEngineManager().getTopNReportEngine(reportName);
        if (engine == null) {
            logger.error(getClass().getSimpleName(), String.format("Report engine is not found for report %s", reportName));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        List<TopNReportEngine> engines = new ArrayList<TopNReportEngine>();
        engines.add(engine);
        return engines;
    }

    protected ReportEngineManager getReportEngineManager() {
        return reportEngineManager;
    }

    /**
     * Mutates the caller's map by adding "reportId" set to reportName before formatting. The
     * result is the entry keyed by reportName from the formatted map.
     */
    protected CompositeReportQueryData getCompositeReportQueryData(final String reportName, final Map<String, String> queryParams) {
        ReportDescriptor reportDescriptor = getReportDescriptorProvider().getReportDescriptor(reportName);
        if (reportDescriptor == null) {
            logger.error(getClass().getSimpleName(), "Cannot find report descriptor for trending report");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        queryParams.put("reportId", reportName);
        Map<String, ReportDescriptor> descriptorMap = new HashMap<String, ReportDescriptor>();
        // This passes the field itself, not the getter. It relies on the
        // getReportDescriptorProvider call at the start of this method having already filled the
        // field.
        reportDescriptor.constructDescriptorMap(reportDescriptor, descriptorMap, reportDescriptorProvider);
        Map<String, CompositeReportQueryData> compositeReportQueryDataMap = reportDescriptor.getFormattedQueryParams(descriptorMap, queryParams, "json", 0, 100, true);
        return compositeReportQueryDataMap.get(reportName);
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls cheap, and the second
     * check inside the lock stops two threads from both assigning the provider.
     */
    private ReportDescriptorProvider getReportDescriptorProvider() {
        if (reportDescriptorProvider == null) {
            synchronized (this) {
                if (reportDescriptorProvider == null)
                    reportDescriptorProvider = ReportDescriptorProvider.getInstance();
            }
        }
        return reportDescriptorProvider;
    }

    protected void setReportQueryManager(QueryManager reportQueryManager) {
        this.reportQueryManager = reportQueryManager;
    }

    protected void setReportEngineManager(ReportEngineManager reportEngineManager) {
        this.reportEngineManager = reportEngineManager;
    }

    protected void setReportDescriptorProvider(ReportDescriptorProvider reportDescriptorProvider) {
        this.reportDescriptorProvider = reportDescriptorProvider;
    }

}
