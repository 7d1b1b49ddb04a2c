/*
 * Contract for switching individual cloud event types on or off and then reapplying the event
 * handler configuration; failures surface as NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.backend.services.cloudevents;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.EventType;

/**
 * Interface to implement/execute cli commands related to cloud events.
 */
public interface CloudEventsCli {
    void disableEvents(EventType eventType) throws NGFWApplicationException;

    void enableEvents(EventType eventType) throws NGFWApplicationException;

    /**
     * Applies pending event type changes to the running event handler.
     */
    void reconfigureEventHandler() throws NGFWApplicationException;
}
