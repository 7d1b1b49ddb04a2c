package com.cisco.smx.reporting.topn;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.eventing.engine.store.RecordHandler;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.ReportRecordType;
import com.cisco.smx.eventing.event.catalog.CatalogException;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.typecatalog.EventFieldType;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.topn.itemset.Item;
import com.cisco.smx.reporting.topn.itemset.ItemDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSet;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSetSortComparator;

import global_enums.GlobalEnums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopNReportEngine implements RecordHandler {
	private static Logger logger = LoggerFactory.getLogger(TopNReportEngine.class);

	
	//by default all engine are topn, specific report defition will overwrite it
	private Model.ReportConfiguration.Engine_type _engineType = Model.ReportConfiguration.Engine_type.TOPN;
	
	/**
	 * For each distinct key object seen for this report (report), this object
	 * corresponds to an item set (itemSet). An item set has its own key
	 * object and data values for one occurrence group (time group).
	 */
	private HashMap<Set<QueryField>, ItemSet> _curGenItemSets = new HashMap<Set<QueryField>, ItemSet>();
	private HashMap<Set<QueryField>, ItemSet> _prevGenItemSets;

	/**
	 * When true, incoming records are ignored by this engine.
	 */
	private volatile boolean _pauseRecordProcessing = false;

	
	/// The licensed devices.
	private Set<Long> _licensedDevices = new HashSet<Long>();
	private final static Long INVALID_DEVICE_ID = new Long(-1);
	
	
	/// The lock guarding access to the "_licensedDevices"
	/// set
	private Object _filteredDeviceSetLock = new Object();
	
	/** The ReportRecordType for this report.
	 */
	private ReportRecordType _recordType;
	
	public static final EvFieldCatalog _catalog = EvFieldCatalog.getInstance();
	
	private final static DeviceInventory _dvcInventory = DeviceInventory.getInstance();
	
	private List<PagenateQuery.SortByField> _sortByFields;
	private Set<String> _keyFieldNames;
	private boolean _disabled =false;
	
	private ItemSetDescriptor _curGenIsd;
	private ItemSetDescriptor _prevGenIsd;
	
	
	
	/// This is a set of keys for which an item set has already ever existed.
	/// This set helps determine whether adaptive pruning will boost the items.
	private final HashSet<QueryField> _alumniSet = new HashSet<QueryField>();
    /**
     * In the process of collecting data for a report, we can distinguish whether
     * this engine cares about each event type.  So we keep a boolean value for
     * every event type as a cache to make future lookups faster.
     */
    private final HashMap<Long, Boolean> _eventTypeInterestMap = new HashMap<Long, Boolean>();

    /**
     * To speed up the process of event tracking, we create this parallel
     * structure to _keyFields for keyIds only.
     */
    private final Set<ItemSetDescriptor.KeyField> _keyFieldSet;
    private final HashSet<Long> _keyFieldIdSet;
    
    /**
     * Engine parameters
     */
    private final ReportEngineParameters _rep;
    /**
     * Optional match criteria on event fields; null when none are set
     */
    private List<MatchField> _matchFields;
    // Current number of prune loop and prune boost value
    protected int _pruneRound = 0;
    private static final int _max_prune_round = 5;
    protected float _alumniBoostFactor = 0;
    protected int _itemStat = 0;
    protected int _alumniCount = 0;
    protected final String _className = TopNReportEngine.class.getName();
    
	/**
	 * @param isd a ItemSetDescriptor for a TopNEngine, including key fields, value fields, aggregation approaches
	 * @param recordType the record type of this report
	 * @param rep parameters of the engine
	 */
	public TopNReportEngine(ItemSetDescriptor isd, ReportRecordType recordType, ReportEngineParameters rep, Model.ReportConfiguration.Engine_type engineType, Set<GlobalEnums.LicenseType> licenses){
		// An empty iterator here ends up as a null match list, meaning records are not filtered by
		// match fields.
		this(isd,recordType,rep,engineType,licenses,new ArrayList<MatchField>().iterator());
	}
	/**
	 * @param isd
	 * @param recordType
	 * @param rep
	 * @param matchFields - optional match criteria; an empty iterator means no matching is applied
	 */
	public TopNReportEngine(ItemSetDescriptor isd, ReportRecordType recordType, ReportEngineParameters rep, Model.ReportConfiguration.Engine_type engineType, Set<GlobalEnums.LicenseType> licenses, Iterator<MatchField> matchFields){
		_curGenIsd = isd;
		_recordType = recordType;
		_rep = rep;
		_engineType = engineType;
		
		
		_keyFieldSet = _curGenIsd.getKeyFields();
		// Load factor 1.0 sized to the key count avoids a rehash while this set is filled once. It
		// is only read afterwards.
		_keyFieldIdSet = new HashSet<Long>(_keyFieldSet.size(), (float)1.0);
		for (ItemSetDescriptor.KeyField keyField : _keyFieldSet) {
		    _keyFieldIdSet.add(keyField.getId());
		}
		// Prepare custom field matches
		_matchFields = new ArrayList<MatchField>() ;
		while (matchFields.hasNext()){
			_matchFields.add(matchFields.next());
		}
		//list tend to add overhead to MatchField.isEventMatch()
		if (_matchFields.isEmpty()){
			_matchFields = null;
		}
		
		
		

	}


	
    /**
     * Determine whether this engine is interested in processing events of the
     * indicated type.  Remember the result in the map so we can get to it
     * more quickly next time.
     */
    private boolean isEventTypeOfInterest(EventType eventType) {
        // Report records bypass the cache and always count as interesting, because their field
        // types may clash with those of normal events of the same name.
        if (eventType == null || eventType instanceof ReportRecordType) {
            // Reports are always sourced by other reports.  These events
            // have null event type and are always of interest
        	// and report records may have duplicate or inconsistent field types as the normal events!
        	//so avoid lookup by eventype name in some sort of a map and _eventTypeInterestMap
            return true;
        }
        Long eventTypeId = new Long(eventType.getID());
        // The cache is a plain HashMap, so every read and write goes through this lock.
        synchronized(_eventTypeInterestMap) {
            Boolean isOfInterest = _eventTypeInterestMap.get(eventTypeId);
            if (isOfInterest != null) {
                return isOfInterest.booleanValue();
            }
            // Not yet in the map, so compute the answer by looking for any field
            // that is of interest.  Once we find one, we conclude that we are
            // interested in this event type
            for (EventFieldType fieldType : eventType.getFieldTypes()) {
                try {
                    long fieldId = _catalog.getEvFieldDefByName(fieldType.getName()).getId();
                    if (_keyFieldIdSet.contains(fieldId)) {
                        _eventTypeInterestMap.put(eventTypeId, Boolean.TRUE);
                        return true;
                    }
                }
                catch (CatalogException expn) {
                    logger.warn(_className,new Object[]{"On EventType=", eventType.getName(),expn});
                    // A catalog failure returns false without caching the answer, so the type is
                    // checked again on its next event.
                    return false;
                }
            }// done looping fields, not seen any interested yet
            
            logger.info(_className, "Report \"" + _recordType.getName()
                    + "\" will ignore all \"" + eventType.getName()
                    + "\" events; no fields of interest.");
            // Types with no key field are cached as false and logged once, so later events of that
            // type are dropped after a single map lookup.
            _eventTypeInterestMap.put(eventTypeId, Boolean.FALSE);
            return false;
        }
        
    } //isEventTypeOfInterest
    
    
    /**
     * @return set of key field ids
     */
    public Set<Long> getKeyFieldIds(){
    	return Collections.unmodifiableSet(_keyFieldIdSet);
    }
    
	public Set<ItemSetDescriptor.KeyField> getKeyFields(){
    	return Collections.unmodifiableSet(_keyFieldSet);
    }
	
	public ReportRecordType getReportRecordType(){
		return _recordType;
	}
	
	@Override
	public String toString(){
		return "TopNReportEngine name : " +_recordType +" keys "+_keyFieldSet;
	}
	


	/**
	 * @return true to indicate the countHits() method is supported
	 * false to indicate the default counting should be performed.
	 */
	public boolean countHit() {
		return true;
	}
	



    /**
     * We have a valid event whose properties are present in the given
     * intermediate record.
     * @param evObject 
     * @return always true
     */
	public boolean processRecord(QueryRecord evObject) {
		
		// Disabled and paused engines still return true, so the record is treated as handled and
		// dropped.
		if (_disabled) {
			return true;
		}
		
		if (evObject != null && !_pauseRecordProcessing) {
			if (!MatchField.isEventMatch(this.getMatchFields(), evObject)){
				return true;
			}
			if (!isEventTypeOfInterest(evObject.getEventType())) {
			    return true;
			}
			// Load factor 1.0 with capacity equal to the key field count keeps this per-record
			// lookup set from rehashing. Its contents form the hash key, so it must not be changed
			// after it is put in the map.
			HashSet<QueryField> keyFields = new HashSet<QueryField>(_keyFieldSet.size(),(float)1.0);// this is temp set just for key search for the hashmap
			for (ItemSetDescriptor.KeyField keyField : _keyFieldSet) {
				EvField key = (EvField) evObject.getField(keyField.getId());
				
				// A missing key field drops the record only when the field is MUST. An optional
				// missing field is left out of the key, so records without it group under a
				// smaller key set.
				if (key == null) {
					if(keyField.getOccur()== ItemSetDescriptor.KeyField.KeyOccur.MUST ){
						return true;
					}
				
				}
				else {
					keyFields.add(key);
				}
			}
			
			// Lookup, allocation, insert and pruning must happen under one lock. Otherwise two
			// threads could allocate separate item sets for the same key, or prune while another
			// thread inserts.
			synchronized(this){
				ItemSet itemSet = _curGenItemSets.get(keyFields);
				if (itemSet != null) {
					itemSet.addRecord(evObject);
					return true;
				}
				//not yet, this set make new one
				if (isAlumni(keyFields)){
					_alumniCount ++;
					itemSet =  _curGenIsd.allocateAlumniItemSet(keyFields,calculateAlumniBoostFactor());
				}
				else{
					itemSet = _curGenIsd.allocateItemSet(keyFields);
				}
				itemSet.addRecord(evObject);
				//put to current allready sync, no need sync
				_curGenItemSets.put(keyFields, itemSet);
				_itemStat ++;
				// Pruning only starts once the descriptor reports it is needed after this insert,
				// and the value cache is reset once pruning finishes.
				if(_curGenIsd.shouldPrune()) {

					prune();
					
					// Extra rounds run only with adaptive pruning on, while the item count stays
					// above the high water mark, fewer than 5 extra rounds have run, and at least
					// one alumni set was allocated. Without the alumni condition the loop could
					// repeat rounds that change nothing.
					while (isHighMarkReached()) {
						_pruneRound ++;
						logger.error("prune round = " + _pruneRound + "item count" + _itemStat);
						prune();
					}
					// reset new prune round for next distribution cycle 
					_pruneRound = 0;

					// reset internal value field hash table for full value cache
					_curGenIsd.clearFullValueFieldIds();

				}
				return true;
			}
		}
		return true;
	}
	

	/**
	 * Prune the item sets, keeping the highest values for limited number of key values
	 */
	public synchronized void prune() {
		Iterator<Map.Entry<Set<QueryField>, ItemSet>> itemSetIt = _curGenItemSets.entrySet().iterator();
		float thresholdBoost = 1;
		// Round 0 prunes with an unboosted threshold of 1; only the extra rounds from
		// processRecord use the shrinking adaptive boost.
		if (_pruneRound > 0) {
			thresholdBoost = calculateAlumniBoostFactor();
		}
		while (itemSetIt.hasNext()) {
			ItemSet itemSet = itemSetIt.next().getValue();
			// adaptive prune boost the cutoff threshold per round
			if (itemSet.shouldPrune(thresholdBoost))  {
				
				// Removed through the iterator so the map can change while it is being walked. The
				// item counter is decremented to match.
				itemSetIt.remove();
				_itemStat--;
			}
		}
		
	}


	/**
	 * @return the sort fields built from every value descriptor of the
	 * current item set descriptor, using stored field ids.  May
	 * return empty list but never null.
	 */
	public List<PagenateQuery.SortByField> getDrivingFields() {
		// Built once and cached. Later calls return the same mutable list even after clear()
		// replaces the descriptor.
		if (_sortByFields != null){
			return _sortByFields;
		}
		_sortByFields = new ArrayList<PagenateQuery.SortByField>();
		
		for(Long l: _curGenIsd.getValueFieldIds()){
			long fieldId = l.longValue();
			List<ItemDescriptor> itemDescList = _curGenIsd.getValueDescriptor(fieldId);
			for(ItemDescriptor item : itemDescList){
				//convert to stored id
				long Id = item.getOperator().resultFieldType().convertIdToStoredId((int)fieldId);
				PagenateQuery.SortByField sbField = new PagenateQuery.SortByField(Id,item.getOperator());
				_sortByFields.add(sbField);
			}
		}
		return _sortByFields;
	}

	public Set<String> getKeyFieldNames() {
		// Cached after the first call. Names are looked up by key field id through the catalog.
		if (_keyFieldNames!= null ){
			return _keyFieldNames ;
		}
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		HashSet<String> keyFieldNames = new HashSet<String>(_keyFieldSet.size(),(float)1.0);
		for (ItemSetDescriptor.KeyField keyField : _keyFieldSet) {
			keyFieldNames.add(catalog.getEvFieldDef((int)keyField.getId()).getName());
		}
		_keyFieldNames = keyFieldNames;
		return _keyFieldNames ;
	}
	



	/**
	 * Get list of top N-records.
	 * @param topNResults - number of records in the result
	 * @param excludeItemSetWithoutSortField
	 */
	public List<ReportRecord> getTopN(int topNResults, boolean excludeItemSetWithoutSortField, boolean sizeFixed) {
		//This method should work with multivalue fields configuration,we treat it as "in" still
		//for example, if a report has dimension(device), count(device.port, device.name), sorted by device.port, report will treat it as "and", but getTopN will takes "in" logic
		List<PagenateQuery.SortByField> sortFields = new ArrayList<PagenateQuery.SortByField>();
		for(Long l: _curGenIsd.getValueFieldIds()){
			long id = l.longValue();
			List<ItemDescriptor> itemDescList = _curGenIsd.getValueDescriptor(id);
			for(ItemDescriptor item: itemDescList){
				sortFields.add(new PagenateQuery.SortByField(id,item.getOperator()));
			}
		}
		return getTopN(topNResults, excludeItemSetWithoutSortField, sizeFixed, sortFields);
	}


	/**
	 * Get list of top N-records for multivalue field configuration defined for this report engine.
	 * @param topNResults - number of records in result
	 * @param excludeItemSetWithoutSortField
	 */
	public synchronized List<ReportRecord>  getTopN(int topNResults, boolean excludeItemSetWithoutSortField, boolean sizeFixed, List<PagenateQuery.SortByField> sortFields) {
		return getFlatMultiValueTopN(topNResults, excludeItemSetWithoutSortField, sizeFixed, sortFields, _curGenItemSets.values());
	}

	public ReportRecord getCurrentTotalRecord() {
		
		ItemSet totalItemSet = _curGenIsd.getTotals();
		return totalItemSet.asReportRecord(_curGenIsd.getValueFieldIds(),_recordType);
	}


	public ReportRecord getPreviousTotalRecord() {
		
		// Fails until swapRecords has run at least once, because _prevGenIsd starts as null.
		ItemSet totalItemSet = _prevGenIsd.getTotals();
		return totalItemSet.asReportRecord(_prevGenIsd.getValueFieldIds(),_recordType);
	}
	/**
	 * Get list of result records based on all fields for multitype field configurations
	 * @param topNResults - number of records on each dimension(key field for query by OR, saves in each _valueIds)
	 */
	public synchronized Map<PagenateQuery.SortByField, List<QueryRecord>> getMultiValueTopN(int topNResults){
		
		List<PagenateQuery.SortByField> sortFields = new ArrayList<PagenateQuery.SortByField>();
		for(Long l: _curGenIsd.getValueFieldIds()){
			long id = l.longValue();
			List<ItemDescriptor> itemDescList = _curGenIsd.getValueDescriptor(id);
			for(ItemDescriptor item: itemDescList){
				sortFields.add(new PagenateQuery.SortByField(id,item.getOperator()));
			}
		}
		return getMultiValueTopN(topNResults,sortFields, _curGenItemSets.values());
	}
	

	/**
	 * Get list of top N-records for multivalue field configuration defined for this report engine.
	 * @return top N records for _prevGenItemSets.values() 
	 */
	public List<ReportRecord>  getPreviousTopN(int topNResults) {
		List<PagenateQuery.SortByField> sortFields = new ArrayList<PagenateQuery.SortByField>();
		for(Long l: _prevGenIsd.getValueFieldIds()){
			long id = l.longValue();
			List<ItemDescriptor> itemDescList = _curGenIsd.getValueDescriptor(id);
			for(ItemDescriptor item: itemDescList){
				sortFields.add(new PagenateQuery.SortByField(id,item.getOperator()));
			}
		}
		List<ReportRecord> recs = getFlatMultiValueTopN(topNResults, false, false,sortFields, _prevGenItemSets.values());
		return recs;
	}
	
	/**
	 * Get list of result records based on all fields for multitype field configurations
	 * @return result records for _prevGenItemSets.values()
	 */
	public Map<PagenateQuery.SortByField, List<QueryRecord>> getPreviousMultiValueTopN(int topNResults){
		//sorting should be treated same as curtop
		List<PagenateQuery.SortByField> sortFields = new ArrayList<PagenateQuery.SortByField>();
		// With no previous generation yet the sort list stays empty, so the returned map is empty
		// too.
		if (_prevGenIsd != null && _prevGenIsd.getValueFieldIds()!= null){
			for(Long l: _prevGenIsd.getValueFieldIds()){
				long id = l.longValue();
				List<ItemDescriptor> itemDescList = _curGenIsd.getValueDescriptor(id);
				for(ItemDescriptor item: itemDescList){
					sortFields.add(new PagenateQuery.SortByField(id,item.getOperator()));
				}
			}
		}else{
			String reportName = null;
			if (_recordType != null){
				reportName = _recordType.getName();
			}
			logger.warn("Something unexpected occurred for report -"+reportName+". Needs attention. _prevGenIsd is-"+_prevGenIsd );
		}
		return getMultiValueTopN(topNResults,sortFields, _prevGenItemSets == null ? Collections.<ItemSet>emptyList() : _prevGenItemSets.values());
	}
	
	protected Map<PagenateQuery.SortByField, List<QueryRecord>> getMultiValueTopN(final int topNResults,
			List<PagenateQuery.SortByField> sortFields, Collection<ItemSet> itemSets) {
		Map<PagenateQuery.SortByField, List<QueryRecord>> ret = new HashMap<PagenateQuery.SortByField, List<QueryRecord>>();
		for(PagenateQuery.SortByField sortByField: sortFields){
			// Each sort field gets its own ranked list in the returned map, keyed by the
			// SortByField.
			List<PagenateQuery.SortByField> sortField = new ArrayList<PagenateQuery.SortByField>(1);
			sortField.add(sortByField);
			ItemSetSortComparator comparator = new ItemSetSortComparator(sortField);
			FixedSizeTreeSet<ItemSet> dimension = new FixedSizeTreeSet<ItemSet>(comparator, topNResults);
			
			dimension.addAll(itemSets);
			
			ArrayList<QueryRecord> list = new ArrayList<QueryRecord>();
			

			
			for (ItemSet itemSet : dimension.getTreeSet()) {
				ReportRecord record = itemSet.asReportRecord(null,_recordType);
				
				// skip records that have no value for the requested sort field
				if(record.getField(sortByField.operator.resultFieldType().convertIdToStoredId((int)sortByField.id))!=null){
					list.add(record);
				}
				
			}
			
			
			ret.put(sortByField, list);
	
			
		}
		return ret;
	}
	
	/**
	 * @param topNResults - max number of records included in the result
	 * @param excludeRecWithoutSortField - tells if records with no sort field value should be excluded from sort. Pass only for paginated queries.
	 * @param sizeFixed - when true the result is capped at topNResults, otherwise at the number of item sets counted
	 * @param sortFields - list of sort fields.
	 * @param itemSets - source records to sort
	 * @return list of records sorted by all fields for multitype field configuration(search by fieldA in dimension(fieldA) AND count(fieldB, fieldC) , in this case it will be three "sort-by" fields: sort by fieldA desc, sort by fieldB desc and sort by fieldC desc.)
	 */
	protected List<ReportRecord> getFlatMultiValueTopN(int topNResults, boolean excludeRecWithoutSortField,
			boolean sizeFixed,List<PagenateQuery.SortByField> sortFields, Collection<ItemSet> itemSets) {
		
		
		Collection<ItemSet> itemSetsToCount = itemSets;
		
		// With exclusion on, an item set is kept if it has a value for at least one sort field,
		// not all of them.
		if(excludeRecWithoutSortField){
			itemSetsToCount = new ArrayList<ItemSet>();
			for(ItemSet itemSet : itemSets){
				boolean countIt = false;
				for(PagenateQuery.SortByField sortField: sortFields){
					List<Item> itemList = itemSet.getValueItem(sortField.id);
					if (itemList != null){
						countIt = true;
						break;
					}
				}
				if (countIt){
					itemSetsToCount.add(itemSet);
				}
			}
		}
		
		
		// A non-positive limit means no limit: the count of candidate item sets after exclusion is
		// used.
		if(topNResults <=0){
			
			topNResults = itemSetsToCount.size();
			
		}
		//Big set of all selected items
		int totalSize = topNResults;
		// Without a fixed size the merged result can hold every candidate, while each per-field
		// list below still stops at topNResults. For example, with limit 10, two sort fields and
		// 50 candidates, up to 20 distinct sets can be returned.
		if (!sizeFixed){
			totalSize = itemSetsToCount.size();
		}
		
		// The merged set orders by all sort fields together, so an item set that is top-ranked on
		// several fields shows up only once.
		FixedSizeTreeSet<ItemSet> results = new FixedSizeTreeSet<ItemSet>(new ItemSetSortComparator(sortFields),totalSize );
		
		for(PagenateQuery.SortByField sortByField: sortFields){
			List<PagenateQuery.SortByField> sortField = new ArrayList<PagenateQuery.SortByField>(1);
			sortField.add(sortByField);
			ItemSetSortComparator comparator = new ItemSetSortComparator(sortField);
			// Each sort field picks its own top topNResults sets on its own. This gives the "in"
			// semantics described in getTopN, where a set qualifies by ranking high on any one
			// field.
			FixedSizeTreeSet<ItemSet> dimension = new FixedSizeTreeSet<ItemSet>(comparator, topNResults);
			
			dimension.addAll(itemSetsToCount);
			
			//now for field A in dimension one we have top correlated counters grouped by this field. B, C, ... will go next
			for (ItemSet itemSet : dimension.getTreeSet()) {
				results.add(itemSet);
			}
			
		}
		
		ArrayList<ReportRecord> ret = null; 
		ret = new ArrayList<ReportRecord>();

		for (ItemSet itemSet : results.getTreeSet()) 
		{
			ReportRecord record = itemSet.asReportRecord(null,_recordType);
			
				ret.add(record);
		}
		return ret;
	}
	
	/**
	 * Starts a new, empty generation of item sets and resets the alumni set and counters
	 */
	public synchronized void clear() {
			// A new map is assigned rather than cleared, because _prevGenItemSets may refer to the
			// old one after swapRecords.
			_curGenItemSets = new HashMap<Set<QueryField>, ItemSet>();
			// Alumni keys are dropped on every clear, and so on every swap. setAlumniSet adds them
			// back by merging, not replacing.
			_alumniSet.clear();
		// init item status
			_itemStat = 0;
			_alumniCount = 0;
		// A blank copy keeps the same key and value layout but starts empty, including its totals.
		_curGenIsd = _curGenIsd.blankCopy();
		
	}

	/** Swap record collection buffer so returning reports don't slow down new event processing
	 * 
	 */
	public synchronized void swapRecords() {
			// The previous generation keeps the old map and descriptor. clear() then installs new
			// objects instead of emptying these, so readers of the previous data are not affected.
			_prevGenItemSets = _curGenItemSets;
			_prevGenIsd = _curGenIsd;
			clear();
	}
	
	
	/**
	 * Returns the live set, not a copy. Changes made by callers affect alumni detection.
	 */
	public HashSet<QueryField> getAlumniSet() {
			return _alumniSet;
	}

	public void setAlumniSet(Set<QueryField> alumniKeys) {
			_alumniSet.addAll(alumniKeys);
	}
	/**
	 * @return true if any of the given keys is in the alumni set
	 */
	public boolean isAlumni(HashSet<QueryField> keys){
			for (QueryField k:keys) {
				if (_alumniSet.contains(k)) return true;
			}
			return false;
	}
	/**
	 * @return Return current item count
	 */
	public int getItemStat() {
		return _itemStat;
	}
	
	/**
	 * @return Return current alumni count
	 */
	public int getAlumniCount() {
			return _alumniCount;
	}
	
	/**
	 * @return alumni boost factor
	 */
	protected float calculateAlumniBoostFactor() {
		if (_rep.isAdaptivePrune()) {
			// Boost shrinks by 16x per prune round: round 0 gives 1, round 1 gives 0.0625, round 2
			// gives about 0.0039. With adaptive pruning off it is always 0.
			_alumniBoostFactor =(float) (1/ Math.pow(16, _pruneRound));
		}else{
			_alumniBoostFactor =0;
		}
		return _alumniBoostFactor;
	}

	// adaptive prune technique to check if additional prune round is needed
	protected boolean isHighMarkReached() {
		return _itemStat > _rep.getTopNHighWaterMark() && _rep.isAdaptivePrune() && _pruneRound < _max_prune_round && _alumniCount > 0;
	}




	public List<ReportRecord> getPreviousAllRecords() {
		
		List<ReportRecord> records = new ArrayList<ReportRecord>();
		// Null until the first swap; an empty list is returned then.
		if (_prevGenItemSets != null) {
			for (ItemSet itemSet : _prevGenItemSets.values()) {
				records.add(itemSet.asReportRecord(null,_recordType));
			}
		}
		return records;
	}


	/**
	 * should always return current data, if needed previous , use getPreviousAllRecords
	 */
	
	public synchronized List<ReportRecord> getAllRecords() {
		
		List<ReportRecord> records = new ArrayList<ReportRecord>();
		if (_curGenItemSets != null) {
			for (ItemSet itemSet : _curGenItemSets.values()) {
				records.add(itemSet.asReportRecord(null,_recordType));
			}
		}
		
		
		return records;
	}




	public Model.ReportConfiguration.Engine_type getEngineType() {
		return _engineType ;
	}
	
	/**
	 * @param pauseRecordProcessing when true, incoming records are ignored
	 */
	public void pauseRecordProcessing(boolean pauseRecordProcessing) {
		_pauseRecordProcessing = pauseRecordProcessing;
	}

	
	/**
	 * @return true when incoming records are being ignored
	 */
	public boolean isRecordProcessingPaused() {
		return _pauseRecordProcessing;
	}

	/**
	 * Set the licensed device IDs
	 */
	public void setLicensedDevices(Set<Long> licensedDevices) {
		synchronized(_filteredDeviceSetLock) {
			// The caller's set is stored by reference, not copied. The lock only guards swapping
			// the reference.
			_licensedDevices = licensedDevices;
		}
	}

	/**
	 * Get the licensed device IDs
	 */
	public Set<Long> getLicensedDevices() {
		Set<Long> set;
		synchronized(_filteredDeviceSetLock) {
			set = _licensedDevices;
		}
		return set;
	}
	public Iterator<MatchField> getMatchFields() {
		
		return _matchFields == null?null:_matchFields.iterator();
	}
	
	public boolean isLicensedDevice(Long devId) {
		// Device id -1 is always treated as licensed and skips the inventory lookup.
		if (INVALID_DEVICE_ID.equals(devId)) {
			return true;
		}
		// Licensing is checked against the licensable parent id from the inventory, not the device
		// id itself.
		Long parentDevId = _dvcInventory.getLicensableIdForDevice(devId);
		boolean contains;
		synchronized(_filteredDeviceSetLock) {
			contains = _licensedDevices.contains(parentDevId);
		}
		return contains;
	}
	/**
	 * @return the disabled
	 */
	public boolean isDisabled() {
        return _disabled;
    }


    /**
     * @param disabled the disabled to set
     */
    public void setDisabled(boolean disabled) {
        this._disabled = disabled;
    }

}
