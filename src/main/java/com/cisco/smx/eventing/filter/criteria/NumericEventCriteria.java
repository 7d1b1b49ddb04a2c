/*
 * Matches a numeric event field against one or more inclusive LongRange values, with the operator
 * and negation flag kept by the EventCriteria base. The main constructor stores the ranges and
 * decides once, from the field id, whether matches reads the value through one of five Event
 * getters or through the event's generic field list. Either way, the value and the ranges go to
 * matching helpers inherited from EventCriteria. A missing field yields the negation flag.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;

import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Matching numeric field values against a list of ranges
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="NumericEventCriteria")
public class NumericEventCriteria extends EventCriteria {
    private LongRange [] rhsValues;
    /**
     * Chosen once from fieldId; true means matches tries the dedicated Event getter first.
     */
    private final boolean useDirectApi; 
    private static final long serialVersionUID = 1L;
    
    protected NumericEventCriteria() {
        // A true flag is harmless here: when fieldId is none of the five direct ids, the switch in
        // matches finds no case and falls through to the field-list lookup.
        useDirectApi = true;
    }
    
    public NumericEventCriteria(int fieldId, EventCriteria.Op op, long value) {
        this(fieldId, op, new LongRange [] {new LongRange(value)});
    }

    public NumericEventCriteria(int fieldId, long [] values) {
    	// Delegates so that useDirectApi is set from fieldId, then replaces the one-range array
    	// created there with one single-value range per element; a null array gives no ranges.
    	this(fieldId, EventCriteria.Op.EQ, 0L);    	
    	if(null == values)
    		this.rhsValues = new LongRange[0];
    	else {
    		this.rhsValues = new LongRange[values.length];
    		for(int i = 0; i < values.length; i++) {
    			this.rhsValues[i] =  new LongRange(values[i]);
    		}    		
    	}
    }
    
    public NumericEventCriteria(int fieldId, long low, long high) {
		this(fieldId, EventCriteria.Op.EQ, new LongRange [] {new LongRange(low, high)});
	}

    public NumericEventCriteria(int fieldId, LongRange... rhsValues) {
        this(fieldId, EventCriteria.Op.EQ, rhsValues);
    }

    public NumericEventCriteria(int fieldId, EventCriteria.Op op, LongRange... rhsValues) {
        super(fieldId, op);
        this.rhsValues = rhsValues;
        // These fields are read through the event's own getters
        if (fieldId == EvFieldCatalogConsts.Ev_Id || fieldId == EvFieldCatalogConsts.Ev_TypeId || fieldId == EvFieldCatalogConsts.Ev_SrcId 
                || fieldId == EvFieldCatalogConsts.Ev_RecvTime || fieldId == EvFieldCatalogConsts.Ev_Priority)
            useDirectApi = true;
        else
            useDirectApi = false;
    }

    @Override
    public Object getValue() {
        // Returns the first LongRange, so at least one range must be present or the array index
        // throws.
        return this.getValues()[0];
    }

    @Override
    public Object[] getValues() {
        return rhsValues;
    }
    
    @Override
    public boolean matches(Event e) {
        if (useDirectApi) {
            // There is no default case, so ids not listed continue to the generic lookup below.
            switch (fieldId) {
            case EvFieldCatalogConsts.Ev_Id :
                return matches(e.getId(), op, rhsValues, isNegated);
            case EvFieldCatalogConsts.Ev_TypeId :
                return matches(e.getEventTypeId(), op, rhsValues, isNegated);
            case EvFieldCatalogConsts.Ev_SrcId :
                return matches(e.getEventSrcId(), op, rhsValues, isNegated);
            case EvFieldCatalogConsts.Ev_RecvTime :
                return matches(e.getRecvTime(), op, rhsValues, isNegated);
            case EvFieldCatalogConsts.Ev_Priority :
                return matches(e.getNormalizedSeverity(), op, rhsValues, isNegated);
            }
        }
        
        List<EvField> list = e.getFields(fieldId);
        // With no value to test, the result is simply isNegated: true for a negated criteria,
        // false otherwise.
        if (list == null || list.size() == 0) {
            if (isNegated)  // Special case, if not found return true;
                return true;
            return false;
        }
        // Every instance of the field is passed, since getFields returns a list and an event may
        // carry the field more than once.
        return matches(list, getOp(), rhsValues, isNegated());
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(" Values=");
        b.append(Arrays.toString(rhsValues));
        return b.toString();
    }
    
    public LongRange [] getLongRangeValues() {
        return rhsValues;
    }
    
    protected void setLongRangeValues(LongRange [] ranges) {
        rhsValues = ranges;
    }
    
    @Override
    public void appendStatistics(StringBuilder b) {
        // Don't append any values, only their count
        b.append("Criteria(FldId=");
        b.append(fieldId);
        b.append(" count=");
        // Only the count is written, not the ranges.
        b.append(rhsValues != null ? rhsValues.length : 0);
        b.append(") ");
    }
}
