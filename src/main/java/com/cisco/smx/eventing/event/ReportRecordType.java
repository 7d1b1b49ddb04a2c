package com.cisco.smx.eventing.event;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.StringEvField;
import com.cisco.smx.eventing.event.typecatalog.EventFieldType;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.slf4j.event.Level;

/**
 * This class is just a wrapper around a report name.
 */
public class ReportRecordType implements EventType, Comparable<ReportRecordType> {
	
	/**
	 * The report name.
	 */
	String _reportName;
	
	/**
	 * Names of the virtual fields this report can compute; the constructor and populate methods
	 * iterate it, so it must not be null.
	 */
	Set<String> _virtualFieldNames;
	
	/**
	 * The name of the report.
	 */
	EvField _reportNameField;
	
	/**
	 * The event catalog that contains information about fields for each event.
	 * This will include the virtual fields.
	 */
	XMLEventTypeCatalog _eventTypeCatalog;
	
	/**
	 * The map of virtual field ids to their type discriptors for efficient lookups.
	 */
	HashMap<Integer, EventVirtualFieldType> _virtualFieldMap = new HashMap<Integer, EventVirtualFieldType>();
	
	/**
	 * A reference to the field catalog.
	 */
	protected static final EvFieldCatalog CATALOG = EvFieldCatalog.getInstance(); 
	
	
	/**
	 * Creates a report name record type and uses the default virtual field populator to get the catalog.
	 * @param reportName  - The Name of the report.
	 * @param virtualFieldNames - The name of the virtual fields that are needed for the report.
	 */
	public ReportRecordType(String reportName, Set<String> virtualFieldNames) {
		this(reportName, virtualFieldNames, null);
	}
		
		
	
	/**
	 * Creates a report name record type and uses the given virtual field populator to get the catalog.
	 * @param reportName  - The Name of the report.
	 * @param virtualFieldNames - The name of the virtual fields that are needed for the report.
	 * @param virtualFieldPopulator - The virtual fields populator, if null the default populator will be used.
	 */
	public ReportRecordType(String reportName, Set<String> virtualFieldNames,  VirtualFieldPopulator virtualFieldPopulator) {
		_reportName = reportName;
		_virtualFieldNames = virtualFieldNames;
		
		// Every report type shares the catalog field "Report_Id", which holds this report's name
		// as its value.
		EvFieldDef reportFieldDef = CATALOG.getEvFieldDefByName("Report_Id");
		_reportNameField = new StringEvField(reportFieldDef.getId(), reportName);
	
		if (virtualFieldPopulator != null) {
			_eventTypeCatalog = virtualFieldPopulator.getCatalog();
		} else {
			_eventTypeCatalog = getEventTypeCatalog();
		}
		
		// Without a catalog no virtual fields are mapped, and populateVirtualField returns null
		// for every id.
		if (_eventTypeCatalog != null) {
			// create map of virtual field ids to descriptor:
			for (String vfName : _virtualFieldNames) {
				EventVirtualFieldType vfType = _eventTypeCatalog.getVirtualFieldType(vfName);
				EvFieldDef fieldDef = EvFieldCatalog.getInstance().getEvFieldDefByName(vfName);
				// The map is keyed by catalog field id so population can find a virtual field's
				// descriptor without a name lookup.
				_virtualFieldMap.put(fieldDef.getId(), vfType);
			}
		}
	}
	
	/**
	 * Gets the event type catalog, this will include all the virtual field definitions.
	 * @return
	 */
	private static XMLEventTypeCatalog getEventTypeCatalog() {
		VirtualFieldPopulator vfPop = (VirtualFieldPopulator)
				EvEventSystem.getInstance().getComponent(
				EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
		if( vfPop != null ) {
				return vfPop.getCatalog();
		}
		return null;
	}
	
	
	/**
	 * Populate the virtual fields associated with this report for the query record.
	 * @param record The query record for which the vitual field is for.
	 */
	@Override
	public void populateVirtualFields(QueryRecord record) {
		if (_eventTypeCatalog == null) { return; }
		for (String vfName : _virtualFieldNames) {
			// Like populateVirtualField this adds nothing when no catalog was found when this
			// type was built.
			EventVirtualFieldType vfType = _eventTypeCatalog.getVirtualFieldType(vfName);
			EvField vf = XMLEventTypeCatalog.populateVirtualField(record, vfType, _virtualFieldMap);

			if (vf != null) {
				record.addVirtualField(vf);
			}
		}
	}
	
	/**
	 * Populate the virtual field for the query record, efficient as the menthod does the bare minimum.
	 * @param record - the report record to which the virtual field will be added.
	 * @param fieldId - The id of the virtual field.
	 * @return - The populated field, null if nothing was found.
	 */
	@Override
	public EvField populateVirtualField(QueryRecord record, int fieldId) {
		if (_eventTypeCatalog == null){ return null; }
		
		String vfName = CATALOG.getEvFieldDef(fieldId).getName();
		// Ids that are not among this report's virtual fields return null before any catalog
		// lookup.
		if (!_virtualFieldNames.contains(vfName) ) return null;
		
		EventVirtualFieldType vfType = _eventTypeCatalog.getVirtualFieldType(vfName);
		if (vfType == null) return null;
		EvField vf = XMLEventTypeCatalog.populateVirtualField(record, vfType, _virtualFieldMap);
		
		
		if (vf != null) {
			record.addVirtualField(vf);
		}
		return vf;
	}
	
	/**
	 * Returns whether a field is a virtual field and would be populated by this report record type.
	 * @param id - The id of the field.
	 * @return
	 */
	@Override
	public boolean isVirtualField(int id) {
		return _virtualFieldNames.contains(EvFieldCatalog.getInstance().getEvFieldDef(id).getName());
	}
	
	/**
	 * Get the name of the report represented by this record.
	 */
	@Override
	public String getName() {
		return _reportName;
	}

	/**
	 * Returns 0 for unknown
	 */
	@Override
	public long getID() {
		return 0;
	}

	/**
	 * Returns an empty description.
	 */
	@Override
	public String getDescription() {
		return "";
	}
	
	@Override
	public Iterable<? extends EventFieldType> getFieldTypes() {
		return new ArrayList<EventFieldType>();
	}
	
	@Override
	public Level getLevel() {
		return Level.INFO;
	}
	
	public EvField getReportNameField() {
		return _reportNameField;
	}
	
	@Override
	public int compareTo(ReportRecordType other) {
		if( other == null ) {
			// A null other is treated as an empty name, so any non-empty report name sorts after
			// it.
			return _reportName.compareTo("");
		}
		return _reportName.compareTo(other.getName());
	}
}
