/*
 * Contract for named checks that decide whether an event meets a condition, optionally driven by
 * string parameters.
 */
package com.cisco.smx.eventing.event.fields.conditions;

import com.cisco.smx.eventing.event.Event;

import java.util.List;

public interface ConditionMatcher
{
	boolean matches(Event e, List<String> conditionFields);

	String getName();
}
