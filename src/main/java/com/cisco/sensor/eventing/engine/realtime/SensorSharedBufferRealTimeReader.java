/*
 * A session reader that, before live reading, seeds its queue with events saved by the shared
 * background reader, keeping only those that match its own constraints. The manager sets the
 * background reader and the includeSavedEvents flag after construction. With no background reader,
 * preloading does nothing.
 */
package com.cisco.sensor.eventing.engine.realtime;

import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

public class SensorSharedBufferRealTimeReader extends SharedBufferRealTimeReader {
	
	private SharedBufferRealTimeReader backgroundReader = null;
	private boolean includeSavedEvents = true;
	
	public SensorSharedBufferRealTimeReader(String name,
			Integer defaultRequestSize, Integer queueSize,
			FieldConstraints constraintList) {
		super(name, defaultRequestSize, queueSize, constraintList);
	}
	
	@Override
	protected void preloadQueue() {
		if (backgroundReader != null && includeSavedEvents ) {
			// The saved events are taken from the background reader and then filtered by this
			// reader's constraints before they are queued.
			RealTimeEventData savedEvents = backgroundReader.retrieveEvents(true);
			for (Event e : savedEvents.events) {
				if (matchesConstraints(e)) {
					_queue.put(e);
				}
			}
		}
	}

	public void setBackgroundReader(SharedBufferRealTimeReader backgroundReader) {
		this.backgroundReader = backgroundReader;
	}

	public void setIncludeSavedEvents(boolean includeSavedEvents) {
		this.includeSavedEvents = includeSavedEvents;
	}

}
