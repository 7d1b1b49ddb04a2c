package com.cisco.smx.eventing.event;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.reports.ReportEngineManagerComponent;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.ReportField;
import com.cisco.smx.eventing.event.fields.indexers.ToStringIndexer;
import com.cisco.smx.eventing.event.typecatalog.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to hold top or bottom N reports.
 */
public class ReportRecord implements Comparable<ReportRecord>, QueryRecord {
	/**
	 * The class name for tracing.
	 */
	private static final String clazz = ReportRecord.class.getName();
	/**
	 * The logger to dump any information or error.
	 */
	private static Logger logger = LoggerFactory.getLogger(ReportRecord.class);
    /**
     * The key for the report record.
     * Each key field is saved with the indexer which can can translate the field to
     * a field that can get indexed by lucene.
     */
	private Map<EvField, EvFieldIndexer> _keyFields = new HashMap<EvField, EvFieldIndexer>();
	/**
	 * The type of event that generated the record.
	 */
	ReportRecordType _recordType;
	/**
	 * The record values, in this case it will 
	 * be large number representing count or rate.
	 */
	private Set<ReportField> _valueFields = new HashSet<ReportField>();
	/**
	 * Virtual field lookup
	 */
	private Map<Integer, EvField> _virtualFields = new HashMap<Integer, EvField>();
	/**
	 * The time stamp for the record, not sure if it should just come from the query though.
	 */
	private long _timestamp = 0;
	/**
	 * The indexer used for the report id field.
	 * It does a straight conversion to string.  */
	private static final ToStringIndexer mReportIdIndexer = new ToStringIndexer();
	
	/**
	 * The timestamp applied for the partition key that this record was written/read to/from.
	 */
	private long partitionTimestamp;
	
	/**
	 * Constructs the report record from a key field, a value field and the record type.
	 * @param keyField
	 * @param valueField
	 * @param recordType
	 */
	public ReportRecord(EvField keyField, ReportField valueField, ReportRecordType recordType) {
		_keyFields.put(keyField, getReportIndexer(keyField));
		_valueFields.add(valueField);
		_recordType = recordType;
	}

	/** This should only be used on the query side */
	public ReportRecord(Set<? extends QueryField> keyFields) {
		for(QueryField field : keyFields) {
			EvField keyField = (EvField) field;
			_keyFields.put(keyField, getReportIndexer(keyField));
		}
	}

    /** 
	 * Adds a value field to the report record.
	 * @param field
	 */
	public void addValueField(ReportField field) {
		_valueFields.add(field);
	}

	/**
	 * sets the record type.
	 * @param recordType
	 */
	public void setReportRecordType(ReportRecordType recordType) {
		_recordType = recordType;
	}

	/**
	 * gets the Report Record type.
	 * @return
	 */
	public ReportRecordType getReportRecordType() {
		return _recordType;
	}

	@Override
	public boolean includeInReports() {
		return true;
	}


	/**
	 * Generate the Report Record type name given the name of the report.
	 * @param name
	 * @return
	 */
    private ReportRecordType generateRecordType(String name) {
    	ReportEngineManagerComponent rem = null;
    	EvEventSystem eventSystem = EvEventSystem.getInstance();
    	if(eventSystem != null) {
	    	rem = (ReportEngineManagerComponent) eventSystem
	    	.getComponent(EvSystemComponent.REPORT_ENGINE_MANAGER);
    	}
    	
		if(rem != null) {
			return rem.getReportRecordType(name);
		} else {
			HashSet<String> virtualFields = new HashSet<String>();
			return new ReportRecordType(name, virtualFields);
		}
    }
    
