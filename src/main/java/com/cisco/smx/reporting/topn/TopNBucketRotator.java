package com.cisco.smx.reporting.topn;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.reporting.BucketRotator;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.PagenateQuery.SortByField;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor.KeyField;
import com.cisco.smx.reporting.util.ReportHierarchyTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopNBucketRotator extends BucketRotator {
	private static Logger logger = LoggerFactory.getLogger(TopNBucketRotator.class);
	String clazz = TopNBucketRotator.class.getName();

	public TopNBucketRotator(ReportEngineManager manager,
			List<ReportStore> stores, List<Long> intervals,
			List<Long> delays) {
		this(manager, stores, intervals, delays, true);
	}
	
	/**
	 * @param ReportEngineManager manager: ReportEngineManager instance.
	 * @param RotatorParams params: RotatorParams instance.
	 */
	public TopNBucketRotator(ReportEngineManager manager, RotatorParams params) {
		this(manager, params._stores, params._intervals, params._delays, params._autoGC);
	}
	
	/**
	 * 
	 * @param manager  :ReportEngineManager instance to be passed to downstream for TopN aggregation
	 * @param stores   :List of report stores being rotated. The first entry in this list is the raw
	 * store that collects raw query records, downstream entries are dynamic cache stores that 
	 * stores re-aggregated query records, the last parameter is a permanent store
	 * @param intervals :Interval (ticks) on report store level.
	 * @param delays :Number of ticks to wait before deleting the content of a rotator
	 * @param autoGC :Whether the source store is cleaned up after a roll up
	 */
	public TopNBucketRotator(ReportEngineManager manager,
			List<ReportStore> stores, List<Long> intervals,
			List<Long> delays, boolean autoGC) {
		super();
		this.supportedEngType = Model.ReportConfiguration.Engine_type.TOPN;
		this._manager = manager;
		// With null stores no checks run, and intervals and delays are stored as given.
		if(stores != null)
		{
			if(intervals == null || delays==null)
				throw new RuntimeException("Invalid input.");
			if(stores.size() != intervals.size() ||
					stores.size() != delays.size())
				throw new RuntimeException("Invalid input.");
			// Each store takes its own interval. A delay may not exceed its interval. From the
			// second store on, each interval must be a multiple of the one before, for example 60,
			// 300, 3600, so coarser buckets line up with finer ones.
			for(int i=0; i < intervals.size(); i++)
			{
				stores.get(i).setInterval(intervals.get(i));
				if(delays.get(i) > intervals.get(i))
					throw new RuntimeException("Invalid input.");
				if(i > 0)
				{
					// check interval constraints
					if(intervals.get(i) < intervals.get(i - 1) || intervals.get(i)%intervals.get(i - 1) != 0)
						throw new RuntimeException("Invalid input.");
				}
			}
		}
		this._stores = stores;
		this._intervals = intervals;
		this._delays = delays;
		this._autoGC = autoGC;
	}
	
	/**
	 * Puts parent and child engines corresponding to the supportedEngType  in the given hash maps.
	 */
	@SuppressWarnings("rawtypes")
	void getReportEngines(ReportEngineManager manager, Map<String,TopNReportEngine> parentReports, Map<String,TopNReportEngine> childReports) {
		ReportHierarchyTool reportTool = manager.getReportHierarchyTool();
		List<String> topReports = reportTool.getAllTopLevelReports();
		for (String reportName : topReports) {
			logger.debug(clazz,"Getting parent engine ", reportName, null);
			TopNReportEngine engine = manager.getTopNReportEngine(reportName);
			if (engine.getEngineType().equals(this.supportedEngType)) {
				parentReports.put(reportName, engine);

				List<String> children = reportTool.getAllChildren(reportName);
				for (String child : children) {
					logger.debug(clazz,"Getting child engine " + child);
					TopNReportEngine childRepEng =  manager.getTopNReportEngine(child);
					if (childRepEng.getEngineType().equals(this.supportedEngType)) { 
						childReports.put(child, childRepEng);
					}
				}
			}
		}
	
	}
	
	/**
	 * Rotates a store of type supportedEngType
	 *
	 * @param manager  :ReportEngineManager instance to be passed to keepup with report re-enging
     * @param store :Store type to be rotated.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes"})
	@Override
	public void rotate(ReportEngineManager manager, Store store) {
        try {
		    logger.debug(clazz,"enter rotate()");
		    // Records are swapped before the previous top-N and totals are read, so these calls
		    // see the period just closed.
		    manager.swapRecords(supportedEngType);
		    Map<String, Map<SortByField, List<QueryRecord>>> parentTopNs = new HashMap<String, Map<SortByField, List<QueryRecord>>>();
		    Map<String, Map<SortByField, List<QueryRecord>>> childTopNs = new HashMap<String, Map<SortByField, List<QueryRecord>>>();
		    Set<QueryRecord> totalRecords = new HashSet<QueryRecord>();

            boolean noReserve = manager.getReservations().isEmpty();
            Map<String,TopNReportEngine> parentReports = new HashMap<String,TopNReportEngine>();
            Map<String,TopNReportEngine> childReports = new HashMap<String,TopNReportEngine>();


            // Without reservations every engine of this type is treated as a parent and no child
            // reports are processed. Otherwise only top-level reports and their same-type children
            // take part.
            if (noReserve)
                parentReports = manager.getReportEngines(supportedEngType);
            else
                getReportEngines(manager,parentReports,childReports);

            for (Entry<String, TopNReportEngine> entry: parentReports.entrySet()) {
                logger.debug(clazz,"Adding engine to parentTopNs", entry.getKey(), null);

                TopNReportEngine reportEngine = entry.getValue();
                String reportName = entry.getKey();
                parentTopNs.put(reportName, reportEngine.getPreviousMultiValueTopN(manager.getTopNReportSize()));
                ReportRecord totalRec = reportEngine.getPreviousTotalRecord();
                logger.debug(clazz,"Adding totalRec to TotalRecords", totalRec.asDisplayableRec().toString(), null);
                totalRecords.add(totalRec);
            }
            for (Entry<String, TopNReportEngine> entry: childReports.entrySet()) {
                logger.debug(clazz,"Adding engine to childTopNs", entry.getKey(), null);
                TopNReportEngine reportEngine = entry.getValue();
                childTopNs.put(entry.getKey(), reportEngine.getPreviousMultiValueTopN(_manager.getChildReportSize()));
                ReportRecord totalRec = reportEngine.getPreviousTotalRecord();
                logger.debug(clazz,"Adding totalRec to TotalRecords", totalRec.asDisplayableRec().toString(), null);
                totalRecords.add(totalRec);
            }
            HashMap<Long,Map<SortByField, Map<QueryField, Integer>>> topNCandidates = new  HashMap<Long,Map<SortByField, Map<QueryField, Integer>>>();
            processRecords(store, manager, parentTopNs, childTopNs, topNCandidates, totalRecords);
            manager.updateMultiKeyAlumni(topNCandidates);
		    logger.debug(clazz,"exit rotate()");
        }
        catch (Exception ex) {
            logger.error(clazz,"Exception caught while rotating TOPN Reports",ex);
        }
	}
	
	@SuppressWarnings("rawtypes")
	protected void processRecords(Store store, ReportEngineManager manager, 
			Map<String, Map<SortByField, List<QueryRecord>>> parentTopNs, 
			Map<String, Map<SortByField, List<QueryRecord>>> childTopNs,
			Map<Long,Map<SortByField, Map<QueryField, Integer>>> topNCandidates,
			Collection<QueryRecord> totalRecords) {
		/*
		 * Writes the total records and the parent topN records to the store and records, per parent key field
		 * and sort field, how many result slots each key may take. Child report records are then written only
		 * while their keys still have reserved slots left.
		 */
		
		logger.debug(clazz, "Enter processRecords()");
		
		Properties props = new Properties();
		props.setProperty("reportCompleted", "true");
				
		int topNReportSize = manager.getTopNReportSize();
		List<Reservation> res =  manager.getReservations();
		
		// Total records are written and committed first, before any parent or child top-N records.
		store.processQueryRecords(totalRecords);
	    store.commit();
	    
	    // rollup passes null, so the slot maps built there are local and are not published to the
	    // manager.
	    if (topNCandidates == null) {
	        topNCandidates = new HashMap<Long,Map<SortByField, Map<QueryField, Integer>>>();
	    }
	    
	    /*
	     * Map<SortByField, List<QueryRecord>> is the map from each metric (sort field)   
	     * to the list of records under that metric.
	     */

	     /* 
	     * construct parent top N candidates based on the respective reservations
	     * given for each parent item
	     */
	    for(Entry<String, Map<SortByField, List<QueryRecord>>> entry : parentTopNs.entrySet()) { 
	        logger.debug(clazz,"processing parent engine ", entry.getKey(), null);
	        String reportName = entry.getKey();
	        TopNReportEngine engine = manager.getTopNReportEngine(reportName);
	        Map<SortByField, List<QueryRecord>> topNResultsList = entry.getValue();
	        // Only the first key field of a parent engine is used. Reservations and child matching
	        // depend on that single id.
	        Long keyFieldId = getSingleKeyFieldIdFromParentReport(engine);
	        logger.trace(clazz,"Writing report ", reportName,
	        " topN records to store ", store.getLocation(), null);
	        Map<SortByField, Map<QueryField, Integer>> numReservedSlotsMap = new HashMap<SortByField, Map<QueryField, Integer>>();
	        HashSet<QueryRecord> flatResults = new HashSet<QueryRecord>();
	        // collect the records of each driving (sort) field and give each key the number of slots
            // of the reservation tier it falls into
	        for(Entry<SortByField, List<QueryRecord>> topNResultsListEntry : topNResultsList.entrySet()) {
	        	logger.debug(clazz,"processing SortByField ", topNResultsListEntry.getKey().name, null);
	        	List<QueryRecord> topNResults = topNResultsListEntry.getValue();
	        	flatResults.addAll(topNResults);
                // Without reservations the records are still collected for writing, but no slot
                // map is built for this sort field.
                if (res.isEmpty()) {
                    continue;
                }
	        	Map<QueryField, Integer> sortFieldRsrvMap = new  HashMap<QueryField, Integer>();
	            numReservedSlotsMap.put(topNResultsListEntry.getKey(), sortFieldRsrvMap);
	        	int currTier = 0;
	        	int count = 0;
	        	// Tiers are handed out walking from the last record. Once count reaches the
	        	// current tier's end, the next tier applies, but the final tier is never passed.
	        	// For example, with tiers ending at 2 and 5 and seven records, the last two get
	        	// tier 0's entries and the rest get tier 1's.
	        	for(int i = topNResults.size() - 1; i >= 0; i--)
	        	{
	        		logger.debug(clazz, "processing result size ", i, null);
	        		// count++ runs only while a later tier exists, because && short-circuits. In
	        		// the last tier the counter stops and the tier is kept.
	        		if(currTier < res.size() -1 && count++ >= res.get(currTier).getEnd())
	        		{
	        			currTier++;
	        		}
	        		QueryField key = 
	        				topNResults.get(i).getField(QueryField.Type.KEY.convertIdToStoredId(keyFieldId.intValue()));
	        		sortFieldRsrvMap.put(key, res.get(currTier).getEntries());
	        	}
	        }

	        
        	// write out what we found for this parent engine to the db
        	store.processQueryRecords(flatResults);
            store.commit();
        	
        	/*
	         * register the reserved slots of this parent report's key field for the child reports.
	         */
        	topNCandidates.put(keyFieldId, numReservedSlotsMap);
				
		logger.debug(clazz,"Exit processRecords()");
	    }
	    
		// Without reservations child reports are never processed. The store gets the
		// reportCompleted commit and the method returns.
		if (res.isEmpty()) {
	        logger.trace(clazz, "Done writing topN records to store ",store.getLocation(), null);
			store.commit(props);
		    return; 
		}
		
        for(Entry<String, Map<SortByField, List<QueryRecord>>> entry : childTopNs.entrySet()) { 
            logger.debug(clazz,"processing child engine ", entry.getKey(), null);
            
            String reportName = entry.getKey();
            TopNReportEngine engine = manager.getTopNReportEngine(reportName);

            Set<KeyField> keyFields = engine.getKeyFields();
            
            HashSet<QueryRecord> result = new HashSet<QueryRecord>();
        	
	        for(Entry<SortByField, List<QueryRecord>> topNResultsListEntry : entry.getValue().entrySet()) {
	        	logger.debug(clazz,"processing SortByField ", topNResultsListEntry.getKey().name, null);
	        	List<QueryRecord> topN = topNResultsListEntry.getValue();
	        	SortByField sortField = topNResultsListEntry.getKey();
	        	// A child list no longer than the parent report size is written whole, and no
	        	// reservation limits are applied to it.
	        	if (topN.size() <= topNReportSize ) {
	        		result.addAll(topN);
	        		continue;
	        	}
	        	// Counts per key how many records of this child sort field have been written, so
	        	// that no key takes more than the slots its parent reservation gave it.
	        	Map<QueryField, Integer> entryCount = new HashMap<QueryField, Integer>();
	        	// The list is walked from the end, matching the reverse order used when the parent
	        	// tiers were assigned.
	        	for(int i = topN.size() - 1; i >= 0; i--) {
	        		logger.debug(clazz,"processing result size ", i, null);
	        		QueryRecord rec = topN.get(i);
	        	
	        		for (KeyField keyField : keyFields) {
	        			Long id = keyField.getId();
	        			logger.debug(clazz,"processing key id", id, null);
	        			// Key id 10028 is the one grouped as REPORT_ID in the queries below, so it
	        			// has no parent reservation and is skipped.
	        			if (shouldSkipReportQueryRecordKeyField(id))
	        				continue;
	        			QueryField key = rec.getField(QueryField.Type.KEY.convertIdToStoredId(id.intValue()));
	        			
	        			// topNCandidates holds only the parents' single key field ids. A child key
	        			// field that is not one of them gives null here and is skipped.
	        			Map<SortByField, Map<QueryField, Integer>> keyRsv = topNCandidates.get(id);
	        			// had we no reservation for any sort field for this key on the parent report we skip
        				// that record which has no outstanding slots for it.
	        			if (keyRsv == null || ! keyRsv.containsKey(sortField))
	        				continue;
	        			// had we no reservations for this key sort field on the parent report we skip
        				// that record which has no outstanding slots for it.
	        			Map<QueryField, Integer> sortRsv = keyRsv.get(sortField);
	        			if (! sortRsv.containsKey(key)) 
	        				continue;
	        			// The first record seen for a key always takes a slot. Each later one is
	        			// written only while the count stays under the reserved number. The break
	        			// stops other key fields of the same record from counting it again.
	        			if (! entryCount.containsKey(key)) {
	        				entryCount.put(key, 1);
	        				result.add(rec);
	        				break;
	        			}
	        			int count = entryCount.get(key);
	        			if (count < sortRsv.get(key)) {
	        				count++;
	        				entryCount.put(key, count);
	        				result.add(rec);
	        				break;
	        			}
	        				
	        		}
	        	
	        	}
	        }
	        	
	        // add what we have got for this child report
	        	store.processQueryRecords(result);
	        	// Each child report's commit carries reportCompleted.
	        	store.commit(props);
	        }
		if (childTopNs.isEmpty()) {
			store.commit(props);
		}
		logger.trace("Done writing topN records to store ",store.getLocation(), null);
	}
	
	@SuppressWarnings("rawtypes")
	protected Long getSingleKeyFieldIdFromParentReport(TopNReportEngine parentReportEngine) {
		return parentReportEngine.getKeyFields().iterator().next().getId();
	}
	
	protected boolean shouldSkipReportQueryRecordKeyField(Long keyFieldId) {
		int intId = keyFieldId.intValue();
		return intId == EvFieldCatalogConsts.Report_Id;
	}
	
	/**
	 * Roll up a store of type supportedEngType to the next level.
	 * @param fromStore :Store to read records in.
	 * @param interval :Interval parameter.
	 */
	@SuppressWarnings("rawtypes")

	@Override
	public void rollup(ReportStore fromStore, ReportStore toStore, long interval, long endTime)
	{
	    try {
            logger.trace("Roll up from " + fromStore.getLocation() , " to ", toStore.getLocation()," for TOPN is started.", null);
            // The target partition is the day-aligned start of the bucket ending at endTime, and
            // it is rotated before anything is written.
            long partitionTime = Util.roundToDayStartInterval(endTime - toStore.getInterval(), toStore.getInterval());
            toStore.rotatePartition(partitionTime);
            long startTime = endTime - interval;
            Map<String, Map<SortByField, List<QueryRecord>>> parentTopNs = new HashMap<String, Map<SortByField, List<QueryRecord>>>();
            Map<String, Map<SortByField, List<QueryRecord>>> childTopNs = new HashMap<String, Map<SortByField, List<QueryRecord>>>();
            Collection<QueryRecord> totalRecords;
        
            boolean noReserve = this._manager.getReservations().isEmpty();
            Set<SortByField> sortFields = new HashSet<SortByField>();
            Map<String,TopNReportEngine> parentReports = new HashMap<String,TopNReportEngine>();
            Map<String,TopNReportEngine> childReports = new HashMap<String,TopNReportEngine>();
        
            if (noReserve) 
                parentReports = this._manager.getReportEngines(supportedEngType);
            else
                getReportEngines(this._manager,parentReports,childReports);

            for (Entry<String, TopNReportEngine> entry: parentReports.entrySet()) {
                TopNReportEngine reportEngine = entry.getValue();
                String reportName = entry.getKey();
                
                // A count of -1 is passed as numResults. The top-N cut is applied afterwards with
                // getMultiValueResult, using the parent or child report size.
                SummarizePagenateQuery query = getQueryRecords(reportEngine, fromStore, reportName, startTime, endTime, -1);
                parentTopNs.put(reportName, query.getMultiValueResult(_manager.getTopNReportSize()));
                sortFields.addAll(reportEngine.getDrivingFields());
            }
            for (Entry<String, TopNReportEngine> entry: childReports.entrySet()) {
                TopNReportEngine reportEngine = entry.getValue();
                String reportName = entry.getKey();
                SummarizePagenateQuery query = getQueryRecords(reportEngine, fromStore, reportName, startTime, endTime, -1);
                childTopNs.put(reportName, query.getMultiValueResult(_manager.getChildReportSize()));
                sortFields.addAll(reportEngine.getDrivingFields());
            }
            totalRecords = getTotalRecords(sortFields, fromStore, startTime, endTime);
        
            processRecords(toStore, this._manager, parentTopNs, childTopNs, null, totalRecords);
            // The rotation status is set before the optional cleanup, so with autoGC a source
            // period is removed only after its rolled-up data is committed.
            setRotationStatus(toStore, endTime);
            if(this._autoGC)
                cleanUp(fromStore,startTime,interval);
            
            logger.trace(clazz, "Roll up from " + fromStore.getLocation() , " to ", toStore.getLocation()," for TOPN is completed.", null);
	    }
	    catch (Exception ex) {
	        logger.error(clazz,"Exception caught while Rolling up TOPN Reports",ex);
	    }
		
	}
	@SuppressWarnings("rawtypes")
	Collection<QueryRecord> getTotalRecords(Set<SortByField> sortFields, ReportStore store, long startTime, long endTime) {

		ArrayList<FieldConstraint> constraintList = new ArrayList<FieldConstraint>();
		FieldConstraints constraints = new FieldConstraints(constraintList, true);

		HashSet<KeyField> groupedByFields = new HashSet<KeyField>();
		// Totals are grouped by report id and key 10039 across every driving field of the reports
		// involved.
		groupedByFields.add(new KeyField(QueryField.Type.REPORT_ID.convertIdToStoredId(EvFieldCatalogConsts.Report_Id),KeyField.KeyOccur.MUST));
		groupedByFields.add(new KeyField(QueryField.Type.KEY.convertIdToStoredId(EvFieldCatalogConsts.Report_Total),KeyField.KeyOccur.MUST));
	
		List<SortByField> sortFieldsList = new ArrayList<SortByField>(sortFields);
	
		SummarizePagenateQuery query = new SummarizePagenateQuery(startTime,
				endTime, constraints, -1, (Set) groupedByFields,
				(List) sortFieldsList, null, true, false, true);

		Collection<QueryRecord> recs = runQuery(query, store).getResult();
		return recs;
	}
	
	/* 
	 * for this specific report store get all of the items for this particular 
	 * report, grouped by the report's key fields and the report id.
	 */
	
	@SuppressWarnings("rawtypes")
	SummarizePagenateQuery getQueryRecords(TopNReportEngine engine, ReportStore store, String reportName, long startTime, long endTime, int numResults) {
		
		ArrayList<String> reportNameList = new ArrayList<String>();
		reportNameList.add(reportName);
		FieldConstraints constraints = new FieldConstraints(new ArrayList<FieldConstraint>(), true);

		List<SortByField> sortFields = engine.getDrivingFields();
		Set<KeyField> groupedByFields = new HashSet<KeyField>(engine.getKeyFields());
		long reportId = QueryField.Type.REPORT_ID.convertIdToStoredId(EvFieldCatalogConsts.Report_Id);
		groupedByFields.add(new KeyField(reportId,KeyField.KeyOccur.MUST));
	
		SummarizePagenateQuery query = new SummarizePagenateQuery(startTime,
				endTime, constraints, numResults, groupedByFields,
				sortFields, reportNameList, true, false, false);
		return runQuery(query, store);
	}
	

}
