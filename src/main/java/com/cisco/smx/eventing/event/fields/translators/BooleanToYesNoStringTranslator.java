/*
 * Converts a Boolean event field to the display strings Yes or No, and maps query strings back to
 * the text forms of true and false. translate reads the field's value. reverseTranslate maps each
 * trimmed, non-blank input string to its boolean text. It wraps that map with the name of the
 * first argument field of the virtual field type.
 */
package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Translate the true=Yes and false=No boolean fields
 * 
 */
public class BooleanToYesNoStringTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {

	private static final String NAME = "BooleanToYesNoStringTranslator";
	private static final String YES = "Yes";
	private static final String NO = "No";

	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
		Boolean b = (Boolean)field.getTranslatableValue();
		// A null value shows as No, the same as false.
		String yesOrNo = (b != null && b) ? YES : NO ;
		return new AssignableValue(yesOrNo);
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
   		 // Null or blank entries are skipped, and keys are trimmed, so " Yes" and "Yes" end up as
   		 // one entry.
   		 if (value!=null && !value.trim().equals(""))
   		 {
   		    String revTranslated = reverseTranslate(value.trim());
   			 originalValueToTranslatedValueMap.put(value.trim(), revTranslated);
   		 }
		}
		
		return new ReverseFieldTranslationResult (translatedFieldName,originalValueToTranslatedValueMap );
	}

	/**
	 * The match ignores case, so "YES" gives "true". Any other text, such as "maybe", gives
	 * "false" rather than an error.
	 */
	private String reverseTranslate(String value)
	{
		//if value is Yes  then return true
		return (value != null && value.equalsIgnoreCase(YES)) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
	}


	@Override
	public String getName() {
		return NAME;
	}

}
