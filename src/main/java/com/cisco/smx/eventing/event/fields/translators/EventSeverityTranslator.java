/*
 * Maps the numeric event severity to its name through EvSeverity, and back again. translate acts
 * only when the first argument is the severity field and otherwise returns null. reverseTranslate
 * turns each non-blank query string into the text of EvSeverity.getSeverity. It keys the results
 * by the trimmed string under the first argument field name.
 */
package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.event.EvSeverity;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventSeverityTranslator extends FieldTranslatorBase implements ReverseFieldTranslator 
{
	private static final String NAME = "evSeverityTranslator";

	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) 
	{
		int sourceFieldId = args.get(0).getId();
		// only the severity field is translated
		if (sourceFieldId != EvFieldCatalogConsts.Ev_Severity)
		{
			return null;
		}
		// The stored severity is a Byte, and EvSeverity.getName turns it into the display name.
		Byte severity = (Byte)field.getTranslatableValue();
		String severityname = EvSeverity.getName(severity);
		
		return new AssignableValue(severityname);
	}

	@Override
	public ReverseFieldTranslationResult reverseTranslate( EventVirtualFieldType virtualFieldType, Set<String> values )
	{
      List<String> fieldNameList = virtualFieldType.getArgumentFieldNames();
      
		//We only support one argument
		String translatedFieldName = fieldNameList.get( 0 );
		
		Map<String, String> originalValueToTranslatedValueMap = new HashMap<String, String>();
		
		for (String value : values)
		{
   		 if (value!=null && !value.trim().equals(""))
   		 {
   		    // The untrimmed value goes to the lookup while the trimmed value is the map key, so
   		    // padded input reaches getSeverity with its spaces.
   		    String revTranslated = reverseTranslate(value);
   			 originalValueToTranslatedValueMap.put(value.trim(), revTranslated);
   		 }
		}
		
		return new ReverseFieldTranslationResult (translatedFieldName,originalValueToTranslatedValueMap );
	}
	
	/**
	 * The result is the string form of whatever EvSeverity.getSeverity returns for the name.
	 */
	private String reverseTranslate (String value)
	{
		// find which severity has this value, return that value
		return EvSeverity.getSeverity(value).toString();
	}

	@Override
	public String getName() 
	{
		return NAME;
	}
	

}
