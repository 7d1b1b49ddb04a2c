/*
 * Orders events by ascending id, returning only -1, 0 or 1 from the sign of the id difference.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.Event;

import java.util.Comparator;

public class EvCompator implements Comparator<Event> {

	@Override
	public int compare(Event o1, Event o2) {
		Long diff = (Long)(o1.getId() - o2.getId());
		return (diff == 0 ? 0 : (diff < 0 ? -1 : 1));
	}
}
