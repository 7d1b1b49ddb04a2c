/*
 * Named collection of event types that can be looked up by numeric ID or iterated.
 */
package com.cisco.smx.eventing.event.typecatalog;

public interface EventTypeCatalog {
    String getName();

    // get by ID
    EventType getEventTypeFromID(long eventID);

    Iterable<? extends EventType> getEventTypes();
}
