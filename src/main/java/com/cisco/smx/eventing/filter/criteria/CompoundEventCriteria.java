package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a list of {@link EventCriteria}s.
 * By default this is an AND operation between the
 * {@link EventCriteria}s in the list; with matchAny set
 * it is an OR operation. Negated, the two swap.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlRootElement(name="CompoundEventCriteria")
public class CompoundEventCriteria extends EventCriteria {
	
	private static final long serialVersionUID = 1L;
	
	@XmlElementRef
	private List<EventCriteria> list;
	
	private boolean matchAny = false;
	
	/**
	 * JAXB nop constructor
	 */
	protected CompoundEventCriteria() {
	}
	
	/**
	 * define a compound object with
	 * the specified criteria list
	 * @param conditions the list of EventCriteria which define the
	 * object
	 */
	public CompoundEventCriteria(List<EventCriteria> conditions) {
		this(conditions, false);
	}
	
	public CompoundEventCriteria(List<EventCriteria> conditions, boolean matchAny) {
		// Field id 0 is a placeholder; the sub-criteria carry their own field ids.
		super(0, Op.EQ);
		
		list = new ArrayList<EventCriteria>();
		if( conditions != null) {
			// The conditions are copied, so later changes to the caller's list have no effect, but
			// getSubCriteria exposes the internal copy.
			list.addAll( conditions);
		}
		this.matchAny = matchAny;
	}
	
	/**
	 * Returns the list of sub {@link EventCriteria} objects which form this
	 * class.
	 * @return list of sub criteria
	 */
	public List<EventCriteria> getSubCriteria() {
		return list;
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
	
	@Override
	public boolean matches(Event e) {
		// Negation never inverts the result here. When negated, AND and OR swap (De Morgan), and
		// each sub-criterion applies its own negation.
		if (matchAny != isNegated) {
			return doOr(e);
		}
		else {
			return doAnd(e);
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder s = new StringBuilder( super.toString());
		s.append( "\tlist: ");
		if ( list != null) {
			int i = 0; 
			for ( Iterator<EventCriteria> collectionIiterator = list.iterator(); collectionIiterator.hasNext(); i++) {
				EventCriteria type = collectionIiterator.next();
				s.append( type);
			}
		} else {
			s.append( "NULL");
		}
		return s.toString();
	}
	
	/**
	 * Performs the AND logic for all EventCriteria elements in a list
	 * @param e the Event to match on the criteria
	 * @return outcome of the matching
	 */
	private boolean doAnd(Event e) {
		// An empty list matches every event under AND and no event under OR.
		for( EventCriteria evc : list) {
			if ( ! evc.matches(e)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Performs the OR logic for all EventCriteria elements in a list
	 * @param e the Event to match on the criteria
	 * @return outcome of the matching
	 */
	private boolean doOr(Event e) {
		for( EventCriteria evc : list) {
			if ( evc.matches(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void appendStatistics(StringBuilder buffer) {
		// A trailing comma is appended after every sub-criterion, including the last.
		for( EventCriteria evc : list) {
			evc.appendStatistics(buffer);
			buffer.append(",");
		}
	}

	public void setMatchAny(boolean matchAny) {
		this.matchAny = matchAny;
	}

	public boolean isMatchAny() {
		return matchAny;
	}
	
	
}
