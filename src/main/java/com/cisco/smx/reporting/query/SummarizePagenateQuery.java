package com.cisco.smx.reporting.query;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.ReportRecordType;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.ReportField;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.eventing.event.fields.constraint.StringConstraint;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.itemset.AccurateItemDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;

import global_enums.GlobalEnums;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.Model;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Summarising query. Matching records feed a top-N engine, plus an optional totals engine, unless
 * trend mode is on, in which case records go to the parent and are grouped per timestamp by
 * getTrendData.
 */
public class SummarizePagenateQuery extends PagenateQuery
{
	private static Logger	logger	= LoggerFactory.getLogger( SummarizePagenateQuery.class );

	private SoftReference<TopNReportEngine>	_softReference		= null;
	private boolean								_ignoreTimeRange	= false;
	private boolean								_totalsOnly			= false;
	private Object								_resultLock			= new Object();
	private TopNReportEngine					_tnre;
	private TopNReportEngine					_totalTnre			= null;
	private ItemSetDescriptor					_isd;
	private List<String>						_reportNames		= new ArrayList<String>();
	private RealTimeResultParam					_realTimeResultParam;

	private boolean queryTrendData;
	private String[] evFieldsForTrend;
	private ReportStore storeForTrend;
	private Set<ItemSetDescriptor.KeyField> groupByFields;
	private Set<String> mGroupByFieldValues = new HashSet<String>();

	private Set<Long> mIdealTimeStampsForTrend;
	
	public Set<ItemSetDescriptor.KeyField> getGroupByFields()
    {
	    return groupByFields;
    }

	public void setGroupByFields(Set<ItemSetDescriptor.KeyField> groupByFields)
    {
	    this.groupByFields = groupByFields;
    }

	public String[] getEvFieldsForTrend()
    {
	    return evFieldsForTrend;
    }

	public void setEvFieldsForTrend(String[] evFieldsForTrend)
    {
	    this.evFieldsForTrend = evFieldsForTrend;
    }

	public ReportStore getStoreForTrend()
    {
	    return storeForTrend;
    }

	public void setStoreForTrend(ReportStore storeForTrend)
    {
	    this.storeForTrend = storeForTrend;
    }

	public boolean queryTrendData()
    {
	    return queryTrendData;
    }

	public void setQueryTrendData(boolean queryTrendData)
    {
	    this.queryTrendData = queryTrendData;
    }
	
	public void setIdealTimeStampsForTrend(Set<Long> idealTimeStamps)
	{
		mIdealTimeStampsForTrend = idealTimeStamps;
	}
	
	public SummarizePagenateQuery(long startTime, long endTime, FieldConstraints condition, int bufferSize,
	                              Set<ItemSetDescriptor.KeyField> groupedByFields, List<PagenateQuery.SortByField> sortFields, List<String> reportNames, boolean ignoreTimeRange,
	                              boolean includeTotals, boolean totalsOnly) {
		this(startTime, endTime, condition, bufferSize, groupedByFields, sortFields, reportNames, ignoreTimeRange, includeTotals,
		        totalsOnly, null);
	}

