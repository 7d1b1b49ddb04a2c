/*
 * Matches events whose boolean field with the given ID equals one fixed value, using EQ as the
 * only operator. Negation flips the outcome of the field search, and an event with no such fields
 * matches only when negated.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.BooleanEvField;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A criteria for equality of boolean values
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="BooleanEventCriteria")
public class BooleanEventCriteria extends EventCriteria {

	private static final long serialVersionUID = 1L;

	private final boolean value;

	/**
	 * JAXB nop constructor
	 */
	protected BooleanEventCriteria() {
		// A final field must be assigned in every constructor, so the JAXB constructor gives it
		// false.
		value = false;
	}

	public BooleanEventCriteria(int fieldId, boolean value) {
		super(fieldId, Op.EQ);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public boolean getValueAsBoolean() {
		return value;
	}

	@Override
	public Object[] getValues() {
		return new Object[] { value };
	}

	@Override
	public boolean matches(Event e) {
		List<EvField> flds = e.getFields(fieldId);

		boolean ret = false;
		if( flds != null) {
			for( EvField fld : flds) {
				
				//Check to ensure boolean is ==
				ret = ((BooleanEvField)fld).getBooleanValue() == value;
				if( ret) {
					break;
				}
			}
			// Example: value true and fields [false, true] gives true, or false when negated.
			return (isNegated? ! ret : ret);
		} else {
			if( isNegated) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void appendStatistics(StringBuilder b) {
		b.append("Criteria(FldId=");
		b.append(fieldId);
		// Always reports count=1 because this criterion holds a single value.
		b.append(" count=1) ");
	}


}