    /**
     * Construct a report record given a Lucene Document returned from 
     * a lucene search.
     * The document contains all the information needed to construct the report record.
     * @param doc - The document representing the fields of the record.
     */
	public ReportRecord(Document doc) {
		// set the partition timestamp at which this report record was stored.
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDef(EvFieldCatalogConsts.timestamp);
		// The partition timestamp is read first and removed from the document so the loop below
		// never tries to parse its name as a hex field id; a missing field would throw here.
		long partitionTimestamp = doc.getField(def.getName()).numericValue().longValue();
		this.setPartitionTimestamp(partitionTimestamp);
		doc.removeField(def.getName()); //remove partition timestamp, means nothing to upper layer.

		List<IndexableField> fieldables = doc.getFields();
		for(IndexableField fieldable : fieldables) {
			try {
				// Lucene field names are hex strings of stored ids, as written by
				// longToIndexIdString; the stored id encodes the field type, which getTypeFromId
				// recovers. A name that is not hex throws NumberFormatException and the field is
				// skipped by the catch below.
				long fieldId = Long.parseLong(fieldable.name(),16);
				QueryField.Type fieldType = QueryField.Type.getTypeFromId(fieldId);
				if(fieldType == QueryField.Type.REPORT_ID) {
					// The record type is rebuilt by name, through the report engine manager when
					// one is running so the report's virtual fields are known.
					_recordType = generateRecordType(fieldable.stringValue());
				} else if(fieldType == QueryField.Type.KEY) {
					EvFieldDef fieldDef = EvFieldCatalog.getInstance()
							  .getEvFieldDef((int)fieldId);
					EvFieldDef.EvFieldType keyFieldType = fieldDef.getType();
					switch(keyFieldType) {
					case STRING: case WILDCARD: case IFC_WILDCARD:
						EvField keyField = keyFieldType.getInstance(
								(int)fieldId, fieldable.stringValue());
						_keyFields.put(keyField, getReportIndexer(keyField));
						break;
					case UUID:   //uuid is a little tricky
						  keyField = keyFieldType.getInstance(
								  (int)fieldId, 
								  Util.convertToBytesFromHexString(fieldable.stringValue()));
						  _keyFields.put(keyField, getReportIndexer(keyField));
						break;
				case IP_ADDRESS:
					// here separating the ip address because it may be Ipv4 or Ipv6.
					String ipStr = fieldable.stringValue();
					String ipWithSeprator = null;
					logger.debug("Got IP String: {}" , ipStr);
					if (ipStr.length() == 8) {
						ipWithSeprator = prepareIPInBlockFormat(ipStr, 2, '.', new HexToDecConverter());
					} else if (ipStr.length() == 32) {
						ipWithSeprator = prepareIPInBlockFormat(ipStr, 4, ':', null);
					} else {
						logger.error("ReportRecord could not convert ip address [" + ipStr + "]");
						ipWithSeprator = "0.0.0.0";
					}
					 keyField = keyFieldType.getInstance(((int) fieldId), 
							ipWithSeprator);
					_keyFields.put(keyField,
							getReportIndexer(keyField));
					break;
					case BYTE: case INT:
						//need to know what kind of field this is, for dates and builts we need the number
						EvFieldIndexer.ConstraintType constraint = fieldDef.getIndexer().getConstraintType();
						if( constraint == EvFieldIndexer.ConstraintType.STRING ) {
							keyField = keyFieldType.getInstance(
									(int)fieldId,
									Long.valueOf(Long.parseLong(fieldable.stringValue(),10)));
							_keyFields.put(keyField,
									getReportIndexer(keyField));
						} else if( constraint == EvFieldIndexer.ConstraintType.INT ) {
							keyField = keyFieldType.getInstance(
									(int)fieldId,
									Integer.valueOf(fieldable.numericValue().intValue())); // this will store as a numerical
							_keyFields.put(keyField,
									getReportIndexer(keyField));
						}
						break;
					case LONG:
						constraint = fieldDef.getIndexer().getConstraintType();
						// some of these are stored as strings
						if( constraint == EvFieldIndexer.ConstraintType.STRING ) {
							keyField = keyFieldType.getInstance(
									(int)fieldId,
									Long.valueOf(Long.parseLong(fieldable.stringValue(),10)));
							_keyFields.put(keyField,
									getReportIndexer(keyField));
						} else if( constraint == EvFieldIndexer.ConstraintType.LONG ) {
							keyField = keyFieldType.getInstance(
									(int)fieldId,
									Long.valueOf(fieldable.numericValue().longValue()));
							_keyFields.put(keyField,
									getReportIndexer(keyField));
						} else {
							// A LONG key with an indexer that is neither STRING nor LONG is
							// dropped from the record with only a warning.
							logger.warn("Invalid Indexer for numeric typed field " + fieldId + " type " + keyFieldType);
						}
						break;
					default:
						logger.warn("Could not convert key field " + fieldId + " type " + keyFieldType);
					}
				} else {
					// event field if we get number format exception we are not tracking it
					EvFieldDef fieldDef = EvFieldCatalog.getInstance()
							  .getEvFieldDef((int)fieldId);
					EvFieldDef.EvFieldType valueFieldType = fieldDef.getType();
					ReportField valField = null;
					long value = 0;
					switch(valueFieldType) {
					case FLOAT:
						// Float values are truncated toward zero, so 2.9 is stored as the value 2.
						Float fieldValue = Float.parseFloat(fieldable.stringValue());
						value = fieldValue.longValue();
						break;
					default:
						value = Long.parseLong(fieldable.stringValue(), 10);
					}
					valField = new ReportField((fieldId),
							value);
					_valueFields.add(valField);
				}
			} catch(NumberFormatException n) {
				// One bad field is logged and skipped; the rest of the document is still read.
				logger.error("error converting Report Fields:" + n.getMessage());
			}
		}
	}
	
