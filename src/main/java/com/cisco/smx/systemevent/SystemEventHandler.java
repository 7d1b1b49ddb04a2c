package com.cisco.smx.systemevent;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.eventing.engine.common.SeverityAndThrottling;
import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.engine.component.EvPort;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.typecatalog.EventFieldType;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.EventTypeCatalogLoader;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import global_enums.GlobalEnums.EventProducerId;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

@SuppressWarnings("all")
public class SystemEventHandler extends EvComponent<Event> {
	private static Logger logger = LoggerFactory.getLogger(SystemEventHandler.class);
	public static final String REPL_STR_PREFIX = "%";
	public static final String REPL_STR_SUFFIX = "%";
	private static final String mClazz = SystemEventHandler.class.getName();
	/**
	 * Eagerly created singleton; the private constructor keeps this the only instance, reached
	 * through getInstance().
	 */
	private static SystemEventHandler instance = new SystemEventHandler();

	private List<String> mCatalogFiles = new ArrayList<String>();
	private XMLEventTypeCatalog mCatalog;

	private static final int OUTPUT_PORT_INDEX = 0;
	/**
	 * Daemon timer, so pending retry tasks never keep the JVM alive on exit. Static, so it is
	 * shared with every instance.
	 */
	private static Timer mSystemEventForwardTimer = new Timer(true);

	/** The time (in ms) used to attempt to push an event to the event forwarder
	 * in the calling thread.
	 */
	private static final long mQueueOfferTimeInMs = 10;
	/** The time (in ms) between retries to push an event to the event forwarder in
	 * a separate thread. This time period is used for both the scheduled delay and
	 * the execution interval.
	 */
	private long mQueueOfferRetryTimeInMs = 1000;

	/**
	 * Kept only so shutdown() can cancel tasks; each task removes itself once it cancels, so only
	 * pending retries stay in the list.
	 */
	private List<SystemEventForwarderTask> systemEventForwarderTasks = new CopyOnWriteArrayList<>();

	/**
	 * Retries one event on the timer thread until the port accepts it or the thread is
	 * interrupted, then cancels itself.
	 */
	private class SystemEventForwarderTask extends TimerTask {
		private final Event mEvent;
		private final EvPort<Event> mOutPort;

		/**
		 * Constructor that allows the task specific data to be embedded within the object.
		 *
		 * @param event The event object to push to the forwarder
		 * @param portIndex The port index of the output port we are using for this event type
		 */
		public SystemEventForwarderTask(Event event, int portIndex) {
			mEvent = event;
			mOutPort = getPort(portIndex);
		}

		/**
		 * Attempts to forward the event object again.
		 */
		@Override
		public void run() {
			boolean pushResult = false;
			try {
				// A full port returns false without cancelling, so the task simply tries again on
				// the next period.
				pushResult = mOutPort.tryPush(mEvent,
						mQueueOfferTimeInMs,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				logger.debug(mClazz,
						"InterruptedException caught when attempting to push events to Forwarder." +
						" System event dropped");

				//Logging the exception still loses the system event if we can't push it to forwarder.
				//We want the TimerTask to be cancelled.
				cancel();
				systemEventForwarderTasks.remove(this);
			}
			if (pushResult) {
				// When we were able to successfully push the task, we don't need the TimerTask anymore
				logger.debug(mClazz, "System event pushed to FalconEventForwarder in timer thread");
				cancel();
				systemEventForwarderTasks.remove(this);
			}
		}
	}

	public static SystemEventHandler getInstance() {
		return instance;
	}

	private SystemEventHandler() {
		super("System Event Handler");
	}

	public void initialize() throws FileNotFoundException {
		// Must run before format, buildEvent or processEvent, which dereference mCatalog. Catalog
		// files must be set first.
		mCatalog = EventTypeCatalogLoader.loadCatalogs(mCatalogFiles);
	}

	/**
	 * Expands the type's description template, replacing every %fieldName% with that field's
	 * display string. For example, "Server %host% down" with host=a1 gives "Server a1 down".
	 * Placeholders for fields the event lacks stay literal.
	 */
	public String format(Event ev) {
		EventType eventType = mCatalog
				.getEventTypeFromID(EvTypeIdUtils.getId(ev.getEventTypeId()));
		if (eventType == null) {
			logger.warn(mClazz, "Unknown event type: " + ev.getEventTypeId());
			// Returns an empty string for an unknown type, so callers still log a line.
			return "";
		}
		EvFieldCatalog fieldCatalog = EvFieldCatalog.getInstance();
		StringBuffer desc = new StringBuffer(eventType.getDescription());
		for (EventFieldType fieldType : eventType.getFieldTypes()) {
			EvFieldDef fieldDef = fieldCatalog.getEvFieldDefByName(fieldType
					.getName());
			// A field name missing from the field catalog gives a null fieldDef and throws here.
			EvField field = ev.getField(fieldDef.getId());
			if (field == null) {
				continue;
			}

			String sub = REPL_STR_PREFIX + fieldType.getName()
					+ REPL_STR_SUFFIX;
			// Searches again from the start after each replacement, so a display string containing
			// the placeholder itself would loop forever.
			for (int index = desc.indexOf(sub); index != -1; index = desc
					.indexOf(sub)) {
				desc.replace(index, index + sub.length(),
						field.getDisplayString());
			}
		}
		return desc.toString();
	}

