package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.typecatalog.EventType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.document.Document;

public interface QueryRecord {

	/**
	 * The codes 1-3 are the values getByID maps back. Changing one breaks that round trip.
	 */
	public enum Type {
		EVENT(1),
		TOPN(2),
		SUMMED(3);
		
		private int _code;
		private Type(int code) {
			_code = code;
		}
		public int getCode() {
			return _code;
		}
		static public Type getByName(String name) {
			// Matching ignores case. A null name throws NullPointerException, and an unknown name
			// returns null.
			name = name.toUpperCase();
			if (name.equals("EVENT"))
				return EVENT;
			else if (name.equals("TOPN"))
				return TOPN;
			else if (name.equals("SUMMED"))
				return SUMMED;
			else return null;
		}
		static public Type getByID(int id) {
			// An unknown id returns null rather than throwing, so callers must check the result.
			switch (id) {
				case 1: return EVENT;
				case 2: return TOPN;
				case 3: return SUMMED;
				default: return null;
			}
		}
	}
	
	/**
	 * Converts the object to a byte[] representation.
	 * 
	 * @throws IOException 
	 */
	public byte[] toBytes() throws IOException;
	
	/**
	 * Gets all of the fields available for querying.
	 */
	public List<QueryField> getIndexableFields();
	
	/**
	 * Checks if the record has a value set for the given field ID.
	 * 
	 * @param fieldID
	 */
	public boolean hasField(int fieldID);
	
	/**
	 * Gets the field value by the field ID.
	 * 
	 * @param fieldID
	 */
	public QueryField getField(long fieldID);
	
	/**
	 * Gets the field value by the field ID.
	 * This method is similar to getField, but also populates fields 
	 * that are not stored as a value.
	 * 
	 * @param fieldID
	 */
	public EvField getPopulatedVirtualField(long fieldID);
	
	/**
	 * Retrieves the timestamp to be used as the master timestamp for any record.
	 */
	public long getTimestamp();
	
	/**
	 * Retrieves a list of all of the fields available to retrieve directly 
	 * by this object instance.
	 */
	public List<? extends QueryField> getAllFields();
	
	/**
	 * Converts the object to a Lucene Document object that can be stored in 
	 * the index.
	 */
	public Document convertToDocument();
	
	/**
	 * Retrieves a HashMap where the keys are the field names, and the values
	 * are the string representations from the field.
	 */
	public HashMap<String,String> asDisplayableRec();
	
	/**
	 * The type of the object.
	 */
	public Type getRecordType();
	
	/**
	 * Returns TRUE if the record can be returned through reporting.
	 */
	public boolean includeInReports();
	
	/**
	 * The partition of the record.
	 */
	public long getPartitionTimestamp();

	/**
	 * Sets the partition timestamp of the record.
	 * 
	 * @param ts
	 */
	public void setPartitionTimestamp(long ts);
	
	/**
	 * Add a virtual field into the record
	 * @param field
	 */
	public void addVirtualField(EvField field);

	/**
	 * Gets the type of event of this record.
	 */
	public EventType getEventType();
}
