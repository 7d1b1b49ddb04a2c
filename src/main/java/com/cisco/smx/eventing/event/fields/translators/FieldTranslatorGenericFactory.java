/*
 * Registry of field translators keyed by upper-cased name, so lookups ignore case. A translator
 * can be added as an instance, or created by reflection from a class name through its no-argument
 * constructor. One class with a String constructor can also give one instance per parameter.
 * Reflection failures are logged instead of thrown.
 */
package com.cisco.smx.eventing.event.fields.translators;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldTranslatorGenericFactory implements IFieldTranslatorFactory 
{
	private static Logger logger = LoggerFactory.getLogger(FieldTranslatorGenericFactory.class);
	private static final String clazz = FieldTranslatorGenericFactory.class.getName();
	protected HashMap<String,FieldTranslator> translatorMap = new HashMap<String,FieldTranslator>();
	
	public FieldTranslatorGenericFactory()
	{
		
	}
	
	public FieldTranslatorGenericFactory(String translatorClassNames[])
	{
		addTranslatorsByClassNames(translatorClassNames);
	}
	
	protected void addTranslatorsByClassNames(String translatorClassNames[])
	{
		// Each class name has its own try, so one bad name is logged and the rest still load.
		for (String name : translatorClassNames)
		{
			try
			{
				Class<?> c = Class.forName(name);
				FieldTranslator translator = (FieldTranslator)c.newInstance();
				// A later translator with the same name, ignoring case, replaces the earlier one.
				translatorMap.put(translator.getName().toUpperCase(), translator);
			}
			catch(Exception e)
			{
				logger.error("Unable to load translator "+name,e);
			}
		}
	}
	
	protected void addTranslatorsForClassName(String translatorClassName, String[] singleStringParameters)
	{
		try
		{
			Class<?> c = Class.forName(translatorClassName);
			Constructor<?> ctor = c.getConstructor(String.class);
			// One try covers the whole loop, so a failure skips this parameter and all after it.
			// Those already added stay registered.
			for (String configTranslator : singleStringParameters)
			{
				//One translator per parameter, registered under that parameter
				FieldTranslator translator = (FieldTranslator)ctor.newInstance(configTranslator);
				translatorMap.put(configTranslator.toUpperCase(), translator);
			}
		}
		catch(Exception e)
		{
			logger.error("Unable to load translators "+translatorClassName,e);
		}
		
		
	}

	@Override
	public void addTranslator(FieldTranslator translator) 
	{
		translatorMap.put(translator.getName().toUpperCase(), translator);
	}

	@Override
	public FieldTranslator getTranslator(String name) 
	{
		// A null name throws NullPointerException; an unknown name returns null.
		return translatorMap.get(name.toUpperCase());
	}

}
