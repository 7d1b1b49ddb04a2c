/*
 * Base for field translators that leaves translate and getName to subclasses. It makes
 * requireAllFields return true, so every argument field is needed unless a subclass overrides it.
 */
package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;

import java.util.List;

public abstract class FieldTranslatorBase implements FieldTranslator {

	@Override
	public abstract AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values);

	@Override
	public abstract String getName();

	@Override
	public boolean requireAllFields()
	{
		return true;
	}

}
