package com.cisco.smx.eventing.event.utils;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.CompoundEvField;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Miscellaneous utilities related to Event 
 * @see Event
 */
public class EvUtils {

	/**
	 * Return the {@link EvField}s which match the arguments
	 */
	public static List<EvField> getEvFields(int fieldId, Event ev) {
		List<EvField> res = new ArrayList<>();
		
		// Compound fields are flattened recursively, so matches nested at any depth are returned
		// in encounter order; the compound field itself is never added.
		fillEvFieldMatchingId(ev.getAllFields(), fieldId, res);
		return res;
		
	}
	
	private static void fillEvFieldMatchingId(List<EvField> src, int fieldId, List<EvField> result) {
		
		for (EvField fld : src) {
			if (fld instanceof CompoundEvField) {
				List<EvField> subFields = ((CompoundEvField) fld).getSubFields();
				fillEvFieldMatchingId(subFields, fieldId, result);
			} else {
				if (fld.getId() == fieldId) {
					result.add(fld);
				}
			}
		}
	}

	/**
	 * Formats the collection of strings to a single comma separated string,
	 * as produced by the collection's toString without the enclosing brackets.
	 */
	public static String formatResults(Collection<String> list, String delimiter) {
		if (list == null || list.isEmpty())
			return "";
		
		// The delimiter argument is not used; the separator is whatever the collection's toString
		// emits, e.g. ["a","b"] gives "a, b".
		String listString = list.toString();
		return listString.substring(listString.indexOf("[")+1, listString.indexOf("]"));
	}

}
