/*
 * Rotation and roll-up for FLAT_DATA reports. rotate swaps the engines' record buffers, gathers
 * each engine's previous records and writes them to a store. rollup queries every report's records
 * for one interval from a finer store and writes them into a coarser one. The constructor checks
 * that each store's interval is a multiple of the one before it. Both operations log exceptions
 * instead of throwing them.
 */
package com.cisco.smx.reporting.flatdata;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.RotatorParams;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bucket rotator for reports with engine type of FLAT_DATA.
 */
public class FlatDataBucketRotator extends BucketRotator {
	private static Logger logger = LoggerFactory.getLogger(FlatDataBucketRotator.class);
	final String _clazz = FlatDataBucketRotator.class.getName();

	public FlatDataBucketRotator(ReportEngineManager manager, RotatorParams params)
	{
		// Unpacks the stores, intervals, delays and auto-GC flag from RotatorParams into the main
		// constructor.
		this(manager, params._stores, params._intervals, params._delays, params._autoGC);
	}

	public FlatDataBucketRotator(ReportEngineManager manager, List<ReportStore> stores, List<Long> intervals, List<Long> delays, boolean autoGC) 
	{
		
		supportedEngType = Model.ReportConfiguration.Engine_type.FLAT_DATA;
		_manager = manager;
		
        // validity checks
        if (stores!=null) {        	
	        // Validation happens only when stores are given; with null stores the lists are kept
	        // as they are, unchecked.
	        if (intervals==null)
	            throw new IllegalArgumentException("null intervals list");
	        if (delays==null)
	            throw new IllegalArgumentException("null delays list");

	        if (stores.size()!=intervals.size())
	            throw new IllegalArgumentException("size of intervals list doesn't match number of stores");
	        if (stores.size()!=delays.size())
	            throw new IllegalArgumentException("size of delays list doesn't match number of stores");
	
	        // For example, intervals 300 and 3600 pass, since 3600 % 300 == 0. Intervals 300 and
	        // 1000 throw an exception, and so does a delay of 400 paired with an interval of 300.
	        for (int i=0; i<intervals.size(); i++) {
	        	stores.get(i).setInterval(intervals.get(i)); // Make sure ReportStore is aware of its rotation interval
	        	
	            if (delays.get(i) > intervals.get(i) ) 
	            	throw new IllegalArgumentException("delays[i] must not exceed intervals[i]");
	            // Only adjacent pairs of intervals are checked.
	            if (i>0 && (intervals.get(i) < intervals.get(i-1) || 
	            		intervals.get(i) % intervals.get(i-1) != 0) ) {
	                throw new IllegalArgumentException("intervals[i] must be a multiple of intervals[i-1]");
	            }
	        }
        }
        _stores = stores;
        _intervals = intervals;
        _delays = delays;
        _autoGC = autoGC;
	}
	
	@Override
	public void rotate(ReportEngineManager manager, final Store store)
	{
		try {
			logger.info(_clazz, "FLAT_DATA report rotation started for ", store.get_name(),  null);
			// The swap must come before the loop, so that getPreviousAllRecords returns the
			// records of the period that has just closed.
			manager.swapRecords(supportedEngType);
		
			// A set, so records from different engines that compare equal are written only once.
			Set<QueryRecord> records = new HashSet<QueryRecord>();
			Map<String, TopNReportEngine> monitoringEngines = manager.getReportEngines(supportedEngType);
			for(Map.Entry<String, TopNReportEngine> entry: monitoringEngines.entrySet())
			{
				TopNReportEngine monEngine = entry.getValue();
				List<ReportRecord> processedRec = monEngine.getPreviousAllRecords();
				records.addAll(processedRec);
			}	
		
			processRecords(store, records);
			logger.info(_clazz, "FLAT_DATA report rotation completed for ", store.get_name(),  null);
		}
		catch (Exception ex) {
			// The exception is logged and not thrown again, so a failed rotation leaves no trace
			// for the caller except this log entry.
			logger.error(_clazz, "Exception caught while rotating FLAT_DATA reports for " + store.get_name(), ex);
		}
	}
	
