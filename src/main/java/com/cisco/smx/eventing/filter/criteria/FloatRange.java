package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.FloatEvField;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a bounded set of float numbers.
 * The set can be a single number when start and end 
 * values are same.
 *
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="FloatRange")
public final class FloatRange implements EventFieldMatcher {
	private static final long serialVersionUID = 1L;

	private final float start;
	private final float end;

	protected FloatRange() {
		start = 0.0f;
		end = 0.0f;
	}
	
	/**
	 * Create a {@link FloatRange} object that represents a range of values
	 * with the specified value of start and end.
	 * @param value the start and end value
	 */
	public FloatRange(float value) {
		this(value, value);
	}

	/**
	 * Create a {@link FloatRange} object that represents a range of values
	 * with the specified value of start and end.
	 * @param start the start value
	 * @param end the end value
	 */
	public FloatRange(float start, float end) {
		this.start = start;
		this.end = end;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.filter.criteria.EventFieldMatcher#compareTo(com.cisco.smx.eventing.event.fields.EvField, com.cisco.smx.eventing.filter.criteria.EventCriteria.Op)
	 */
	@Override
	public int compareTo(EvField fld, EventCriteria.Op op) {
		float l = ((FloatEvField) fld).getFloatValue();
		// Float.compare orders NaN above every number, so a NaN field value returns 1 for every
		// finite range.
		int startComp = Float.compare(start, l);
		int endComp = Float.compare(l, end);
		// Both bounds are inclusive, e.g. range 1.5-2.5 gives 0 for 2.5, -1 for 1.0 and 1 for 3.0.
		// If start is greater than end, no value returns 0.
		if( startComp <= 0 && endComp <= 0) {
			return 0;
		} else if( startComp > 0) {
			return -1;
		}
		
		return 1;
	}

	public float getStart() {
		return start;
	}

	public float getEnd() {
		return end;
	}

	@Override
	public String toString() {
		// The == test prints a single number when the range is one value.
		return start == end ? ("" + start): (start + "-" + end);
	}
}
