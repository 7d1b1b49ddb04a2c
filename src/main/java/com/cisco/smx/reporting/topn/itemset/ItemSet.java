/*
 * Accumulates numeric values from query records into per-field lists of items for one set of key
 * fields, and turns those items back into a report record. addRecord creates each field's items
 * lazily from the descriptor's value descriptor map and files them under the driving or passenger
 * map. Lookups check the driving map first, then the passenger map. shouldPrune reads only driving
 * items, and compareTo orders sets by key count and then by a cached sum of key value hashes.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.ReportRecordType;
import com.cisco.smx.eventing.event.fields.NumericField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.ReportField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemSet implements Comparable<ItemSet> {
	
	private static Logger logger = LoggerFactory.getLogger(ItemSet.class);

	private Set<? extends QueryField> _keyFields;

	// Note, each list in the value item maps contains Items that correspond to
	// items in _isDesc's ItemDescriptor list for that field id.
	//
	protected Map<Long, List<Item>> _drivingValueItemMap;
	/**
	 * Stays null until the first passenger field is allocated, so every reader must null-check it
	 * or go through getPassengerValueItemMap.
	 */
	protected Map<Long, List<Item>> _passengerValueItemMap;
	ItemSetDescriptor _isDesc;
	
	/**
	 * Zero means not yet computed, so keys whose hashes sum to zero are summed again on each call.
	 */
	protected int _keyHash = 0;

	public ItemSet(ItemSetDescriptor isDesc, Set<? extends QueryField> keyFields) {
		_drivingValueItemMap = new HashMap<Long, List<Item>>();
	
		_isDesc = isDesc;
		_keyFields = keyFields;
	}

	// Intended for unit testing only, because this may invalidate itemset
	//
	protected void setKeyFields(Set<? extends QueryField> keyFields) {
		_keyFields = keyFields;
	}

	private List<Item> getPassengerField(long fid) {
		List<Item> ret = null;
		if (_passengerValueItemMap != null) {
			ret = _passengerValueItemMap.get(fid);
		}
		return ret;
	}

	private Map<Long, List<Item>> getPassengerValueItemMap() {
		if (_passengerValueItemMap == null) {
			_passengerValueItemMap = new HashMap<Long, List<Item>>();
		}
		return _passengerValueItemMap;
	}
	
	/**
	 * The driving map wins if a field id is in both maps; the result is null when neither map
	 * holds it.
	 */
	public List<Item> getValueItem(long fid) {
		List<Item> ret = _drivingValueItemMap.get(fid);
		if (ret != null) {
			return ret;
		}
		
		ret = getPassengerField(fid);
		return ret;
	}
	
	public List<Item> getAllocValueItem(long fid) {
		List<Item> ret = getValueItem(fid);
		if (ret != null) {
			return ret;
		} else {
			// Assumes the descriptor map has a list for fid; addRecord only passes ids taken from
			// that map's key set.
			List<ItemDescriptor> itemDescList = _isDesc.getValueDescriptorMap().get(fid);
			ret = new ArrayList<Item>();
			for (ItemDescriptor itemDesc : itemDescList) {
				ret.add(itemDesc.allocateItem());
			}
			
			// Only the first descriptor decides whether the whole list counts as driving or
			// passenger.
			if (itemDescList.get(0) != null && itemDescList.get(0).drivingField()) {
				_drivingValueItemMap.put(fid, ret);
			} else {
				getPassengerValueItemMap().put(fid, ret);
			}
			
			return ret;
		}
	}
	
	protected float getBoost(float thresholdBoost) {
		// Zero here; a subclass can override this protected method to shift the prune check.
		return 0.0f;
	}

	// Prunes only if at least one of the full value fields has an item and no item prevents pruning
	public boolean shouldPrune(float thresholdBoost) {
	    // Stays false unless some full-value field has a non-null driving item, and then the
	    // method returns false without pruning.
	    boolean checkOtherFields = false;
		float boost = getBoost(thresholdBoost);
		
		//first check for all the FullValueFieldIds that they should not be generating entries    
		for(Long fieldId : _isDesc.getFullValueFieldIds()) {
			List<Item> values = _drivingValueItemMap.get(fieldId);
			
			if (values == null) {
				continue;
			}
			
			// Only the first non-null item of each full-value field is tested; the break skips the
			// rest.
			for (Item value : values) {
				if (value != null) {
					checkOtherFields = true;
					if (value.preventPrune(value.itemDesc, boost)) {
						return false;
					}
					break;
				}
			}
		}
		
		// If no one is generating entries avoid processing the map
		if( !checkOtherFields) {
		    return false;
		}
		
		// Every driving item can block pruning, but passenger items never do. Example: a
		// full-value item that allows pruning plus another driving item that prevents it gives
		// false.
		for (Map.Entry<Long, List<Item>> pair : _drivingValueItemMap.entrySet()) {
			Long fid = pair.getKey();
			List<Item> values = pair.getValue();
			
			for (Item value : values) {
				if (value.preventPrune(value.itemDesc, boost)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void addRecord(QueryRecord record) {
		for (Long fid : _isDesc.getValueDescriptorMap().keySet()) {
			NumericField valueField = null;
			
			try {
				// A non-numeric field is logged and skipped; an absent (null) field is skipped
				// silently.
				valueField = (NumericField)record.getField(fid);
			} catch (ClassCastException e) {
				logger.info("Field " + fid + " is not a NumericField");
				continue;
			}
			
			if (valueField == null) {
				continue;
			}
			
			List<Item> valueItems = getAllocValueItem(fid);
            // Every item of the field gets the same long value.
            for(Item valueItem : valueItems) {
                 valueItem.updateValue(valueField.getLongValue());

            }
		}
		
	}

	public ReportRecord asReportRecord(Collection<Long> valueFieldIds, ReportRecordType recordType) {
		ReportRecord ret = new ReportRecord(_keyFields);
		ret.setReportRecordType(recordType);
		
		// Null means every allocated field, with driving ids added before passenger ids.
		if (valueFieldIds == null) {
			valueFieldIds = new ArrayList<Long>();
			valueFieldIds.addAll(_drivingValueItemMap.keySet());
			if (_passengerValueItemMap != null) {
				valueFieldIds.addAll(_passengerValueItemMap.keySet());
			}
		}
		
		for (long fieldId : valueFieldIds) {
			// A requested id with no items (no record came) adds no value field.
			List<Item> itemValues = getValueItem(fieldId);
			if (itemValues == null) {
				continue;
			}

			for(Item itemValue : itemValues ) {
	            // One report field per item, so a field id with two descriptors yields two value
	            // fields with the same id; the id is cast to int.
	            ReportField field = new ReportField((int) fieldId, itemValue.itemDesc.operator.resultFieldType(), itemValue.getValue());
	            ret.addValueField(field);
			}
		}
		
		if (recordType != null) {
			ret.setReportRecordType(recordType);
		}
		
		logger.trace("Report Record is - " + ret);
		return ret;
		
	}

	public Set<? extends QueryField> getKeyFields() {
		return _keyFields;
	}

	protected int getKeysHash() {

		// The hash is cached after the first call, because key fields are expected not to change.
		if (_keyHash != 0) {
			return _keyHash;
		}
		
		int keyHash = 0;
		for (QueryField key : getKeyFields()) {
			keyHash += key.getValueHashCode();
		}

		_keyHash = keyHash;
		
		return keyHash;
	}

	public String toString() {
		String ret = "ItemSet: keys" + _keyFields + " _isDesc " + _isDesc;
		return ret;
	}

	// Order by # of fields and then hash
	@Override
	public int compareTo(ItemSet o) {
		// Fewer key fields sort first; for example, 2 keys against 3 gives -1.
		int numKeyFields = getKeyFields().size() - o.getKeyFields().size();
		if (numKeyFields != 0) {
			return numKeyFields;
		}
		
		// Equal hash sums compare as 0 even when the key values differ.
		if (getKeysHash() > o.getKeysHash()) {
			return 1;
		} else if (getKeysHash() < o.getKeysHash()) {
			return -1;
		} else {
			return 0;
		}
	}

}
