package com.cisco.smx.eventing.event.fields.translators;

/**
 * Contract for registering field translators and looking them up by name.
 */
public interface IFieldTranslatorFactory 
{
	public void addTranslator(FieldTranslator translator);
	public FieldTranslator getTranslator(String name);
}
