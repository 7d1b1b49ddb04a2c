package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.fields.EvField;

import java.io.Serializable;

/**
 * An interface used to find if an {@link EvField} matches certain
 * condition or not.
 *
 */
interface EventFieldMatcher extends Serializable {
	/**
	 * This method would return 0 if a {@link EvField} matches the values
	 * in the {@link EventFieldMatcher}. It would return a positive value
	 * if the field value in EvField is "greater" than the {@link EventFieldMatcher}
	 * implementation needs. This method is equivalent to the compareTo
	 * method implemented by the {@link Comparable} objects. The implementing
	 * classes should consider the {@link EventCriteria.Op} to determine the relationship
	 * between the {@link EvField} and the {@link EventFieldMatcher} implementation.
	 * The Op parameter has EQ, LT and GT values which mean equal to, lesser than
	 * and greater than respectively.
	 * @param fld the {@link EvField} to match
	 * @param op the {@link EventCriteria} operation used to match.
	 * @return the comparison result
	 */
	int compareTo( EvField fld, EventCriteria.Op op);
}