	/**
	 * Splits the hex address string into blocks of the given length, optionally converts
	 * each block and joins them with the separator.
	 */
	public String prepareIPInBlockFormat(String ipInput, int blockLength, char seperatorChar, Function<String, String> converterFunction) {
		StringBuffer dottedDecSb = new StringBuffer();
		boolean first = true;
		logger.debug("Parameters - seperatorDiffLength: {} , seperatorChar: {} , converterFunction: {}",  blockLength, seperatorChar, converterFunction);
		// The input length is assumed to be a multiple of blockLength; otherwise substring throws
		// on the last block.
		for(int i=0; i<ipInput.length(); i+=blockLength) {
			if (first) {
				first = false;
			} else {
				dottedDecSb.append(seperatorChar);
			}
			// For "C0A80001" with block length 2 the blocks are "C0", "A8", "00" and "01".
			String subPart = ipInput.substring(i, i+blockLength);
			if (converterFunction != null) {
				subPart  = converterFunction.apply(subPart);
				
			}
			dottedDecSb.append(subPart);
		}
		return dottedDecSb.toString();
	}
	
	/**
	 * Converts a two-digit hex block to its decimal string, for example "A8" to "168"; input of
	 * any other length gives an empty string.
	 */
	class HexToDecConverter implements Function<String, String>{

		@Override
		public String apply(String hexStr) {
			String hexDigits = "0123456789ABCDEF";
			String decStr = null;
			if (hexStr.length() == 2) {
				hexStr = hexStr.toUpperCase();
				// A character outside 0-9 and A-F gives indexOf -1, and the mask keeps the result
				// within 0 to 255.
				int decValue =(hexDigits.indexOf(hexStr.charAt(0))*16 +hexDigits.indexOf(hexStr.charAt(1)))& 0xFF;
				decStr = Integer.toString(decValue);
			} else {
				decStr = "";
			}
			return decStr;
			
		}
		
	}

	public Set<EvField> getKeyFields() {
		return _keyFields.keySet();
	}
	
