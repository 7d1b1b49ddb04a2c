/*
 * Registry that maps upper-cased matcher names to one shared instance each of RemoteUserCondition
 * and MaliciousFlowCondition. The private constructor creates the instances reflectively during
 * static initialization and stores them in the static map. Lookups upper-case the requested name,
 * so names match regardless of case.
 */
package com.cisco.smx.eventing.event.fields.conditions;

import java.util.HashMap;

public class ConditionMatcherFactory
{
	protected static HashMap<String, ConditionMatcher> _conditionClassMap = new HashMap<String, ConditionMatcher>();

	/**
	 * Declared after the map because static fields initialize in textual order; if this came
	 * first, the constructor would write into a null map.
	 */
	static ConditionMatcherFactory _factory = new ConditionMatcherFactory();

	@SuppressWarnings("unchecked")
	private ConditionMatcherFactory()
	{
		Class<? extends ConditionMatcher>[] conditionClasses = new Class[] { RemoteUserCondition.class, MaliciousFlowCondition.class };

		for (Class<? extends ConditionMatcher> c : conditionClasses)
		{
			try
			{
				ConditionMatcher instance = c.newInstance();
				_conditionClassMap.put(instance.getName().toUpperCase(), instance);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}

	}

	public static ConditionMatcherFactory getInstance()
	{
		return _factory;
	}

	public ConditionMatcher getConditionMatcher(String conditionClassName)
	{
		// Returns null for an unknown name, and throws NullPointerException for a null name.
		return _conditionClassMap.get(conditionClassName.toUpperCase());
	}
}
