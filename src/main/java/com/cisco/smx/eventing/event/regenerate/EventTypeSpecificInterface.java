/*
 * Contract for producing a description text for a given event.
 */
package com.cisco.smx.eventing.event.regenerate;

import com.cisco.smx.eventing.event.Event;

public interface EventTypeSpecificInterface {
    
    public String getDescription(Event ev) ;

}
