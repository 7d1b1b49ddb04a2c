/*
 * Holds the outcome of a reverse translation. It pairs the field the query should target with a
 * map from each original query value to its translated value.
 */
package com.cisco.smx.eventing.event.fields.translators;

import java.util.Collection;
import java.util.Map;

public class ReverseFieldTranslationResult {

	String fieldName;
	Map<String,String> originalValueToTranslatedValueMap;
	
	public ReverseFieldTranslationResult(String fieldName, Map<String,String> orgValueToTranslatedValueMap){
		this.fieldName = fieldName;
		// The caller's map is stored as given, not copied, so later changes to it show through.
		this.originalValueToTranslatedValueMap = orgValueToTranslatedValueMap;
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	protected Map<String,String> getOrginalValueToTranslatedValueMap() {
		return originalValueToTranslatedValueMap;
	}
	
	public Collection<String> getReverseTranslatedValues()
	{
	   // Returns the map's values view, where duplicates appear once per key, such as two names
	   // mapped to the same id.
	   return originalValueToTranslatedValueMap.values();
	}
	
	
	
}
