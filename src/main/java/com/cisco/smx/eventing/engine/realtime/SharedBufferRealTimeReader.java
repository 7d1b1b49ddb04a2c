/*
 * Runs on its own thread, pulling events from a single PULL input port and keeping those that
 * match its constraints in a bounded circular queue, while counting severity-8 events in its
 * statistics. Callers drain or peek that queue through retrieveEvents, which also refreshes the
 * retrieve time and derives events-per-second rates from the counter change since the previous
 * call. RealTimeManager reads getLastEventRetrieveTime to purge idle readers and calls setStop
 * before interrupting the thread.
 */
package com.cisco.smx.eventing.engine.realtime;

import com.cisco.smx.common.util.CircularFifoQueue;
import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.component.EvPort;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared buffer reader to retrieve real time updates.
 * 
 * This class iterates over the shared buffer and adds the result on a internal queue. Every time the 
 * user requests a number of events, they are taken (or peeked) from the queue.
 * 
 *
 */
public class SharedBufferRealTimeReader  extends EvEventReader<Event> {
	private long _lastEventAddTime = 0;
	/**
	 * Starts at construction time, so a reader that is never polled is treated as fresh until the
	 * purge interval has elapsed since creation, and the first rate covers the time since
	 * creation.
	 */
	private long _lastEventRetrieveTime = System.currentTimeMillis();

	private boolean _stop = false;
	protected CircularFifoQueue<Event> _queue = null;
	
	private static final String _clazz = SharedBufferRealTimeReader.class.getName();
	private static Logger logger = LoggerFactory.getLogger(SharedBufferRealTimeReader.class);
	private int _defaultRequestSize = RealTimeManager.DEFAULT_REQUEST_SIZE;	
	/**
	 * Counter snapshots from the previous retrieveEvents call; each rate is computed from the
	 * difference against them.
	 */
	private long _lastTotalCount = 0;
	private long _lastHighCount = 0;

	public SharedBufferRealTimeReader(String name,Integer defaultRequestSize, Integer queueSize, FieldConstraints constraintList) {
		this(name);
		this.setConstraints(constraintList);
		if (defaultRequestSize != null) {
			_defaultRequestSize = defaultRequestSize;
		}
    	if (queueSize != null) {
			_queue = new CircularFifoQueue<Event>(queueSize);
		} else {
			_queue = new CircularFifoQueue<Event>(RealTimeManager.DEFAULT_QUEUE_SIZE);
			logger.debug("Creating RT queue with default size: " + _queue.size());
		}

	}
	
	/**
	 * Builds the one inbound PULL port that getEvent reads from.
	 */
	private SharedBufferRealTimeReader(String name) {
		 super(name);
		 CopyOnWriteArrayList<EvPort<Event>> portList = new CopyOnWriteArrayList<EvPort<Event>>();
	     EvPort<Event> inputPort = new EvPort<Event>(this, Port.PORT_IN.ordinal(), name + "_inputport", EvPort.Type.PULL, EvPort.Direction.IN);
	     portList.add(inputPort);
	     setPorts(portList);
	}

        @Override
        public void run() {
    	try {
				((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventHighPriority(EvStatistics.Op.SET, 0L);
				preloadQueue();
				while (!_stop) {
						try {
								Event event = getEvent();
							
								if (null != event) {
										if (matchesConstraints(event)) {
												_lastEventAddTime = System.currentTimeMillis();
												_queue.put(event);
												
										}
										// Counted whether or not the event matched the
										// constraints, so the high rate reflects all traffic the
										// reader saw.
										if (event.getNormalizedSeverity() == 8) {
												((EvComponentStatistics) getStatistics(EvComponentStatistics.class)).setEventHighPriority(EvStatistics.Op.ADD, 1L);
										}
								}
					} catch (InterruptedException ex) {
						logger.debug("Reader Stopping from Interrupt: " + this.name);
					} catch (Exception e) {
						logger.error("Exception:" + e.getMessage());
					}
				}
				 logger.info("RealTimeReader graceful shutdown: " + this.name);
		} catch (Exception ex) {
			logger.error("RealTimeReader ungraceful shutdown: " + this.name);			
			logger.error("Exception:" + ex.getMessage());
		}
        }

        // hook for preloading events that should have arrived before you were instantiated, eg: from store
        protected void preloadQueue() {
        }
            
        public RealTimeEventData retrieveEvents(int numEvents, boolean peek) {
        	long lastTimeCallThis = _lastEventRetrieveTime;
    		_lastEventRetrieveTime  = System.currentTimeMillis();
    		long epsTotal = 0;
    		long epsHigh = 0;
    		// Guards the division: two calls within the same millisecond leave both rates at 0 and
    		// keep the previous snapshots.
    		if (_lastEventRetrieveTime - lastTimeCallThis > 0) {
    			long totalCount = this.getEvCount();
    			long highCount = ((EvComponentStatistics)getStatistics(EvComponentStatistics.class)).getEventHighPriority();
    			long timeDif = _lastEventRetrieveTime - lastTimeCallThis;
    			// Multiplying before dividing keeps integer precision, e.g. 500 new events over
    			// 250 ms gives 1000*500/250 = 2000 per second.
    			epsTotal = 1000 * (totalCount - _lastTotalCount)/timeDif; 
    			epsHigh = 1000 * (highCount - _lastHighCount)/timeDif; 
    			
    			_lastTotalCount = totalCount;
    			_lastHighCount = highCount;
    		}
    		
    		RealTimeEventData eventData = new RealTimeEventData();
    		eventData.timestamp = _lastEventRetrieveTime;
    		eventData.totalEPS = epsTotal;
    		eventData.hightEPS = epsHigh;
    		// Peek leaves events queued for the next call, while get removes them; either way the
    		// call counts as activity for purging.
    		eventData.events = peek ? _queue.peek(numEvents) : _queue.get(numEvents);
        	return eventData;
        }
        
        public RealTimeEventData retrieveEvents(boolean peek) {
        	return retrieveEvents(_defaultRequestSize,peek);
        }
        
        public int getSize() {
        	return _queue.size();
        }
        
        @Override
        public synchronized void setStop() {
    		_stop = true;
    	}
        
        public long getLastEventAddTime() {
        	return _lastEventAddTime;
        }
        
        public long getLastEventRetrieveTime() {
        	return _lastEventRetrieveTime;
        }
        
        public static class RealTimeEventData {
        	public long timestamp;
        	public long totalEPS;
        	public long hightEPS;
        	public List<Event> events;
        }
}