	public SummarizePagenateQuery(long startTime, long endTime, FieldConstraints condition, int bufferSize,
	                              Set<ItemSetDescriptor.KeyField> groupedByFields, List<PagenateQuery.SortByField> sortFields, List<String> reportNames, boolean ignoreTimeRange,
	                              boolean includeTotals, boolean totalsOnly, RealTimeResultParam realTimeDataParam)
	{
		super(startTime, endTime, condition, bufferSize);
		ReportRecordType reportRecordType = null;

		EvEventSystem eventSystem = EvEventSystem.getInstance();
		ReportEngineManager rem =
		        (ReportEngineManager)( eventSystem.getComponent( EvSystemComponent.REPORT_ENGINE_MANAGER ) );

		// Sort fields are grouped by id, so several operators on the same field share one
		// descriptor list.
		HashMap<Long, List<ItemDescriptor>> values = new HashMap<Long, List<ItemDescriptor>>( sortFields.size() );
		for ( Iterator<PagenateQuery.SortByField> i = sortFields.iterator(); i.hasNext(); )
		{
			PagenateQuery.SortByField field = i.next();
			Long fieldId = field.id;
			ItemDescriptor id = new AccurateItemDescriptor( fieldId, true, field.operator );
			List<ItemDescriptor> itemList = values.get( fieldId );
			if ( itemList == null )
			{
				itemList = new ArrayList<ItemDescriptor>();
			}
			itemList.add( id );
			values.put( fieldId, itemList );
		}

		groupByFields = groupedByFields;
		HashSet<ItemSetDescriptor.KeyField> keys = new HashSet<ItemSetDescriptor.KeyField>( groupedByFields );
		_ignoreTimeRange = ignoreTimeRange;
		_totalsOnly = totalsOnly;
		// A null reportNames leaves the list empty and adds no report key. A non-null list, even
		// an empty one, makes the report id a required key.
		if ( reportNames != null )
		{
			_reportNames = reportNames;

			//  If we're filtering by report name, restrict by ID
			long reportId = QueryField.Type.REPORT_ID.convertIdToStoredId( EvFieldCatalogConsts.Report_Id );
			keys.add( new ItemSetDescriptor.KeyField( reportId, ItemSetDescriptor.KeyField.KeyOccur.MUST ) );
			// A record type is resolved only for a single report name, and only when the report
			// engine manager exists. Otherwise the engine is built with a null type.
			if ( reportNames.size() == 1 )
			{
				String reportName = reportNames.get( 0 );
				if ( rem != null )
				{
					// can't do a find on RRT if not in ERMain yet
					reportRecordType = rem.getReportRecordType( reportName );

					if ( reportRecordType == null )
					{
						// assume this is dynamic if not in report record types
						Set<String> virtualFields = new HashSet<String>();
						// A report name with no registered type is treated as dynamic and given an
						// empty set of virtual fields.
						reportRecordType = new ReportRecordType( reportName, virtualFields );
					}
				}
			}
		}

		_isd = new ItemSetDescriptor( keys, values );

		ReportEngineParameters rep = getTopNParam();
		// The buffer size overrides the default top-N size of 5 set in getTopNParam.
		rep.setTopNReportSize( bufferSize );
		Set<GlobalEnums.LicenseType> enfLic = new HashSet<GlobalEnums.LicenseType>();
		_tnre = new TopNReportEngine( _isd, reportRecordType, rep, null, enfLic );
		if (includeTotals)
		{
			_totalTnre = getTotalTNRE( sortFields );
		}
		_realTimeResultParam = realTimeDataParam;
		if (_realTimeResultParam == null)
		{
			_realTimeResultParam = new RealTimeResultParam( IncludeRealTimeResult.DO_NOT_INCLUDE, null, -1L );
		}
	}

	/**
	 * The totals engine requires both the report key and the total-flag key, and it uses the same
	 * sort-field descriptors as the main engine.
	 */
	private TopNReportEngine getTotalTNRE( List<PagenateQuery.SortByField> sortFields )
	{
		HashSet<ItemSetDescriptor.KeyField> keys = new HashSet<ItemSetDescriptor.KeyField>();
		keys.add( new ItemSetDescriptor.KeyField(
		        QueryField.Type.REPORT_ID.convertIdToStoredId( EvFieldCatalogConsts.Report_Id ),
		        ItemSetDescriptor.KeyField.KeyOccur.MUST ) );
		keys.add( new ItemSetDescriptor.KeyField(
		        QueryField.Type.KEY.convertIdToStoredId( EvFieldCatalogConsts.Report_Total ),
		        ItemSetDescriptor.KeyField.KeyOccur.MUST ) );
		HashMap<Long, List<ItemDescriptor>> values = new HashMap<Long, List<ItemDescriptor>>( sortFields.size() );
		for ( Iterator<PagenateQuery.SortByField> i = sortFields.iterator(); i.hasNext(); )
		{
			PagenateQuery.SortByField field = i.next();
			Long fieldId = field.id;
			ItemDescriptor id = new AccurateItemDescriptor( fieldId, true, field.operator );
			List<ItemDescriptor> itemList = values.get( fieldId );
			if ( itemList == null )
			{
				itemList = new ArrayList<ItemDescriptor>();
			}
			itemList.add( id );
			values.put( fieldId, itemList );
		}
		Set<GlobalEnums.LicenseType> enfLic = new HashSet<GlobalEnums.LicenseType>();
		ItemSetDescriptor totalsIsd = new ItemSetDescriptor( keys, values );
		ReportEngineParameters rep = getTotalsTopNParam();
		return new TopNReportEngine(totalsIsd, null, rep, Model.ReportConfiguration.Engine_type.TOPN, enfLic );
	}

