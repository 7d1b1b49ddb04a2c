/*
 * Supplies event descriptions by delegating to a SystemEventHandler's format method, which fills
 * the catalog description's placeholders from the event's fields.
 */
package com.cisco.smx.systemevent;

import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.regenerate.EventTypeSpecificInterface;

public class SystemEventTypeSpecific implements EventTypeSpecificInterface {
	SystemEventHandler systemEventHandler = null;
	
	public SystemEventTypeSpecific(SystemEventHandler systemEventHandler) {
		this.systemEventHandler = systemEventHandler;
	}
	 
	@Override
	public String getDescription(Event ev) {
		// Without a handler the description is null, not an empty string.
		if(null == systemEventHandler)
			return null;
		else
			return systemEventHandler.format(ev);
	}

}
