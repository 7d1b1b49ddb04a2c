/*
 * Runs a loop that reads events until the inherited stop flag is set, and checks each non-null
 * event against a numeric constraint. The constructor builds that constraint once: it matches only
 * events whose "Ev_TypeId" field equals _evTypeId.
 */
package com.cisco.smx.reporting.monitor;

import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint;
import com.cisco.smx.eventing.event.fields.constraint.NumericConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringEvReader extends EvEventReader<Event> {
	private static Logger logger = LoggerFactory.getLogger(MonitoringEvReader.class);
	private NumericConstraint _constraint;
	private long _evTypeId = 28;
	private void createCriteria() {
		String name = "Ev_TypeId"; 
        EvFieldCatalog _catalog     = EvFieldCatalog.getInstance();
		EvFieldDef evDef = _catalog.getEvFieldDefByName( name );
		long id = evDef.getId();
		// The field id and value type come from the catalog definition, so the constraint compares
		// the event's own type field.
		_constraint = new NumericConstraint(id, FieldConstraint.Inclusion.INCLUDE, _evTypeId, evDef.getType());
	}
	
	public MonitoringEvReader(String name) {
		super(name);
		// Field initializers run before this body, so _evTypeId is already 28 when the constraint
		// is built.
		createCriteria();
	}
	
	@SuppressWarnings("unchecked")
	public void run()
	{
		try {
			while (!stop) {
				Event eObj = getEvent();
				// Null events are skipped and the loop polls again.
				if (null != eObj) {
					processEvent(eObj);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the loop, so the shutdown message below is logged.
			logger.info("Interrupt received in ReportEngineManager(stopping thread)");
			logger.error(e.getMessage());
		}
		logger.info("Shutting down ReportEngineManager");

	}
	
	public void processEvent(Event eObj)
	{
		if (_constraint.match(eObj)) {
		}
	}
}