	private ReportEngineParameters getTotalsTopNParam()
	{
		ReportEngineParameters rep = new ReportEngineParameters();
		rep.setDefaultErrorRate( 0.001 );
		rep.setAdaptivePrune( false );
		rep.setMinSupport( 0.0001 );
		rep.setTopNReportSize( 10 );
		return rep;
	}

	private ReportEngineParameters getTopNParam()
	{
		ReportEngineParameters rep = new ReportEngineParameters();
		rep.setDefaultErrorRate( 0.001 );
		rep.setAdaptivePrune( false );
		rep.setMinSupport( 0.0001 );
		rep.setTopNReportSize( 5 );
		rep.setTopNLowWaterMark( 5 );
		rep.setTopNHighWaterMark( 50 );
		return rep;
	}

	/**
	 * Returning null drops the time-range clause, so records from any time match.
	 */
	protected Query getTimeRangeQuery()
	{
		if ( _ignoreTimeRange )
		{
			return null;
		}
		else
		{
			//else call the parent implementation
			return super.getTimeRangeQuery();
		}
	}

	/**
	 * This always returns true, so processing continues after every record.
	 */
	public boolean processRecord(QueryRecord record)
	{
		if (queryTrendData)
		{
			// for trend data path, just call parent implementation
			super.processRecord(record);
		}
		else
		{
			// The totals engine sees each record before the main engine does, and both see every
			// record.
			if ( _totalTnre != null )
			{
				_totalTnre.processRecord( record );
			}
			_tnre.processRecord( record );
		}
		return true;
	}

	public List<QueryRecord> getResult()
	{
		PagenateQuery.GetParameters params = new PagenateQuery.GetParameters();
		params.size = getBufferSize();
		return getResult( params );
	}

	/**
	 * The result is null while the query is running, or when the engine was reclaimed after
	 * softening.
	 */
	public List<QueryRecord> getResult(PagenateQuery.GetParameters params)
	{
		if ( isRunning() )
		{
			return null;
		}
		else
		{
			List<ReportRecord> records = getTrackedObjectValues( params );
			if ( records == null )
			{
				return null;
			}
			ArrayList<QueryRecord> ret = new ArrayList<QueryRecord>();
			ret.addAll( records );
			return ret;
		}
	}

	public List<Map<String, String>> getTrendData(String evFields)
	{
		if ( isRunning() )
			return null;
		else
		{
			// An empty or null list falls back to the configured trend fields. Otherwise the names
			// are split on commas, without trimming.
			if (evFields == null || evFields.length() == 0)
			{
				// fall back to default evFileds set if none is passed in this call
				return processQueryRecordsForTrend( evFieldsForTrend );
			}
			else
			{
				return processQueryRecordsForTrend (evFields.split (","));
			}
		}
	}

