/*
 * Lazily created singleton component that maps EvType string forms to description providers. The
 * map is injected through setComponents and read by getInterface.
 */
package com.cisco.smx.eventing.event.regenerate;

import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.Event;

import java.util.concurrent.ConcurrentMap;

public class EventTypeSpecificMethodManager extends EvComponent<Event> {

    protected ConcurrentMap<String, EventTypeSpecificInterface> components;

    private EventTypeSpecificMethodManager(String name) {
	super(name);
    }

    public ConcurrentMap<String, EventTypeSpecificInterface> getComponents() {
	return components;
    }

    public void setComponents(ConcurrentMap<String, EventTypeSpecificInterface> components) {
	this.components = components;
    }

    private static EventTypeSpecificMethodManager instance = null;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static EventTypeSpecificMethodManager getInstance() {
	if (null == instance) {
	    instance = new EventTypeSpecificMethodManager(EvSystemComponent.EVENT_REGENERATE_MANAGER.toString());
	}
	return instance;
    }

    /**
     * Keys on evType.toString() and returns null when no provider is registered under that key.
     * setComponents must have been called first, or the map is null.
     */
    public EventTypeSpecificInterface getInterface(EvType evType) {
	return components.get(evType.toString());
    }

}
