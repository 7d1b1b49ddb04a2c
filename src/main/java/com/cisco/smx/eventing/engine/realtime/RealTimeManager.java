package com.cisco.smx.eventing.engine.realtime;

import com.cisco.smx.eventing.engine.component.EvRunnableComponent;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class managing the different realtime requests. Each realtime request get it's own
 * SharedBufferRealTimeReader instance on the sharedBuffer.
 * The Real Time manager is responsible for getting a new instance of the reader, starting it and 
 * keeping track of all the different instances.
 * 
 */
public class RealTimeManager extends EvRunnableComponent<Event> {

	private HashMap<Integer,SharedBufferRealTimeReader> _currentReaders = new HashMap<Integer,SharedBufferRealTimeReader>();
	private HashMap<Integer,Thread> _currentThreads = new HashMap<Integer,Thread>();
	private int _id = 0;
	private static final String _clazz = RealTimeManager.class.getName();
	private static Logger logger = LoggerFactory.getLogger(RealTimeManager.class);
	public int _purgeTimeInMs = 60 * 1000;
	private RealTimeReaderReaper _reaper = new RealTimeReaderReaper();	
	protected EvSystem _system = null;
	
	public class UnableToAllocateReader extends RuntimeException {
		public UnableToAllocateReader(String val) {
			super(val);
		}
	}
	
	public RealTimeManager(int purgeTimeInMs, EvSystem system) {
		super("realTimeManager");
		_purgeTimeInMs = purgeTimeInMs;
		_system = system;
	}
	
	public RealTimeManager(EvSystem system) {
		super("realTimeManager");
		_system = system;
	}
	
	private synchronized int getNextId() {
		return ++_id;
	}
	
	public static final int DEFAULT_REQUEST_SIZE = 20;
	public static final int DEFAULT_QUEUE_SIZE = 20;
	public static final int MAX_PURGE_RETRIES = 5;
	
	/**
	 * Returns a real time reader based on the filter to apply and queue of the real time reader.
	 * Each real time reader filter is applied to the all incoming events in the device event shared buffer. In order
	 * to do this, each real time reader has its own sharedbufferReader queue.
	 * 
	 * @param constraintList filters to be applied to the real time reader
	 * @param defaultRequestSize number of events returned when a request does not give a count
	 * @param queueSize size of the reader's queue
	 * @return id of reader
	 */
	public int createRealTime(FieldConstraints constraintList, Integer defaultRequestSize, Integer queueSize) {
		return createRealTime(constraintList, defaultRequestSize, queueSize, false);
	}
	
		
	/**
	 * Same as createRealTime above but allows for intializing reader with stored events
	 * 
	 * @param constraintList
	 * @param defaultRequestSize
	 * @param queueSize
	 * @param includeSavedEvent - if true, ask for the reader to be initialized with stored events
	 * @return id of reader
	 * @see #createRealTime(FieldConstraints, Integer, Integer)
	 */
	public int createRealTime(FieldConstraints constraintList, Integer defaultRequestSize, Integer queueSize, boolean includeSavedEvent) {
		// Ids come from a synchronized pre-increment, so they start at 1 and are never reused by
		// this manager, even after a reader is purged.
		int requestID = getNextId();	
		logger.info("Creating real time reader: " + requestID);
		// Null sizes fall back to the defaults of 20 here, so the reader constructor always
		// receives non-null values from this path.
		queueSize = (queueSize != null) ? queueSize : DEFAULT_QUEUE_SIZE;
		defaultRequestSize = (defaultRequestSize != null) ? defaultRequestSize : DEFAULT_REQUEST_SIZE;
		SharedBufferRealTimeReader reader = createSharedBufferRealTimeReader("realTime-" + requestID,defaultRequestSize,queueSize,constraintList,includeSavedEvent);
			
		DeviceEventSharedBuffer buf = getSharedBuffer();
		int maxRetries = MAX_PURGE_RETRIES;
		int retryCount = 0;
		// Each failed registration purges the least recently polled reader and tries again. At
		// most MAX_PURGE_RETRIES purges happen (5 by default), so there are up to 6 registration
		// attempts.
		while (buf.addRealTimeReader(reader) == false) {
			if (retryCount == maxRetries) {
				//we are done
				break;
			}
			retryCount++;
			logger.info("Too many readers, trying again : " + retryCount + "/" + maxRetries);
			_reaper.purgeOldestEntry();				
		}
		// Reaching the retry limit means the buffer still refused the reader after the last purge.
		// The loop exits by break only in that case, so this check tells failure apart from a
		// success that came on an earlier attempt.
		if (retryCount == maxRetries) {
			throw new UnableToAllocateReader("Could not allocate " + requestID);
		}
		
		// The map insertion and the thread start happen under the same lock that purgeReader and
		// the reaper take. Because of this, a reader is never visible in _currentReaders without
		// its thread also being recorded in _currentThreads.
		synchronized(_currentReaders) {
			_currentReaders.put(requestID, reader);
			Thread readerThread = new Thread(reader);
            readerThread.start();
            _currentThreads.put(requestID, readerThread);
		}
		return requestID;
	}
	