	private Map<Long, Map<String, List<QueryRecord>>> timestampQueryRecordListMap;
	private Class<SummarizePagenateQuery> clazz = SummarizePagenateQuery.class;
	private String TOTAL_RECORD_STR = "total_record";
	/**
	 * - Group records by timestamp and group by field (eg. device_id)
	 * - For each group, execute data operation on list for each trend field among those specified in 'evFieldsForTrend'
	 * @param evFieldsForTrend trend fields, each given as "evField" or "evField:operator"
	 */
	private List<Map<String, String>> processQueryRecordsForTrend(String[] evFieldsForTrend)
	{
		List<Map<String, String>> allTrendFieldDataList = new ArrayList<Map<String,String>>();
		
		EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
		String timestampFldName = _catalog.getEvFieldDef(EvFieldCatalogConsts.timestamp).getName();
		
		
		String groupByFldName = timestampFldName;
		long groupByFldLong = 0;
		// A group-by field name is resolved only when exactly one group-by field is set; otherwise
		// the records are grouped by timestamp.
		if (groupByFields != null && groupByFields.size() == 1)
		{
			ItemSetDescriptor.KeyField grpByFld = groupByFields.iterator().next();
			groupByFldLong = grpByFld.getId();
			groupByFldName = _catalog.getEvFieldDef((int)groupByFldLong).getName();
			logger.debug (clazz.getName(), "Group_by_field is: "+groupByFldName);
		}
		
		if (groupByFldLong == 0)
		{
			logger.info(clazz.getName(), "Invalid Group_by_field specified "+groupByFields);
		}
		
		
		if (evFieldsForTrend == null || evFieldsForTrend.length == 0)
		{
			return allTrendFieldDataList;
		}
		
		logger.debug(clazz.getName(), "Processing Trend data for report: "+_reportNames+", evFields: "+evFieldsForTrend);

		// group returned objects by timestamp and group_by_field
		logger.debug (clazz.getName(), "No. of ReportRecord objects available: "+records.size());
		// The timestamp-to-group cache is built only once per query instance. Later calls with
		// different trend fields reuse it and do not regroup the records.
		if (timestampQueryRecordListMap == null)
		{
			timestampQueryRecordListMap = new HashMap<Long, Map<String, List<QueryRecord>>>();
			for (QueryRecord record: records)
			{
				long timestamp = record.getPartitionTimestamp();
				// Records are keyed by partition end time. For example, with a 300000 ms interval,
				// a record at 600000 is keyed at 900000.
				timestamp = getPartitionEndTimestamp (timestamp);

				String grpByFldValue = null;

				boolean isRecordATotalRecord = isRecordATotalRecord( record );
				
				if (isRecordATotalRecord)
				{
					grpByFldValue = TOTAL_RECORD_STR;
				}
				else
				{
					// When the group-by field is the timestamp itself, all records for a timestamp
					// fall into one group, named after the timestamp field.
					if (!groupByFldName.equals (timestampFldName))
					{
						QueryField grpByField = record.getField (groupByFldLong);
						if (grpByField == null)
						{
							logger.info(clazz.getName(), "Invalid group_by_field specified, proceed to next record");
							continue;
						}
						else
						{
							grpByFldValue = record.getField (groupByFldLong).getDisplayString ();
							logger.debug (clazz.getName(), "Group_by_field Value: "+grpByFldValue);
						}
					}
					else
					{
						grpByFldValue = timestampFldName;
					}
				
					if (grpByFldValue == null)
					{
						logger.debug(clazz.getName(), "No value available for the specified group_by_field, proceed to next record");
						continue;
					}
				
				}
				
				// here means, a group_by_field value is available for the record
				// now check whether record list for this timestamp has any previous record(s)
				// if Yes, then check whether a record with the same group_by_field value is present in the recordList for current timestamp
				// if Yes, then add current record to the existing recordList for the timestamp
				// if No, then create a new recordList with current record and add it to map for the timestamp
				// if No, that means this is the first record with this timestamp.
				// create a new recordList, add current record into it
				// create a new recordListMap, add group_by_field value -> recordList pair
				// insert this map in global timestamp-recordListmap, with timestamp value as key

				if (timestampQueryRecordListMap.containsKey (timestamp))
				{
					// Grouping rule: a total record is kept for a timestamp only while that
					// timestamp has no grouped records. When the first grouped record arrives, the
					// total entry is removed, so each timestamp ends up with either per-group
					// lists or a single total list, never both.
					Map<String, List<QueryRecord>> recordsOfTimestamp = timestampQueryRecordListMap.get (timestamp);
					if (recordsOfTimestamp.containsKey(grpByFldValue))
					{
						if (!grpByFldValue.equalsIgnoreCase( TOTAL_RECORD_STR ))
						{
							recordsOfTimestamp.get(grpByFldValue).add (record);
							logger.debug (clazz.getName(), "Record added to cache of grpByFldValue: "+grpByFldValue);
							List<QueryRecord> totalRecordCache = recordsOfTimestamp.remove( TOTAL_RECORD_STR );
							if (totalRecordCache!=null)
							{
								logger.debug (clazz.getName(), "TotalRecord cache removed for timestamp: "+timestamp+", after adding caching records for grpByFldValue: "+grpByFldValue);
							}
						}
						else
						{
							// here, this is a condition where the timestamp already has records for grpByFldValues
							// and the current record is totalRecord
							// earlier iteration in the loop has taken care that totalling is indicated by usage of 
							// 'grpByFldValue' as TOTAL_RECORD_STR, for simplifying the caching logic
							// which we don't have to check this time... since the cached records are not totalRecord
							// hence, this record has to be added as a ref record only, for totalling
							if (recordsOfTimestamp.size()==1 && recordsOfTimestamp.containsKey( TOTAL_RECORD_STR ))
							{
								recordsOfTimestamp.get (grpByFldValue).add (record);
							}
							// continue to next recod
							continue;
						}
					}
					else
					{
						List<QueryRecord> recordListOfADevice = new ArrayList<QueryRecord>();
						if (!grpByFldValue.equalsIgnoreCase( TOTAL_RECORD_STR ))
						{
							recordListOfADevice.add (record);
							recordsOfTimestamp.put (grpByFldValue, recordListOfADevice);
							
							// This removes any total record cached earlier for this timestamp,
							// because a per-group entry now exists.
							List<QueryRecord> totalRecordCache = recordsOfTimestamp.remove( TOTAL_RECORD_STR );
							if (totalRecordCache!=null)
							{
								logger.debug (clazz.getName(), "TotalRecord cache removed for timestamp: "+timestamp+", after adding caching records for grpByFldValue: "+grpByFldValue);
							}
						}
						else
						{
							// that means, currentRecord is totalRecord, while cached record is not
							// so, this record has to be added as ref record for totalling
							if (recordsOfTimestamp.size()==1 && recordsOfTimestamp.containsKey( TOTAL_RECORD_STR ))
							{
								recordsOfTimestamp.get (grpByFldValue).add (record);
							}
							// continue to next recod
							continue;
						}
					}
				}
				else
				{
					// The first record seen for a timestamp is kept whether or not it is a total
					// record. A later grouped record will replace a total entry.
					List<QueryRecord> recordListOfADevice = new ArrayList<QueryRecord>();
					Map<String, List<QueryRecord>> recordsOfTimestamp = new HashMap<String, List<QueryRecord>>();
					recordListOfADevice.add (record); // add it now, for both totalRecord and grpByFldValueRecord
					recordsOfTimestamp.put (grpByFldValue, recordListOfADevice);
					
					// Group values are collected only when a timestamp is first seen.
					// populateMissingTrendData uses them to create empty groups for timestamps
					// that have no records.
					mGroupByFieldValues.add( grpByFldValue );
					
					timestampQueryRecordListMap.put (timestamp, recordsOfTimestamp);
				}
			}
		}

		logger.debug (clazz.getName(), "Cached timestamps: "+timestampQueryRecordListMap.size ());
		
		logger.debug(clazz.getName(),timestampQueryRecordListMap.keySet());
		
		// This must run after the cache is built, so that ideal timestamps with no records still
		// produce data points whose values are "null".
		populateMissingTrendData();
		
		// now time to process the lists from global cache and fill the trend data for each timestamp
		for (Map.Entry<Long, Map<String, List<QueryRecord>>> entry: timestampQueryRecordListMap.entrySet ())
		{
			//for this timestamp, there would be maps of different group_by_field values for all groups
			Long timestamp = entry.getKey();
			Map<String, List<QueryRecord>> recordsOfADevice = entry.getValue();
			for (Map.Entry<String, List<QueryRecord>> deviceRecordsEntry: recordsOfADevice.entrySet ())
			{
				//for this map of group_by_field values -> lists (of records), there would be a single value of grp_by_field
				// and a list of records associated with it
				// now, traverse the list of records for for each trend field to be populated in trend data
				// and create trend data map for this timestamp-grpByFldValue dataset
				
				Map <String, String> dataPointMap = new LinkedHashMap<String, String>();// LinkedHashMap for preserver the order of insertion
				dataPointMap.put (timestampFldName, timestamp.toString ());
				
				String cachedGrpFldValue = deviceRecordsEntry.getKey();
				if (!groupByFldName.equals( timestampFldName ))
				dataPointMap.put (groupByFldName, cachedGrpFldValue);
				
				List<QueryRecord> recordList = deviceRecordsEntry.getValue();
				
				for (int i=0; i<evFieldsForTrend.length; i++)
				{
					if (evFieldsForTrend[i] != null  && evFieldsForTrend[i].length () != 0)
					{
						String evFieldAndOp[] = evFieldsForTrend[i].split(":");
						// check the format of evField:Operation pair and proceed
						long fieldIdAfterConversion = 0;
						int evFieldForTrend = 0;
						EvFieldDef evFieldDefOfTrendField = _catalog.getEvFieldDefByName(evFieldAndOp[0]);
						if (evFieldDefOfTrendField != null)
						{
							evFieldForTrend = evFieldDefOfTrendField.getId();
							// The default operator is "sum". An unknown operator name also falls
							// back to "sum" instead of skipping the field.
							FieldOperator trendOperator = FieldOperatorFactory.getOperator("sum");
							// if operator is also specified, then override the default 'sum' operation
							if (evFieldAndOp.length == 2)
							{
								trendOperator = FieldOperatorFactory.getOperator( evFieldAndOp[1] );
								if (trendOperator == null)
								{
									logger.info(clazz.getName(), "Invalid Operator specified: "+evFieldAndOp[1]+". Defaulting to 'sum'");
									trendOperator = FieldOperatorFactory.getOperator("sum");
								}
							}
							// The output key is "fieldName:operator", for example "bytes:sum".
							// This lets the same field appear once per operator.
							String evFldAndOp = evFieldDefOfTrendField.getName()+":"+trendOperator.getName();
													
							// The lookup id depends on the operator's result type, so the same
							// trend field can be read from a different stored id depending on
							// whether it is summed, averaged and so on.
							fieldIdAfterConversion = trendOperator.resultFieldType().convertIdToStoredId(evFieldForTrend);
							List<QueryField> trendFieldList = new ArrayList<QueryField>();
							for (int j=0; j<recordList.size();j++)
							{
								ReportRecord repRecord = (ReportRecord)recordList.get( j );
								// Total records never contribute to trend values, even when they
								// are the only records cached for a timestamp.
								if (isRecordATotalRecord( repRecord ))
								{
									logger.debug(clazz.getName(), "Got a Report_total record, skipping it");
									continue;
								}
								QueryField queryField = null;
								queryField = recordList.get( j ).getField( fieldIdAfterConversion );
								if (queryField != null)
								{
									trendFieldList.add (queryField);
								}
								else
								{
									logger.info(clazz.getName(), "QueryField is null");
								}
							}
							
							QueryField resultField = new ReportField (evFieldForTrend, 0L);
							
							// Empty groups produce the string "null" instead of 0, so that
							// averages and similar aggregates are not pulled down.
							if (trendFieldList.size() > 0)
							{
								trendOperator.operate(resultField, trendFieldList, null);
								dataPointMap.put (evFldAndOp, resultField.getValue().toString ());
							}
							else
							{
								// when records are filtered by constraints, there may be cache time quanta, for which there are no records
								// this is the place to handle such kind of scenario
								// instead of directly putting here value as 0, think about aggregate fields like AVG
								// which would give wrong graph, if 0 is put in
								// try to give some value like 'null', so that the chart plotter would ignore it
								dataPointMap.put (evFldAndOp, ""+"null");
							}
								
							logger.debug(clazz.getName(), evFldAndOp+": adding data point to trend data: "+dataPointMap);
						}
						else
						{
							logger.info(clazz.getName(), "Invalid EvField specified for trend, can not proceed, "+evFieldAndOp[0]);
						}
					}
					else
					{
						continue;
					}
				}

				allTrendFieldDataList.add (dataPointMap);
			}
		}

		logger.debug( clazz.getName(), "\n\nTrend data: ");
		printTrendData( allTrendFieldDataList );
		logger.debug(clazz.getName(), "\n");
		
		return allTrendFieldDataList;
	}

