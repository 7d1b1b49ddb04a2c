package com.cisco.smx.controlevent;

import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.typecatalog.EventTypeCatalogLoader;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the stream of control events. It queues up control events
 * to be sent to downstream components in the event engine.
 * 
 */

public class ControlEventFactory extends EvComponent<Event>{
	/**
	 * Created eagerly at class load, so getInstance never returns null; the catalog stays unloaded
	 * until setCatalogFileName and then initialize are called on it.
	 */
	private static ControlEventFactory mInstance = new ControlEventFactory();
	// The full path name of this component's catalog XML
	private String mCatalogFileName;
	// The field catalog for this component
	private XMLEventTypeCatalog mCatalog;
	// Port on which control events are pushed
	private static final int OUTPUT_PORT_INDEX = 0;	
	private static final String mClazz = ControlEventFactory.class.getName();
	private static Logger logger = LoggerFactory.getLogger(ControlEventFactory.class);

	/**
	 * Control events are implemented as typed events.  Whenever a control event needs 
	 * to be sent, an event of the corresponding type is configured and added to a port
	 */
	private ControlEventFactory() {
		super("Control Event Factory");
	}

	public static ControlEventFactory getInstance() {
		return mInstance;
	}
	/**
	 * Load the XML catalogs.
	 * @throws FileNotFoundException 
	 */
	public void initialize() throws FileNotFoundException {
		List <String> catalogFileNameList = new LinkedList<String>();
		catalogFileNameList.add(mCatalogFileName);
		// Only the single configured file is loaded; calling this before setCatalogFileName passes
		// a list holding one null entry to the loader.
		mCatalog = EventTypeCatalogLoader.loadCatalogs(catalogFileNameList);
	}
	

	/**
	 * Sends a control event of the specified type.
	 * @param controlEventType
	 * @param fields - a Map keyed off the field's canonicalId. The values are objects intended for the field.
	 * @return the results of pushing the control event on the work queue.
	 * @throws InterruptedException
	 */
	public boolean sendEvent(ControlEventTypeEnum controlEventType, Map<Integer, Object> fields)
			throws InterruptedException {
		Event event = buildEvent(controlEventType, fields);
		if (event == null) {
			// buildEvent as written always returns an event, so this guards overriding subclasses
			// that may return null.
			throw new NullPointerException("Control event was not built");
		}
		logger.info (mClazz, "Sending control event of type ", controlEventType, null);
		// takeEvent stamps the receive time again, so the time set in buildEvent is overwritten by
		// the push time.
		return takeEvent(event, OUTPUT_PORT_INDEX);
	}
	/**
	 * Build a control event with the specified fields.
	 * @param controlEventType
	 * @param fields - a Map keyed off the field's canonicalId. The values are objects intended for the field.
	 * @return the built event
	 */
	protected Event buildEvent(ControlEventTypeEnum controlEventType, Map<Integer, Object> fields) {
		Event event = new Event();
		event.setRecvTime(System.currentTimeMillis());
		// The type id combines the CONTROL category with the enum's numeric id, so enum ids must
		// stay stable for downstream consumers to match.
		event.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.CONTROL, controlEventType.getId()));
		EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		// A null or empty map yields an event with no fields rather than an error.
		if(fields != null && fields.size() > 0) {
			for(Map.Entry<Integer, Object> entry : fields.entrySet()) {
				
				// Every key must be a canonical id known to the field catalog; an unknown key
				// makes fieldDef null and the next line throws.
				EvFieldDef fieldDef = catalog.getEvFieldDef(entry.getKey());
				EvField field = fieldDef.getType().getInstance(entry.getKey(), entry.getValue());	
				event.addField(field);
			}
		}
		return event;
	}

	@Override
	public boolean takeEvent(Event event, int portIndex) throws InterruptedException {
		// Overwrites any earlier receive time, so every event carries the time it entered the
		// port.
		event.setRecvTime(System.currentTimeMillis());
		// Port 0 must exist on this component; the boolean comes straight from the port's push.
		return getPort(portIndex).push(event);
	}

	/**
	 * @param catalogFile The catalogFile to set.
	 */
	public void setCatalogFileName(String catalogFile) {
		this.mCatalogFileName = catalogFile;
	}

	/**
	 * @return Returns the catalogFile.
	 */
	public String getCatalogFileName() {
		return mCatalogFileName;
	}

	/**
	 * @return the mCatalog
	 */
	public XMLEventTypeCatalog getCatalog() {
		return mCatalog;
	}
}
