/*
 * Condition that matches events whose web reputation raw score lies within a numeric range. The
 * bounds come from the two condition fields when both parse as longs. Otherwise the range 0 to 40
 * is used. A NumericEventCriteria over the score field does the actual comparison.
 */
package com.cisco.smx.eventing.event.fields.conditions;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.filter.criteria.EventCriteria;
import com.cisco.smx.eventing.filter.criteria.NumericEventCriteria;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaliciousFlowCondition implements ConditionMatcher
{
	private static Logger logger = LoggerFactory.getLogger(MaliciousFlowCondition.class);

	private static final int REPUTATION_RAW_SCORE_FIELD = EvFieldCatalogConsts.Web_Reputation_Raw_Score;

	public boolean matches(Event e, List<String> conditionFields)
	{
		long lowerBound = 0;
		long upperBound = 40;

		try
		{
			if (conditionFields != null)
			{
				if (conditionFields.size() == 2)
				{
					// Exactly two fields are read, lower bound then upper bound; for example,
					// ["10","30"] checks scores from 10 to 30.
					lowerBound = Long.parseLong(conditionFields.get(0));
					upperBound = Long.parseLong(conditionFields.get(1));
				}
				else
				{
					logger.info("MaliciousFlowCondition check does not have an upper and lower bound specified. Current conditionFields: "
							+ conditionFields);
				}
			}
		}
		catch (NumberFormatException nfe)
		{
			logger.warn("Using default bad reputation values instead of conditionFields: " + conditionFields + ": " + nfe);

			// Both bounds are reset because the lower one may already hold a parsed value when
			// only the upper fails, as with ["5","x"].
			lowerBound = 0;
			upperBound = 40;
		}

		EventCriteria ec = new NumericEventCriteria(REPUTATION_RAW_SCORE_FIELD, lowerBound, upperBound);
		return ec.matches(e);
	}

	public String getName()
	{
		return "MaliciousFlowCondition";
	}
}