	public long getPartitionEndTimestamp( long timestamp )
	{
		// Only 5-minute-store timestamps that fall off an interval boundary count as real-time.
		// Those timestamps are left as they are; all others are shifted to the partition end.
		if ( !timestampRealtime( timestamp ) )
		{
			// Day and week store timestamps are used unchanged; every other store adds one
			// interval.
			if (storeForTrend.get_name().equalsIgnoreCase("reportDayStore") || storeForTrend.get_name().equalsIgnoreCase("reportWeekStore"))
			{
				/* dont add interval value for records from either
				* reportDayStore or reportWeekStore tables
				*/
			}
			else
			{
				timestamp += storeForTrend.getInterval();
			}
		}
		return timestamp;
	}

	private boolean timestampRealtime( long timestamp )
	{
		// A timestamp that is not a multiple of the interval counts as real-time. For example,
		// with a 300000 ms interval, 660000 is real-time and 600000 is not.
		if (isStore5min())
		return (timestamp % storeForTrend.getInterval()) != 0;
		else return false; 
	}

	private boolean isStore5min()
	{
		return storeForTrend != null && storeForTrend.get_name().equalsIgnoreCase("report5MinStore");
	}

	private boolean isRecordATotalRecord(QueryRecord record)
	{
		// A record counts as a total only when the field exists and its value reads "true",
		// compared case-insensitively.
		if (record.hasField (EvFieldCatalogConsts.Report_Total) && record.getField (EvFieldCatalogConsts.Report_Total).getValue ().toString ().equalsIgnoreCase ("true"))
		return true;
		else return false;
	}
	
