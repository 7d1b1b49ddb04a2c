/*
 * Supplies an event's description by looking up its event type ID in the XML event type catalog,
 * which is taken once from the virtual field populator at construction.
 */
package com.cisco.smx.eventing.event.regenerate;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

public class CatalogedEventTypeSpecific implements EventTypeSpecificInterface {
    XMLEventTypeCatalog eventTypeCatalog = null;

    public CatalogedEventTypeSpecific(VirtualFieldPopulator virtualFieldPopulator) {
	eventTypeCatalog = virtualFieldPopulator.getCatalog();
    }

    @Override
    public String getDescription(Event ev) {
	// If the catalog has no type for the event's ID, the description stays the empty string.
	String desc = "";
	EventType eventType = eventTypeCatalog.getEventTypeFromID(ev.getEventTypeId());
	if (eventType != null)
	    desc = eventType.getDescription();

	return desc;
    }

}