	protected void processRecords(Store store, Collection<QueryRecord> records) 
	{
		logger.debug(_clazz, Integer.toString(records.size()), " records to process",  null);
		// All records go to the store first; the commit that follows marks the report completed,
		// so the flag is only set after the records are in.
		store.processQueryRecords(records);
		Properties props = new Properties();
		// mark the report as completed when committing
		props.setProperty("reportCompleted", "true");
		store.commit(props);
	}
	
	@Override
	public void rollup(final ReportStore fromStore, final ReportStore toStore, long interval, long endTime) {
		
		try {
			logger.info(_clazz, "Roll up from " + fromStore.getLocation()
				, " to ", toStore.getLocation()
				, " for FLAT_DATA is started.", null);
			
			//Swap Partition during roll up
			long partitionTime = Util.roundToDayStartInterval(endTime - toStore.getInterval(), toStore.getInterval());
			// The partition is computed from one target interval before endTime, rounded by the
			// target store's own interval, and it is swapped before any rolled-up records are
			// written.
			toStore.rotatePartition(partitionTime);
			
			//Convert it to start Time
			long startTime = endTime - interval;
			
			// The source window is [endTime - interval, endTime], so endTime 7200 with interval
			// 3600 covers 3600 to 7200.
			Set<QueryRecord> records = new HashSet<QueryRecord>();
			Map<String, TopNReportEngine> repEng = new HashMap<String, TopNReportEngine>();
			repEng = _manager.getReportEngines(supportedEngType);
			for (Map.Entry<String, TopNReportEngine> entry : repEng.entrySet()) {
				TopNReportEngine reportEngine = entry.getValue();
				String reportName = entry.getKey();		
				
				SummarizePagenateQuery query = getQueryRecords(reportEngine, fromStore,
						reportName, startTime, endTime, _manager.getAllRecordReportSize());	
				
				// Each report is queried on its own and capped at the manager's all-record report
				// size; the set merges the results.
				records.addAll(query.getAllRecordResult());		
				
			}
			processRecords(toStore, records);		
		
			// The rotation status is recorded only after the records have been processed, and
			// source cleanup comes last, so an exception earlier leaves the source data in place.
			setRotationStatus(toStore, endTime);
			if (_autoGC) cleanUp(fromStore, startTime, interval); // Only garbage-collect when auto GC is enabled
			logger.info(_clazz, "Roll up from " + fromStore.getLocation()
				, " to ", toStore.getLocation()
				, " for FLAT_DATA is completed.", null);
		}
		catch (Exception ex) {
			logger.error(_clazz, "Exception caught while rolling up FLAT_DATA Reports ", ex);
		}
	}

    // Query all records of the report within the time range.
    SummarizePagenateQuery getQueryRecords(TopNReportEngine engine, ReportStore store,
    		String reportName, long startTime, long endTime, int numResults) 
    {
        // The query is limited to this one report name, with an empty constraint list, so every
        // record of the report in the time range is eligible.
        ArrayList<String> reportNameList = new ArrayList<String> ();
        reportNameList.add(reportName);
        FieldConstraints constraints = new FieldConstraints(new ArrayList<>(), true);
        List<PagenateQuery.SortByField> sortFields = engine.getDrivingFields();
        // The engine's key fields are copied into a new set before the report ID field is added as
        // a MUST key, so results are grouped per report as well as by the engine's keys.
        Set<ItemSetDescriptor.KeyField> groupedByFields = new HashSet<ItemSetDescriptor.KeyField> (engine.getKeyFields());
        long reportId = QueryField.Type.REPORT_ID.convertIdToStoredId(EvFieldCatalogConsts.Report_Id);
        groupedByFields.add(new ItemSetDescriptor.KeyField(reportId, ItemSetDescriptor.KeyField.KeyOccur.MUST));
        SummarizePagenateQuery query = new SummarizePagenateQuery(startTime, endTime, constraints, numResults, 
    			groupedByFields, sortFields, reportNameList, true, false, false);   	
        // Runs the query against the given store through the inherited runQuery.
        return runQuery(query, store);      
    }
    
}
