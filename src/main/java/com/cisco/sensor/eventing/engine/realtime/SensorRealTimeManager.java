/*
 * Extends the real-time manager with a background reader that keeps buffering events matching the
 * ALL_EVENT_CONDITION system property, so that new session readers can be preloaded with recent
 * events. startBGReader starts a setup thread. That thread waits for the shared buffer and the
 * virtual field populator, builds the background reader, attaches it to the buffer and runs it on
 * its own thread. createSharedBufferRealTimeReader hands that reader to each session reader.
 * createRealTime turns the eventing consumer on for the first reader, and purgeReader turns it off
 * when the reader count drops to zero.
 */
package com.cisco.sensor.eventing.engine.realtime;

import com.cisco.sensor.SensorProcessTaskHelper;
import com.cisco.smx.eventing.engine.component.EvSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.realtime.RealTimeManager;
import com.cisco.smx.eventing.engine.realtime.SharedBufferRealTimeReader;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SensorRealTimeManager extends RealTimeManager {
	
	private static Logger logger = LoggerFactory.getLogger(SensorRealTimeManager.class);
	private final static String _clazz = SensorRealTimeManager.class.getName();
	/**
	 * Set only by the setup thread after all its checks pass, and reset to null if attaching
	 * fails. Session readers created before then receive null and do not preload.
	 */
	protected SharedBufferRealTimeReader backgroundReader = null;
	protected Thread backgroundReaderThread;
	
	private boolean isConsumerEnabled = false;
	
	@Autowired
	SensorProcessTaskHelper processTaskHelper;

	public SensorRealTimeManager(int purgeTimeInMs, EvSystem system) {
		super(purgeTimeInMs, system);
	}
	
	public void startBGReader(){
		// The field is assigned only near the end of the setup thread, so a call made while that
		// thread is still waiting passes this check again.
		if(backgroundReader == null){
			CreateBackgroundRealTimeReader t = new CreateBackgroundRealTimeReader();
			t.start();
		}
		else{
			logger.warn("skipping background reader start as it has started already");
		}
	}

	protected SharedBufferRealTimeReader createSharedBufferRealTimeReader(String name, Integer defaultRequestSize,
			Integer queueSize, FieldConstraints constraintList, boolean includeSavedEvents) {
		SensorSharedBufferRealTimeReader reader = new SensorSharedBufferRealTimeReader(name, defaultRequestSize, queueSize, constraintList);
		reader.setBackgroundReader(backgroundReader);
		reader.setIncludeSavedEvents(includeSavedEvents);
		return reader;
	}
	
	private class CreateBackgroundRealTimeReader extends Thread {
		public void run() {
			int backgroundReaderQueueSize = 100;
			int backgroundReaderMaxRetries = 100;
			int backgroundReaderRetryWaitTime = 3000;
			try {
				// The properties are parsed in order, and a missing or non-numeric one throws
				// NumberFormatException, which skips the rest. For example, if the queue size is
				// set but the retry count is not, the wait time stays at 3000 ms even when its
				// property is set.
				backgroundReaderQueueSize = Integer.parseInt(System.getProperty("BACKGROUND_READER_QUEUE_SIZE"));
				backgroundReaderMaxRetries = Integer.parseInt(System.getProperty("BACKGROUND_READER_MAX_RETRIES"));
				backgroundReaderRetryWaitTime = Integer.parseInt(System.getProperty("BACKGROUND_READER_RETRY_WAIT_TIME_MILLIS"));
			} catch (NumberFormatException e) {
				// use default values when there is no system property 
			}
			if (backgroundReaderQueueSize <= 0) {
				logger.warn("Could not allocate BackgroundRealTimeReader: BACKGROUND_READER_QUEUE_SIZE is smaller than or equal to 0.");
				return;
			}
			
			DeviceEventSharedBuffer sharedBuffer;
			int retryCount = 0;
			// Polls until both components exist or the retry limit is reached; with the defaults
			// this waits up to 100 × 3000 ms, that is 300 s.
			while (((sharedBuffer = getSharedBuffer()) == null || getVirtualFieldPopulator() == null) && retryCount != backgroundReaderMaxRetries) {
				retryCount++;
				logger.info("Shared buffer or virtual field populator is null, trying again : " + retryCount + "/" + backgroundReaderMaxRetries);
				try {
					Thread.sleep(backgroundReaderRetryWaitTime);
				} catch (InterruptedException e) {
					logger.error(_clazz, "exception: ", e);
				}
			}
			// With BACKGROUND_READER_MAX_RETRIES set to 0 the loop never runs and setup gives up
			// here at once.
			if (retryCount == backgroundReaderMaxRetries) {
				logger.warn("Could not allocate BackgroundRealTimeReader: shared buffer or virtual field populator is null.");
				return;
			}
			
			String conditionKey = "ALL_EVENT_CONDITION";
			String condition = System.getProperty(conditionKey);
			if(condition == null) {
				logger.warn("Could not allocate BackgroundRealTimeReader: " + conditionKey + " not available");
				return;
			}
			FieldConstraints constraint = ConstraintHelper.getFilter(condition, false);

			// The queue size serves as both the default request size and the queue capacity.
			backgroundReader = new SharedBufferRealTimeReader("SensorBackgroundReader", backgroundReaderQueueSize, backgroundReaderQueueSize, constraint);
			retryCount = 0;
			// The counter is reset, so attaching gets its own full set of retries; a false return
			// from addRealTimeReader means the buffer refused the reader for now.
			while(!sharedBuffer.addRealTimeReader(backgroundReader) && (retryCount != backgroundReaderMaxRetries)) {
				retryCount++;
				logger.info("Shared buffer is not ready, trying again : " + retryCount + "/" + backgroundReaderMaxRetries);
				try {
					Thread.sleep(backgroundReaderRetryWaitTime);
				} catch (InterruptedException e) {
					logger.error(_clazz, "exception: ", e);
				}
			}
			if (retryCount == backgroundReaderMaxRetries) {
				logger.warn("Could not allocate BackgroundRealTimeReader: shared buffer is not ready.");
				backgroundReader = null;
			} else {
				// allocate a thread for the background real time reader
				backgroundReaderThread = new Thread(backgroundReader);
				backgroundReaderThread.start();
			}			
		}
	}
	
	protected VirtualFieldPopulator getVirtualFieldPopulator(){
		return (VirtualFieldPopulator) _system.getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
	}
	
	@Override
	public int createRealTime(FieldConstraints constraintList, Integer defaultRequestSize, Integer queueSize, boolean includeSavedEvent) {
		int ret = super.createRealTime(constraintList, defaultRequestSize, queueSize, includeSavedEvent);
		//enable eventing consumer if current session enables the first reader
		if (!isConsumerEnabled) {
			logger.info(_clazz, "enabling eventing consumer");
			// The flag holds the call's result, so a failed enable is tried again on the next
			// createRealTime.
			isConsumerEnabled = processTaskHelper.setEventConsumerEnabled(true);
			if (!isConsumerEnabled) {
				logger.error(_clazz, "could not enable eventing consumer");
			}
		}
		return ret;
	}

	@Override
	public boolean purgeReader(int id) {
		//disable eventing consumer if current session does not enable any reader
		boolean isSuccessful = super.purgeReader(id);
		// Disables only after a successful purge leaves no readers. The flag is cleared only when
		// disabling succeeds, so after a failed disable the next createRealTime does not try to
		// enable again.
		if (isSuccessful && getCurrentReadersCount() == 0) {
			logger.info(_clazz, "disabling eventing consumer");
			if (processTaskHelper.setEventConsumerEnabled(false)) {
				isConsumerEnabled = false;
			}
		}
		return isSuccessful;
	}

	@Override
	public void setStop() {
		super.setStop();
		// The background reader is only told to stop; its thread is not joined.
		if (backgroundReader != null)
			backgroundReader.setStop();
		
	}	
}