	@Override
	public boolean equals(Object obj) {
		if( ! ( obj instanceof ReportRecord ) ) {
			return false;
		} 
		ReportRecord rec = (ReportRecord)obj;
		// Equality follows compareTo, so two records are equal when their value fields, key fields
		// and report name all compare equal.
		return compareTo(rec) == 0;
	}
	
	@Override
	public int hashCode() {
		List<QueryField> fields = getAllFields();
		int code = 0;
		for(QueryField field : fields) {
			// Summing hash codes makes the result independent of the set and map iteration order.
			code += field.hashCode();
		}
		return code;
	}

	@Override
	public int compareTo(ReportRecord other) {
		int ret = 0;
		// Value fields are compared first, so records with equal counts fall back to key order and
		// then report name.
		for(ReportField field : _valueFields) {
			ReportField otherField = (ReportField)other.getField(field.getStoredId());
			if( otherField != null ) {
				ret = field.compareTo(otherField);
				if( ret != 0 ) {
					return ret;
				}
			} else {
				String thisRRStr = new StringBuilder().append("\nthis reportRecord: name[").append(getRecordType().name()).append("] ").append(toString()).toString();
				String otherRRStr = new StringBuilder().append("\ntne reportRecord: name[").append(other.getRecordType().name()).append("] ").append(other.toString()).toString();
				
				logger.warn("{}: {}", clazz, 
						new StringBuilder().append("No matching field [").append(field.getFieldName())
						.append("] in tne. ").append(thisRRStr).append(otherRRStr).toString());
				// When the other record lacks a value field this record counts as greater, which
				// can make the ordering asymmetric between the two records.
				return 1;
			}
		} 
		for(EvField field : _keyFields.keySet()) {
			Comparable thisValue = (Comparable)field.getComparableValue();
			// Every key field of this record is expected in the other record; getField returns
			// null when it is missing.
			Comparable otherValue = (Comparable)other.getField(field.getStoredId()).getComparableValue();
			ret = thisValue.compareTo(otherValue);
			if( ret != 0 ) {
				return ret;
			}
		}
		ReportRecordType recordType = other.getReportRecordType();
		if( _recordType != null ) {
			// If both records have no record type the result is the last key comparison, which is
			// 0 here.
			return _recordType.compareTo(recordType);
		}
		return ret;
	}

	@Override
	public HashMap<String, String> asDisplayableRec() {
		HashMap<String, String> displayRecord = new HashMap<String, String>();
		for (QueryField keyField : _keyFields.keySet()) { 
			displayRecord.put(keyField.getFieldName(), keyField.getDisplayString());
		} 
		for(ReportField field : _valueFields) { 
			QueryField.Type type = field.get_type(); 
			String operator = "";
			// Aggregations other than SUM get the operator appended to the display name, for
			// example "bytes:max", while SUM keeps the plain field name.
			if (type != null && type != QueryField.Type.SUM) {
				operator = type.toString().toLowerCase();
				displayRecord.put(field.getFieldName() + ":" + operator, field.getDisplayString());
			} else {
				displayRecord.put(field.getFieldName(), field.getDisplayString());
			}
		}
		
		// populate virtual fields
		EventType eventType = this.getEventType();
		if (eventType != null) {
			// Virtual fields are computed before they are copied into the display map, so they
			// appear only when the record has an event type.
			eventType.populateVirtualFields(this);
		}
		for (EvField field : _virtualFields.values()) {
			displayRecord.put(field.getFieldName(), field.getDisplayString());			
		}
		
		return displayRecord;
	}
	
	@Override
	public String toString() {
		String retString = "Time stamp: " + new Date(this.getPartitionTimestamp());
		retString += "Hash: "  + this.hashCode() + " KEY: " + _keyFields.keySet().toString() + "\n";
		if( _recordType != null ) {
			retString += "REPORT: " + _recordType.getName() + "\n";
		}
		retString += "VALUES: ";
		for(ReportField field : _valueFields) {
			retString += "\t" + field +"\n";
		}
		return retString;
	}
	
