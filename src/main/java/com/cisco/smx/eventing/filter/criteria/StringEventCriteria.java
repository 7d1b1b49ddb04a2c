/*
 * Matches a string field of an event against a set of values, with the operator fixed to EQ.
 * matches fetches every instance of the field and succeeds if any given value equals any field
 * value, then applies the negation flag from EventCriteria. A missing field yields the negation
 * flag directly.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.StringEvField;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * event filter field value to match criteria
 * (any of the values will match)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="StringEventCriteria")
public class StringEventCriteria extends EventCriteria {
	private static final long serialVersionUID = 1L;
	private String [] values;
	
	protected StringEventCriteria() { }
	
	public StringEventCriteria(int fieldId, String ... values) {
		super(fieldId, EventCriteria.Op.EQ);
		this.values = values;
	}
	
	@Override
	public Object getValue() {
		// Needs at least one value; an empty array makes the index throw.
		return values[0];
	}
	
	@Override
	public Object [] getValues() {
	    return values;
	}

    @Override
    public boolean matches(Event e) {
        boolean ret = false;
        List<EvField> rhsList = e.getFields(fieldId);
        if (rhsList == null || rhsList.size() == 0) {
            if (isNegated)  // Special case, if not found return true;
                return true;
            return false;
        }
        // Stops at the first hit. For values {a, b} and field values [b] the result is true, or
        // false when negated.
        for (String value : values) {
            if (matches(value, rhsList)) {
                ret = true;
                break;
            }
                
        }
        return isNegated ? !ret : ret;
    }
    		
    public boolean matches(String value, List<EvField> rhsList) {
        // true if any field value equals the given value
        for (EvField rhs : rhsList) {
            // Each field must be a StringEvField or the cast throws; String.equals makes the
            // comparison exact and case-sensitive, and a null value never matches.
            if (((StringEvField) rhs).getStringValue().equals(value))
                return true;
        }
        return false;
    }
        
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(" Values=");
        b.append(Arrays.toString(values));
        return b.toString();
    }

    public String [] getMatchValues() {
        return values;
    }
    
    @Override
    public void appendStatistics(StringBuilder b) {
        // Don't append any values, only their count
        b.append("Criteria(FldId=");
        b.append(fieldId);
        b.append(" count=");
        // Only the count is written, not the values.
        b.append(values != null ? values.length : 0);
        b.append(") ");
    }
}
