/*
 * Condition that matches events whose client OS id equals the number of any
 * GlobalEnums.ClientOsName constant. The criteria is built once in a static block and shared by
 * every call. Condition fields are ignored.
 */
package com.cisco.smx.eventing.event.fields.conditions;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.filter.criteria.EventCriteria;
import com.cisco.smx.eventing.filter.criteria.NumericEventCriteria;

import global_enums.GlobalEnums;

import java.util.List;

public class RemoteUserCondition implements ConditionMatcher
{

	private final static int CLIENT_OS_ID = EvFieldCatalogConsts.Client_Os_Id;
	private static EventCriteria ec = null;
	static
	{
		GlobalEnums.ClientOsName[] availableClientOS = GlobalEnums.ClientOsName.values();
		long[] lValues = new long[availableClientOS.length];
		// Collects the number of every enum constant so that any known OS id is accepted.
		for (int i = 0; i < availableClientOS.length; i++)
		{
			lValues[i] = availableClientOS[i].getNumber();
		}
		ec = new NumericEventCriteria(CLIENT_OS_ID, lValues);

	}

	public boolean matches(Event e, List<String> conditionFields)
	{
		return ec.matches(e);
	}

	public String getName()
	{
		return "RemoteUserCondition";
	}
}