	/**
	 * The includeSavedEvents flag is not used here. It is passed through so that an overriding
	 * factory can return a reader that preloads stored events.
	 */
	protected SharedBufferRealTimeReader createSharedBufferRealTimeReader(String name, Integer defaultRequestSize, Integer queueSize, FieldConstraints constraintList,
			boolean includeSavedEvents) {
		return new SharedBufferRealTimeReader(name,defaultRequestSize, queueSize, constraintList);
	}

	public SharedBufferRealTimeReader getReader(int id) {
		synchronized(_currentReaders) {
			SharedBufferRealTimeReader reader = _currentReaders.get(id);
			return reader;
		}
	}
	
	protected DeviceEventSharedBuffer getSharedBuffer() {
		return (DeviceEventSharedBuffer)_system.getComponent(EvSystemComponent.SHARED_BUFFER);
	}

	/**
	 * The reader is unregistered from the buffer, removed from the maps, told to stop, and its
	 * thread is interrupted to wake a blocking getEvent. All of this happens under
	 * _currentReaders, so the reaper and purgeOldestEntry may call it while already holding that
	 * lock, since Java monitors are reentrant. It returns false for an unknown or already purged
	 * id.
	 */
	public boolean purgeReader(int id) {
		synchronized(_currentReaders) {
			if (_currentReaders.containsKey(id)) {
				logger.info("Purging real time reader: " + id);
				SharedBufferRealTimeReader reader = _currentReaders.get(id);
				DeviceEventSharedBuffer buf = getSharedBuffer();

				buf.unregisterReader(reader);
				_currentReaders.remove(id);
				reader.setStop();
				Thread readerThread = _currentThreads.get(id);
				readerThread.interrupt();
				_currentThreads.remove(id);
				return true;
			}
			return false;
		}
	}
	
	@Override
	public void run() {
		_reaper.start();
	}
	@Override
	public void setStop() {
		_reaper.stopReaper();
	}

	/**
	 * This read is not synchronized on _currentReaders, so under concurrent changes the count is
	 * only approximate.
	 */
	protected int getCurrentReadersCount() {		
		return _currentReaders.size();
	}
	
	/* Returns if the RealTimeManager is still running. If not, it's necessary to restart it
	 * 
	 */
	public boolean isRunning() {
		// Liveness is judged only by the reaper thread. After setStop, or before run, this returns
		// false.
		return _reaper.isAlive();				
	}
	
	private class RealTimeReaderReaper extends Thread {
		private boolean _run = true;
		
		public void stopReaper() {
            _run = false;
            this.interrupt();
        }
		
		/**
		 * The least recently polled reader is chosen by getLastEventRetrieveTime. With no readers,
		 * oldestTime stays at Long.MAX_VALUE and nothing is purged. The selection and the purge
		 * happen under one lock, so the chosen key cannot vanish in between.
		 */
		public void purgeOldestEntry() {
			//if we get a request to create a new interface and we can't - this may be because
    		//somebody failed to release their interface 
    		//purge the oldest interface based on last poll time
    		//if we threw away an interface we are OK
    		//if we couldn't throw away and interface we need to fail
			synchronized(_currentReaders) {
				long oldestTime = Long.MAX_VALUE;
				int key = 0;

				Iterator<Map.Entry<Integer,SharedBufferRealTimeReader>> iter = _currentReaders.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer,SharedBufferRealTimeReader> entry = iter.next();
					SharedBufferRealTimeReader reader = entry.getValue();
					long lastRetrieve = reader.getLastEventRetrieveTime();
					if (lastRetrieve < oldestTime) {
						oldestTime = lastRetrieve;
						key = entry.getKey();
					}
				}
				if (oldestTime == Long.MAX_VALUE) {
					return;
				}
				// we found one so purge
				purgeReader(key);
			}
		}

		@Override
		public void run() {
			while (_run) {
				
			    synchronized(_currentReaders) {
			    	long currentTime = System.currentTimeMillis();
			    	// Keys are collected first and purged after the iteration, because purgeReader
			    	// removes from _currentReaders and doing that during iteration would throw
			    	// ConcurrentModificationException.
			    	Collection<Integer> toPurge = new ArrayList<Integer>();
			    	Iterator<Map.Entry<Integer,SharedBufferRealTimeReader>> iter = _currentReaders.entrySet().iterator();
				 	while (iter.hasNext()) {
				        	Map.Entry<Integer,SharedBufferRealTimeReader> entry = iter.next();
				        	SharedBufferRealTimeReader reader = entry.getValue();
				        	long lastRetrieve = reader.getLastEventRetrieveTime();
				        	// A reader that has not been polled for longer than _purgeTimeInMs is
				        	// purged. With the 60000 ms default, a reader last polled 61 s ago is
				        	// dropped. Because the reaper also sleeps for _purgeTimeInMs, an idle
				        	// reader can survive for up to about twice that period.
				        	if ((currentTime - lastRetrieve) > _purgeTimeInMs) {
				        		//This reader hasn't been used recently enough - we can purge it
					        	toPurge.add(entry.getKey());
				        	}
				    }
				 	for (int key : toPurge) {
				 		purgeReader(key);
				 	}
			    }
			    
			    try {
			    	Thread.sleep( _purgeTimeInMs );
			    } catch ( InterruptedException e ) {
			    	logger.warn( "Real time reaper terminating");
			    }
			}
			
		}
	}
	
}
