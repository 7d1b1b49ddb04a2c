/*
 * Matches events whose float fields with a given ID satisfy EQ, LT or GT against one or more
 * FloatRanges. The search is delegated to the static list matcher in EventCriteria, which tries
 * every field against every range and applies negation once at the end.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An event criteria for float values.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="FloatEventCriteria")
public class FloatEventCriteria extends EventCriteria {
	
	private static final long serialVersionUID = 1L;

	private FloatRange[] values;

	protected FloatEventCriteria() {
	}

	public FloatEventCriteria(int fieldId, Op op, FloatRange... values) {
		super( fieldId, op);
		// The caller's array is kept as given, not copied.
		this.values = values;
	}
	
	public FloatEventCriteria(int fieldId, Op op, float value) {
		this(fieldId, op, new FloatRange[] {new FloatRange( value)});
	}
	
	@Override
	public Object getValue() {
		// Returns the first range; an empty array throws here.
		return values[0];
	}
	
	@Override
	public Object[] getValues() {
		return values;
	}

	
	@Override
	public boolean matches( Event e) {
		List<EvField> list = e.getFields(fieldId);

		// A missing or empty field list matches only when negated.
		if (list == null || list.size() == 0) { 
			if( isNegated) {
				return true;
			}
			else 
				return false;
		}
		
		// Example: op GT with range 1.0-2.0 and a field holding 3.0 makes FloatRange.compareTo
		// return 1, so the event matches.
		return matches( list, getOp(), values, isNegated());
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder( super.toString());
		b.append( "Values");
		b.append( Arrays.toString( values));
		return b.toString();
	}
	
	@Override
	public void appendStatistics(StringBuilder b) {
		b.append("Criteria(FldId=");
		b.append(fieldId);
		b.append(" count=");
		// Count is the number of ranges, or 0 when the array is null.
		b.append(values!=null? values.length:0);
		b.append(") ");
	}


}
