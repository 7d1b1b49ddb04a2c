/*
 * Event-group criterion bound to XML as EventGroupEventCriteria and built on LogicalEventCriteria
 * with the EQ operator.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="EventGroupEventCriteria")
public class EventGroupEvCriteria extends LogicalEventCriteria {
	private static final long serialVersionUID = 1L;
	
	/**
	 * With field access, JAXB fills the fields directly after calling this constructor.
	 */
	protected EventGroupEvCriteria() {
	}
	
	public EventGroupEvCriteria(int fieldId, long[] eventTypeIds, long[] bbIds) {
		// Only the field ID and bbIds go to the parent, with EQ always used as the operator.
		super( fieldId, Op.EQ, bbIds);
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.filter.criteria.EventCriteria#getValue()
	 */
	@Override
	public Object getValue() {
		throw new UnsupportedOperationException( "Still not supported");
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.filter.criteria.EventCriteria#getValues()
	 */
	@Override
	public Object[] getValues() {
		throw new UnsupportedOperationException( "Still not supported");
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.eventing.filter.criteria.EventCriteria#matches(com.cisco.smx.eventing.event.Event)
	 */
	@Override
	public boolean matches(Event e) {
		throw new UnsupportedOperationException( "Still not supported");
	}
}