	protected Event buildEvent(EventProducerId evProducerId,
			int systemEventType, Map<Integer, Object> fields) {
		EventType eventType = mCatalog
				.getEventTypeFromID(systemEventType);
		// Throws NullPointerException if the type ID is not in the catalog.
		return buildEvent(evProducerId, systemEventType, eventType.getLevel(), fields);
	}

	protected Event buildEvent(EventProducerId evProducerId,
			int systemEventType, Level level, Map<Integer, Object> fields) {
		Event event = new Event();
		event.setRecvTime(System.currentTimeMillis());
		event.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.SYSTEM,
				systemEventType));
		// Severity is derived from the level passed in.
		event.setSeverity(SeverityAndThrottling.mapLogLevelToSeverity(level));
		event.setEventSrcId(DeviceInventory.getInstance().getLocalDeviceUid());
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		// field id of the event producer
		int fid = EvFieldCatalogConsts.Ev_Producer_Id;
		EvFieldDef fieldDef = catalog.getEvFieldDef(fid);
		EvField field = fieldDef.getType().getInstance(fid,
				evProducerId.getNumber());
		event.addField(field);

		// A null map is allowed and yields an event with only the producer field.
		if (fields != null)
			for (Map.Entry<Integer, Object> entry : fields.entrySet()){
				fieldDef = catalog.getEvFieldDef(entry.getKey());
				field = fieldDef.getType().getInstance(entry.getKey(),
						entry.getValue());
				event.addField(field);
			}
		return event;
	}

	protected void processEvent(Logger logger,EventProducerId evProducerId, int systemEventType, Map<Integer, Object> fields) {

		EventType eventType = mCatalog.getEventTypeFromID(systemEventType);
		// Looks the type up directly, so an unknown systemEventType throws here instead of being
		// logged.
		Event event = buildEvent(evProducerId, systemEventType,
				eventType.getLevel(), fields);
		String description = format(event);
		logger.info(eventType.getLevel() + " - " + systemEventType
				+ " - " + evProducerId.toString() + " - " + description);
		try {
			takeEvent(event, OUTPUT_PORT_INDEX);
		} catch (InterruptedException e) {
			logger.error(mClazz,
					"A system event could not be processed and saved to the event store",
					e);
		}

	}

	/**
	 * Tries to push the event to the output port. If the port does not accept it
	 * in time, a TimerTask is scheduled that retries the push periodically.
	 *
	 * @param event    The event object we need to forward
	 * @param portNum  The port number for this component to forward to.
	 * @return false if interrupted while pushing, true otherwise
	 */
	@Override
	public boolean takeEvent(Event event, int portNum) throws InterruptedException {
		try {
			// Waits at most 10 ms on the caller's thread. Past that, the push is handed off to the
			// timer instead of blocking.
			boolean result = getPort(portNum).tryPush(event, mQueueOfferTimeInMs,
					TimeUnit.MILLISECONDS);
			if (!result) {
				logger.debug(mClazz, "Adding a TimerTask to push system event to FalconEventForwarder");
				SystemEventForwarderTask task = new SystemEventForwarderTask(event, portNum);
				systemEventForwarderTasks.add(task);
				// The first retry comes after one period and then repeats at that same period,
				// 1000 ms by default.
				mSystemEventForwardTimer.schedule(task, mQueueOfferRetryTimeInMs,
						mQueueOfferRetryTimeInMs);
			}
			// True means accepted now or queued for retry, not delivered.
			return true;
		} catch (InterruptedException e) {
			logger.error(mClazz,
					"A system event could not be processed due to an unexpected interruption");
			return false;
		}

	}

	public void logSysEvent(int systemEventType, Map<Integer, Object> fields) {
		processEvent(logger, EventProducerId.EVENTSERVER, systemEventType, fields);
	}

	public void setCatalogFiles(List<String> catalogFiles) {
		mCatalogFiles = catalogFiles;
	}

	public XMLEventTypeCatalog getCatalog() {
		return mCatalog;
	}

	public List<String> getCatalogFiles() {
		return mCatalogFiles;
	}

	/**
	 * Sets the system event forwarder timer task repetition time.
	 *
	 * @param time time in ms after which is tries to offer the system log event to Falcon Event Forwarder
	 */
	void setQueueOfferRetryTime(long time) {
		mQueueOfferRetryTimeInMs = time;
	}

	/**
	 * Sets the timer which is used to execute {@link java.util.TimerTask}
	 *
	 * @param timer System event forwarder timer
	 */
	void setTimer(Timer timer) {
		// The shared static timer is replaced for every instance; tasks already scheduled stay on
		// the old timer.
		mSystemEventForwardTimer = timer;
	}

	public void shutdown() {
		// Cancels pending retries, so their events are dropped.
		for (SystemEventForwarderTask task : systemEventForwarderTasks) {
			if (task != null) {
				task.cancel();
			}
		}
		if (mSystemEventForwardTimer != null) {
			// Once cancelled, the timer rejects further scheduling, so takeEvent after shutdown
			// throws IllegalStateException when a retry is needed.
			mSystemEventForwardTimer.cancel();
		}
	}

}
