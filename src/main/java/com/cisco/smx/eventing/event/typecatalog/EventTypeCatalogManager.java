package com.cisco.smx.eventing.event.typecatalog;

import java.util.HashMap;

/**
 * Holds catalogs by name and requires event ids to be unique across all of them.
 */
public class EventTypeCatalogManager {

    // context provided for exception
    public static class EventTypeAlreadyInCatalog extends RuntimeException {
	EventTypeAlreadyInCatalog(EventType eventType, EventTypeCatalog catalog) {
	    // No separator goes between the name and the id, or before "is".
	    super("Event " + eventType.getName() + eventType.getID() + "is already in catalog " + catalog.getName());
	}
    }

    HashMap<String, EventTypeCatalog> _catalogs = new HashMap<String, EventTypeCatalog>();

    /**
     * The id check runs before insertion. A catalog with an existing name replaces the old one
     * without its ids being checked against it.
     */
    public void manageCatalog(EventTypeCatalog catalog) {
	// sanity check to ensure our catalogs don't collide
	for (EventType eventType : catalog.getEventTypes()) {
	    // if we fail to find a catalog with the id, keep going
	    if (getEventType(eventType.getID()) != null) {
		throw new EventTypeAlreadyInCatalog(eventType, catalog);
	    }
	}
	_catalogs.put(catalog.getName(), catalog);
    }

    public EventType getEventType(long eventID) {
	// Iteration order of a HashMap is unspecified, but unique ids make the first match the only
	// match.
	for (EventTypeCatalog catalog : _catalogs.values()) {
	    EventType eventType = catalog.getEventTypeFromID(eventID);
	    if (eventType != null) {
		return eventType;
	    }
	}
	return null;
    }
}