	@Override
	public byte[] toBytes() throws IOException {
		return null;
	}

	@Override
	public List<QueryField> getIndexableFields() {
		ArrayList<QueryField> fields = new ArrayList<QueryField>();
		fields.addAll(_keyFields.keySet());
		if( _recordType != null ) {
			fields.add(_recordType.getReportNameField());
		}
		for(ReportField field : _valueFields) {
			fields.add(field);
		}
		return fields;
	}
	
	@Override
	public List<QueryField> getAllFields() {
		ArrayList<QueryField> fields = new ArrayList<QueryField>();
		fields.addAll(_keyFields.keySet());
		for(ReportField rf : _valueFields) {
			fields.add(rf);
		}
		return fields;
	}
	
	private EvField getKeyField(long id) {
		QueryField.Type fieldType = QueryField.Type.getTypeFromId(id);
		if( fieldType != QueryField.Type.EVENT_CATALOG_FIELD &&
			fieldType != QueryField.Type.KEY )
		{
			return null;
		}
		// Narrowing to int drops the type bits held above the low 32 bits, so the id can be
		// matched against the stored ids of the key fields.
		id = (int)id;
		for(EvField keyField : _keyFields.keySet()) {
			if( keyField.getStoredId() == id ) {
				return keyField;
			}
		}
		return null;
	}	
	
	@Override
	public void addVirtualField(EvField field) {
		_virtualFields.put(field.getId(), field);
	}

	@Override
	public EvField getPopulatedVirtualField(long id) {
		return _virtualFields.get((int) id);
	}	
	
	@Override
	public QueryField getField(long id) {
		QueryField ret = getKeyField(id);
		if( ret != null ) {
			return ret;
		}
		
		for(ReportField field : _valueFields) {
			if( field.getStoredId() == id ) {
				return field;
			}
		}
		if( _recordType != null ) {
			EvField reportNameField = _recordType.getReportNameField();
			if( reportNameField.getId() == (int)id ) {
				return reportNameField;
			}
			ret = _virtualFields.get((int) id);
			if (ret != null) {
				return ret;
			}
			
			// A virtual field is computed on first request and cached in _virtualFields by the
			// record type, so the lookup just below finds it.
			_recordType.populateVirtualField(this, (int) id);
		}
		ret = _virtualFields.get((int) id);
		return ret;
	}	
	

	@Override
	public boolean hasField(int id) {
		if( getField(id) != null ) {
			return true;
		}
		return false;
	}
	