	protected void getSubclassIndexedConstraints( List<Query> queryList )
	{
		super.getSubclassIndexedConstraints( queryList );

		// Report names are ORed together with SHOULD inside one nested query, and that nested
		// query is added as a single clause.
		if ( _reportNames != null && _reportNames.size() > 0 )
		{
			BooleanQuery reportConstraint = new BooleanQuery();
			long reportId = QueryField.Type.REPORT_ID.convertIdToStoredId( EvFieldCatalogConsts.Report_Id );
			for ( String reportName : _reportNames )
			{
				FieldConstraint fc =
				        new StringConstraint( reportId, FieldConstraint.Inclusion.INCLUDE, new String[] { reportName } );
				reportConstraint.add( fc.toLuceneQuery(), BooleanClause.Occur.SHOULD );
			}
			queryList.add( reportConstraint );
		}

		// In totals-only mode, a record must carry the total flag with the value "true".
		if ( _totalsOnly )
		{
			BooleanQuery totalsConstraint = new BooleanQuery();
			long totalId = QueryField.Type.KEY.convertIdToStoredId( EvFieldCatalogConsts.Report_Total );

			FieldConstraint fc =
			        new StringConstraint( totalId, FieldConstraint.Inclusion.INCLUDE, new String[] { "true" } );
			totalsConstraint.add( fc.toLuceneQuery(), BooleanClause.Occur.MUST );
			queryList.add( totalsConstraint );
		}
	}

