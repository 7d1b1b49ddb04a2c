/*
 * Shows the type code of an event type id: EvTypeIdUtils decodes the Long id to its EvType, and
 * the type's code is returned as text.
 */
package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;

import java.util.List;

public class EventTypeCodeTranslator extends FieldTranslatorBase {

	private static final String NAME = "eventTypeCodeTranslator";

	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) 
	{
		Long eveTypeId = (Long)field.getTranslatableValue();
		EvType typeCode = EvTypeIdUtils.getType(eveTypeId);
		// Appending an empty string turns the code into its string form, whatever its type.
		AssignableValue value = new AssignableValue(typeCode.getCode() + "");
		return value;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
