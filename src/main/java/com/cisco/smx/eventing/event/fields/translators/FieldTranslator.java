package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;

import java.util.List;

public interface FieldTranslator 
{
	//Each translator will translate in to one field 
	AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values);
	String getName();
	//True if all the fields are required for translation, false if only one need to be there
	boolean requireAllFields();
}