	public Map<PagenateQuery.SortByField, List<QueryRecord>> getMultiValueResult( int bufferSize )
	{
		if ( isRunning() )
		{
			return null;
		}
		else
		{
			synchronized ( _resultLock )
			{
				// After softenResourceReference, the engine is reachable only through the soft
				// reference. If the collector has cleared it, the query is marked DEFUNCT and
				// returns null.
				if ( _tnre == null && _softReference != null )
				{
					_tnre = _softReference.get();
					if ( _tnre == null )
					{
						status.state = QueryTask.Status.State.DEFUNCT;
						return null;
					}
				}
				Map<PagenateQuery.SortByField, List<QueryRecord>> ret = _tnre.getMultiValueTopN( bufferSize );
				return ret;
			}
		}
	}

	public List<ReportRecord> getAllRecordResult()
	{
		if ( isRunning() )
		{
			return null;
		}
		else
		{
			synchronized ( _resultLock )
			{
				if ( _tnre == null && _softReference != null )
				{
					_tnre = _softReference.get();
					if ( _tnre == null )
					{
						status.state = QueryTask.Status.State.DEFUNCT;
						return null;
					}
				}
				List<ReportRecord> ret = _tnre.getAllRecords();
				return ret;
			}
		}
	}

	/**
	 * This lets the garbage collector reclaim the engine under memory pressure. It runs only once,
	 * and it does nothing if no engine is held.
	 */
	public void softenResourceReference()
	{
		synchronized ( _resultLock )
		{
			if ( _softReference == null && _tnre != null )
			{
				_softReference = new SoftReference<TopNReportEngine>( _tnre );
				_tnre = null;
			}
		}
	}

	private List<ReportRecord> getTrackedObjectValues( PagenateQuery.GetParameters params )
	{
		synchronized ( _resultLock )
		{
			List<ReportRecord> ret = new ArrayList<ReportRecord>();
			if ( _tnre == null && _softReference != null )
			{
				_tnre = _softReference.get();
				if ( _tnre == null )
				{
					status.state = QueryTask.Status.State.DEFUNCT;
					return null;
				}
			}
			if ( _totalTnre != null && params.includeTotals)
			{
				// Totals are placed ahead of the top-N records. A size of -1 is passed for the
				// totals fetch.
				ret.addAll( _totalTnre.getTopN( -1, false, false ) );
			}
			if ( params.sortByFields != null )
			{
				ret.addAll( _tnre.getTopN( params.size, params.excludeRecWithoutSortField, params.sizeFixed,
				        params.sortByFields ) );
			}
			else
			{
				ret.addAll( _tnre.getTopN( params.size, params.excludeRecWithoutSortField, params.sizeFixed ) );
			}

			return ret;
		}
	}

