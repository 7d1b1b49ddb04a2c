package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.EvField;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * EventCriteria, it's sub-classes and helpers provide a utility
 * class use to define the 'test' against which an {@link Event}
 * is matched before dishing it out to the listeners.
 *
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="EventCriteria")
public abstract class EventCriteria implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public enum Op { 
		EQ, LT, GT;
	};
	
	protected final Op op;
	
	//Following 2 members are used to determine the 
	//type and value of the EventCriteria by the UI.
	protected String name;
	protected String factoryName;

	protected boolean isNegated;
	protected int fieldId;
	
	protected EventCriteria() {
		op = Op.EQ;
	}

	/**
	 * Create an event criteria based on the field ID and the operation
	 * type.
	 * @param fieldId define the field ID to which this criteria applies
	 * @param op the criteria operation
	 */
	public EventCriteria(int fieldId, Op op) {
		this.op = op;
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}
	
	public abstract boolean matches( Event e);
	
	public abstract Object getValue();
	
	public abstract Object[] getValues();
	
	public Op getOp() {
		return op;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}
	
	public String getFactoryName() {
		return factoryName;
	}

	public boolean isNegated() {
		return isNegated;
	}
	
	public void negate() {
		isNegated = !isNegated;
	}
	
	/**
	 * Returns true as soon as any range satisfies op. EQ means start <= value <= end (inclusive),
	 * LT means below start, GT means above end. An empty rhsList yields false, or true when
	 * negated.
	 */
	public static final boolean matches(long value, EventCriteria.Op op, LongRange[] rhsList, boolean isNegated) {
		boolean ret = false;
		for( LongRange rhs : rhsList) {
			switch( op) {
			case EQ:
				ret = value >= rhs.getStart() && value <= rhs.getEnd();
				break;
			case LT:
				ret = value < rhs.getStart();
				break;
			case GT:
				ret = value > rhs.getEnd();
				break;
			default:
				break;
			}
			
			if( ret) {
				break;
			}
		}
		return (isNegated? ! ret : ret);
	}
	
	public static final boolean matches( List<EvField> lhsFields, Op op, EventFieldMatcher[] rhsList, boolean isNegated) {
		boolean ret = false;
		// Each field is checked with the three-argument overload, which ignores isNegated, so
		// negation is applied once, here.
		for( EvField fldValue : lhsFields) {
			ret = matches( fldValue, op, rhsList, isNegated); 
			if( ret) {
				break;
			}
		}
		return (isNegated? ! ret : ret);
	}
	
	public static final boolean matches( EvField lhs, Op op, EventFieldMatcher[] sortedRhs, boolean isNegated) {
		boolean ret = false;
		// c follows the EventFieldMatcher sign rules: -1 when the field lies below the range, 1
		// when it lies above it.
		int c = 0;
		
		// EQ, LT and GT each stop at the first matching condition. Because of the early exit, the
		// order of the conditions affects only the running time, not the result.
		for ( EventFieldMatcher condition: sortedRhs) {
			c = condition.compareTo(lhs, op);
			
			// if EQ operator has a result of ZERO then
			// we match the condition
			if (op == Op.EQ && c == 0) {
				ret = true;
				break;
			}
			
			// If the LESS THAN operator results in a -ve result then
			// the condition in the list is "greater" than the searched
			// value
			if (op == Op.LT && c < 0) {
				ret = true;
				break;
			}
			
			// If the GREATER THAN operator results in a +ve result 
			// then the condition is "lesser" than the searched value
			if (op == Op.GT && c > 0) {
				ret = true;
				break;
			}
		}

		return ret;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder( "FldId=");
		b.append( fieldId);
		b.append( " Op=");
		if( isNegated) {
			b.append( '!');
		}
		b.append( op);
		return b.toString();
	}

	public abstract void appendStatistics(StringBuilder buffer);
}