	@Override
	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}
	
	private String getReportIdString() {
		long indexId = QueryField.Type.REPORT_ID.convertIdToStoredId(EvFieldCatalogConsts.Report_Id);
		return longToIndexIdString(indexId);
	}
	
	private String getKeyIndexIdString(int id) {
		// The report id field is written under the REPORT_ID type rather than as a plain key.
		if( id == EvFieldCatalogConsts.Report_Id ) {
			return getReportIdString();
		}
		long indexId = QueryField.Type.KEY.convertIdToStoredId(id);
		return longToIndexIdString(indexId);
	}
	private String getSearchAllIndexIdString() {
		long searchAllFieldId = QueryField.Type.KEY.convertIdToStoredId(EvFieldCatalogConsts.Report_Search_All);
		return longToIndexIdString(searchAllFieldId);
	}
	private String longToIndexIdString(long fieldId) {
		return Long.toHexString(fieldId);
	}
	

	/**
	 * Adds a stored field to a document, indexed only if requested; optionally also
	 * indexes the value under the search-all id.
	 * @param doc
	 * @param idString
	 * @param value
	 * @param type
	 * @param indexed
	 * @param searchAll
	 * @param indexer
	 */
	private void addFieldToDoc(Document doc, String idString, 
			Object value, 
			EvFieldDef.EvFieldType type, 
			boolean indexed,
			boolean searchAll,
			EvFieldIndexer indexer)
	{
		Field field = null;
		
		// Every field is stored so a document read back can rebuild the record; only key fields
		// and the report id are also indexed for search.
		field = indexer.getIndexField(idString, Field.Store.YES, indexed ? Field.Index.NOT_ANALYZED_NO_NORMS : Field.Index.NO);
		indexer.setIndexFieldValue(type, value, field);
		doc.add(field);
		
		if (searchAll) {
			//add a field to search all entries for this metric id
			field = indexer.getIndexField(getSearchAllIndexIdString(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
			indexer.setIndexFieldValue(type, value, field);
			doc.add(field);
		}
	}
	

	
	
	/**
	 * Convert this Report record to a lucene document to write to the index.
	 */
	@Override
	public Document convertToDocument() {
		Document doc = new Document();
		
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		
		//the key
		for(Map.Entry<EvField, EvFieldIndexer> keyPair : _keyFields.entrySet()) {
			EvField keyField = keyPair.getKey();
			EvFieldIndexer keyFieldIndexer = keyPair.getValue();
			Object value = keyField.getValue();
			EvFieldDef.EvFieldType type = keyField.getFieldType();
			String idString = null;
			try {
				idString = getKeyIndexIdString(keyField.getId());
			} catch(Exception e) {
				logger.info("Field indexer type mismatch " + keyField.getFieldName());
				logger.error("Exception:" + e.getMessage());
				// A failure on any key field abandons the whole document, because a record missing
				// part of its key could not be found again; a bad value field is only skipped.
				return null;
			}
			addFieldToDoc(doc, idString, value, type, true, true, keyFieldIndexer);
			
		}
		
		//the name of the report
		String reportName = null;
		if( _recordType != null ) {
			EvField reportNameField = _recordType.getReportNameField();
			String idString = getReportIdString();
			reportName = reportNameField.getValue().toString();
			addFieldToDoc(doc, idString, reportName, EvFieldDef.EvFieldType.STRING, true, false, mReportIdIndexer);
		}
		
		//the value of the report
		for (ReportField valField : _valueFields) {
			EvFieldIndexer fieldIndexer = getReportIndexer(valField);
			
			Object value = valField.getValue();
			EvFieldDef.EvFieldType type = catalog.getEvFieldDef(valField.getId()).getType();
			String idString = null;
			try {
				idString = valField.getIndexIdString();
			} catch(Exception e) {
				logger.info("Field indexer type mismatch for field -" + valField.getFieldName() + " in Report -" + reportName);
				logger.error("Exception:" + e.getMessage());
					continue;
			}
			addFieldToDoc(doc, idString, value, type, false, false, fieldIndexer);
		}
		
		//add the partition timestamp to the record.
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDef(EvFieldCatalogConsts.timestamp);
		// The partition timestamp is written under its catalog name rather than a hex id, which is
		// how the Document constructor finds it and removes it before parsing.
		addFieldToDoc(doc, def.getName(), getPartitionTimestamp(), def.getType(), false, false, def.getIndexer());
		
		return doc;
	}

	@Override
	public Type getRecordType() {
		return Type.TOPN;
	}

	@Override
	public long getPartitionTimestamp() {
		return this.partitionTimestamp;
	}

	@Override
	public void setPartitionTimestamp(long partitionTimestamp) {
		this.partitionTimestamp = partitionTimestamp;
	}
	
	/**
	 * Gets the EVFieldIndexer that can be used to write and read the report record to/from the index and search used in lucene searches.
	 * @param keyField
	 * @return
	 */
	public static EvFieldIndexer getReportIndexer(QueryField keyField) {
		EvFieldDef fieldDef = EvFieldCatalog.getInstance().getEvFieldDef(keyField.getId());
		return fieldDef.getIndexer();
	}

	@Override
	public EventType getEventType() {
		return getReportRecordType();
	}

}