	public void post()
	{
		// Real-time records are merged for normal queries, and for trend queries only when they
		// read the 5-minute store and the end time is current; before the query is marked done,
		// as a reader takes the result once it is.
		if ( !queryTrendData || (isStore5min() && Util.isEndTimeCurrent( super.getEndTime() )) )
		{
			processRealTimeRecords( System.currentTimeMillis() );
		}
		super.post();
	}

	void processRealTimeRecords( long ts )
	{
		// Real-time records are all stamped at the current minute boundary, so they group into one
		// trend point.
		long minBoundaryTimestamp = Util.getMinuteBoundaryTimestamp( ts );
		List<TopNReportEngine> engines = _realTimeResultParam.getReportEngines();
		boolean processRealTimeRecords = _realTimeResultParam.shouldProcessRecords( ts, getEndTime() );

		if ( engines == null || !processRealTimeRecords )
			return;

		FieldConstraints filter = getCondition().getIndexedConstraints();

		for ( TopNReportEngine engine : engines )
		{
			if ( !_totalsOnly )
			{
				List<ReportRecord> topN = engine.getTopN( getBufferSize(), false, false );
				for ( ReportRecord rec : topN )
				{
					rec.setPartitionTimestamp( minBoundaryTimestamp );

					// do not match the time constraints, but match all the other constraints
					if ( filter != null && !filter.match( rec ) )
						continue;

					processRecord( rec );
				}
			}

			ReportRecord totalRecord = engine.getCurrentTotalRecord();

			// The total record is restamped in every case, but in trend mode it is not processed.
			totalRecord.setPartitionTimestamp( minBoundaryTimestamp );

			//The totalRecord is not added to trend data
			if (!queryTrendData)
			{
				processRecord( totalRecord );
			}
		}

		// The result window is widened to run from the last rotation to now, to cover the merged
		// real-time data.
		adjustResultStartTime( _realTimeResultParam.calcLastRotation( ts ) );
		adjustResultEndTime( ts );
	}

	/**
	 * Each ideal timestamp that is missing from the cache gets an empty list for every known group
	 * value. Nothing happens when no ideal timestamps are set.
	 */
	private synchronized void populateMissingTrendData( )
	{
		if( mIdealTimeStampsForTrend == null )
		{
			return;
		}
		
		// When no group values were seen, the timestamp field name is used as the only group. This
		// matches the grouping used when the group-by field is the timestamp.
		if(mGroupByFieldValues.isEmpty())
		{
			//fill missing trend data when only group by field is timestamp
			EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
			String timestampFldName = _catalog.getEvFieldDef(EvFieldCatalogConsts.timestamp).getName();
			mGroupByFieldValues.add( timestampFldName );
		}
		
		for ( Long l : mIdealTimeStampsForTrend )
		{
			long timeStamp = l;
			if ( !timestampQueryRecordListMap.containsKey( timeStamp ) )
			{
				logger.debug( clazz.getName(), "Missing time was - " + new Date( timeStamp ) );
				Map<String,List<QueryRecord>> recordsOfTimestamp = new HashMap<String,List<QueryRecord>>();
				for (String grpByFldValue : mGroupByFieldValues)
				{
					List<QueryRecord> recordListOfGrpByFieldValue = new ArrayList<QueryRecord>();
					recordsOfTimestamp.put( grpByFldValue, recordListOfGrpByFieldValue );
				}
				
				timestampQueryRecordListMap.put( timeStamp, recordsOfTimestamp );
			}
		}
	}
	
	private void printTrendData( List<Map<String, String>> allTrendFieldDataList )
	{
		EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
		String timestampFldName = _catalog.getEvFieldDef(EvFieldCatalogConsts.timestamp).getName();
		for ( Map<String, String> data : allTrendFieldDataList )
		{
			// Every data point is expected to hold the timestamp field as a number of
			// milliseconds.
			String timeStamp = data.get( timestampFldName );
			Date date = new Date( Long.parseLong( timeStamp ) );
			logger.debug( clazz.getName(), "Time - " + date + "Data - " + data);
		}
	}

	public String toString()
	{
		return "Task ID: " + getID() + " Report Names: " + _reportNames + " IsTrended?" + queryTrendData
		        + " Trend Fields: " + Arrays.toString( evFieldsForTrend ) + " Lucene Query: " + getQuery();
	}

}
