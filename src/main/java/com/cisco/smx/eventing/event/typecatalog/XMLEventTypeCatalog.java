/*
 * Holds an event-type catalog that JAXB binds from an EventTypeCatalog element, with its event
 * types and virtual-field definitions, and answers lookups by event-type ID and by name. Its
 * lookup maps (ID to type, ID to display name, ID to display action, name to virtual field) are
 * built lazily from the two queues, and mergeCatalog drops them so they rebuild on next use.
 * setVirtualFields must run before the static methods, because it fills the static map of common
 * virtual fields that they read. populateVirtualField computes a virtual field's value on a record
 * from its argument fields, computing any virtual arguments first by recursion.
 */
package com.cisco.smx.eventing.event.typecatalog;

import com.cisco.smx.common.util.StringUtils;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.conditions.ConditionMatcher;
import com.cisco.smx.eventing.event.fields.operators.ConditionalSetException;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "EventTypeCatalog")
public class XMLEventTypeCatalog implements EventTypeCatalog {
	private static Logger logger = LoggerFactory
			.getLogger(XMLEventTypeCatalog.class);

	@XmlAttribute(name = "name")
	String _name = "";

	@Override
	public String getName() {
		return _name;
	}

	@XmlAttribute(name = "targetEvType")
	String targetEventType = "";

	public String getTargetEvType() {
		return targetEventType;
	}

	@XmlAttribute(name = "systemEvents")
	boolean mSystemEvents = false;

	/**
	 * When true, shouldExcludeFromReports returns true for every ID, whatever the per-type flag
	 * says.
	 */
	@XmlAttribute(name = "excludeFromReports")
	boolean mExcludeFromReports = false;

	/**
	 * JAXB fills both queues and mergeCatalog extends them; the lazy maps below are derived from
	 * them.
	 */
	@XmlElement(name = "EventType")
	PriorityQueue<XMLEventType> _XMLEventTypes = new PriorityQueue<XMLEventType>();

	@XmlElement(name = "VirtualFieldType")
	PriorityQueue<XMLEventVirtualFieldType> _XMLVirtualFields = new PriorityQueue<XMLEventVirtualFieldType>();

	/**
	 * Appends the other catalog's types and virtual fields, then clears the derived maps so the
	 * next lookup rebuilds them from the combined queues; the static common-field map is left as
	 * it is.
	 */
	public void mergeCatalog(XMLEventTypeCatalog catalog) {
		_XMLEventTypes.addAll(catalog._XMLEventTypes);
		_XMLVirtualFields.addAll(catalog._XMLVirtualFields);

		// recreate id maps (lazy)
		_virtualFieldTypeMap = null;
		_eventIDEventTypeMap = null;
		_eventTypeId2NameMap = null;
		_eventTypeId2ActionMap = null;
	}

	/**
	 * Lazy caches derived from the queues; null means not yet built.
	 */
	private HashMap<String, XMLEventVirtualFieldType> _virtualFieldTypeMap;

	private HashMap<Long, XMLEventType> _eventIDEventTypeMap;

	private HashMap<Long, String> _eventTypeId2NameMap;

	private HashMap<Long, String> _eventTypeId2ActionMap;

	/**
	 * Builds the name map once, checking again under the lock so concurrent callers build it only
	 * once; a later definition with the same name replaces an earlier one.
	 */
	private void populateVirtualFieldTypeMap() {
		if (_virtualFieldTypeMap == null) {
			synchronized (this) {
				if (_virtualFieldTypeMap == null) {
					_virtualFieldTypeMap = new HashMap<String, XMLEventVirtualFieldType>();
					for (XMLEventVirtualFieldType vf : _XMLVirtualFields) {
						_virtualFieldTypeMap.put(vf.getName(), vf);
					}
				}
			}
		}
	}

	public boolean isVirtualField(String name) {
		populateVirtualFieldTypeMap();
		return _virtualFieldTypeMap.containsKey(name);
	}

	public XMLEventVirtualFieldType getVirtualFieldType(String name) {
		populateVirtualFieldTypeMap();
		return _virtualFieldTypeMap.get(name);
	}

	public Map<String, ? extends EventVirtualFieldType> getVirtualFieldTypes() {
		populateVirtualFieldTypeMap();
		return _virtualFieldTypeMap;
	}

	/**
	 * Returns false for an ID not in the catalog unless the catalog-level flag is set.
	 */
	public boolean shouldExcludeFromReports(long eventTypeId) {
		// If the whole Event Type Catalog is excluded from reports
		// or this asset event is excluded
		if (mExcludeFromReports) {
			return true;
		}

		XMLEventType eventType = getEventTypeFromID(eventTypeId);
		if (eventType != null) {
			return eventType.excludeFromReports;
		} else {
			return false;
		}
	}

	/**
	 * Builds the ID map on first use, without locking.
	 */
	private HashMap<Long, XMLEventType> getEventTypeMap() {

		long lastID = -1;
		if (_eventIDEventTypeMap == null) {
			_eventIDEventTypeMap = new HashMap<Long, XMLEventType>();

			for (XMLEventType evt : _XMLEventTypes) {
				// A type whose ID equals the one visited just before it is logged and not stored,
				// so the earlier type keeps that ID.
				if (lastID != evt.getID()) {
					_eventIDEventTypeMap.put(evt.getID(), evt);
					lastID = evt.getID();
				} else {
					XMLEventType oldEvt = _eventIDEventTypeMap.get(evt.getID());
					logger.info("Duplicate EventType id's: [" + evt.getID()
							+ "]" + evt.getName() + ":" + oldEvt.getName());
				}
			}
		}
		return _eventIDEventTypeMap;
	}

	public XMLEventType getEventType(long lid) {
		Map<Long, XMLEventType> eventTypeMap = getEventTypeMap();
		return eventTypeMap.get(lid);
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	@Override
	public Iterable<? extends EventType> getEventTypes() {
		return getEventTypeMap().values();
	}

	@Override
	public XMLEventType getEventTypeFromID(long id) {
		return getEventTypeMap().get(id);
	}

	/**
	 * Maps each ID to its display name, falling back to the type name split into words by
	 * StringUtils.toWords when the display name is null or empty.
	 */
	private HashMap<Long, String> getEventTypeIdNameMap() {

		synchronized (this) {
			if (_eventTypeId2NameMap == null) {
				_eventTypeId2NameMap = new HashMap<Long, String>();

				HashMap<Long, XMLEventType> types = getEventTypeMap();

				for (XMLEventType type : types.values()) {
					String displayName;
					if (type._displayName != null
							&& !type._displayName.isEmpty()) {
						displayName = type._displayName;
					} else {
						displayName = StringUtils.toWords(type._name);
					}

					_eventTypeId2NameMap.put(type.getID(), displayName);
				}
			}
		}

		return _eventTypeId2NameMap;
	}

	/**
	 * Follows the same pattern as the name map, but a missing or empty display action maps to an
	 * empty string, so an ID known to the catalog never yields null here.
	 */
	private HashMap<Long, String> getEventTypeIdActionMap() {

		synchronized (this) {
			if (_eventTypeId2ActionMap == null) {
				_eventTypeId2ActionMap = new HashMap<Long, String>();

				HashMap<Long, XMLEventType> types = getEventTypeMap();

				for (XMLEventType type : types.values()) {
					String displayAction;
					if (type._displayAction != null
							&& !type._displayAction.isEmpty()) {
						displayAction = type._displayAction;
					} else {
						displayAction = "";
					}

					_eventTypeId2ActionMap.put(type.getID(), displayAction);
				}
			}
		}

		return _eventTypeId2ActionMap;
	}

	/**
	 * Resolves virtual-field names to field-definition IDs through the given catalog. It first
	 * rebuilds the static common map from every definition of type common, then gives each event
	 * type a map of the virtual fields among its own field types, keyed the same way.
	 */
	public void setVirtualFields(EvFieldCatalog catalog) {
		Map<String, ? extends EventVirtualFieldType> vfTypes = getVirtualFieldTypes();

		// Each call replaces the static map with a new one, so the last catalog to call this
		// decides the common fields for all callers.
		commonVfs = new HashMap<Integer, EventVirtualFieldType>();
		for (EventVirtualFieldType vfType : _XMLVirtualFields) {
			EvFieldDef fieldDef = catalog.getEvFieldDefByName(vfType.getName());
			if (vfType.isCommon()) {
				commonVfs.put(fieldDef.getId(), vfTypes.get(vfType.getName()));
			}
		}

		for (XMLEventType evt : _XMLEventTypes) {
			HashMap<Integer, EventVirtualFieldType> vfs = new HashMap<Integer, EventVirtualFieldType>();
			for (EventFieldType field : evt.getFieldTypes()) {
				if (vfTypes.containsKey(field.getName())) {
					EvFieldDef fieldDef = catalog.getEvFieldDefByName(field
							.getName());
					vfs.put(fieldDef.getId(), vfTypes.get(field.getName()));
				}
			}
			evt.setVirtualFieldTypes(vfs);
		}
	}

	/**
	 * Shared by every catalog instance; null until setVirtualFields runs, and the static methods
	 * below read it without a check.
	 */
	private static HashMap<Integer, EventVirtualFieldType> commonVfs;

	/**
	 * Populates each common virtual field on the record, passing the common map so that their
	 * arguments are resolved among common fields.
	 */
	public static void populateCommonVirtualFields(Event record) {
		for (EventVirtualFieldType vFieldType : commonVfs.values()) {
			XMLEventTypeCatalog.populateVirtualField(record, vFieldType,
					commonVfs);
		}
	}

	/**
	 * Returns the field already on the record if there is one; otherwise computes it with the
	 * definition's operator and adds it to the record. Returns null when the name is not in the
	 * global field catalog, an Event fails the condition, arguments are missing beyond what the
	 * operator allows, or the operator throws.
	 */
	public static EvField populateVirtualField(QueryRecord record,
			EventVirtualFieldType vf,
			Map<Integer, ? extends EventVirtualFieldType> virtualFieldTypes) {
		String fieldName = vf.getName();
		logger.debug("populateVirtualField - virtual-field name=" + fieldName);
		final EvFieldCatalog catalog = EvFieldCatalog.getInstance();
		EvFieldDef fieldDef = catalog.getEvFieldDefByName(fieldName);
		if (fieldDef == null) {
			logger.error("Could not find " + fieldName + " in catalog, skipping");
			return null;
		}

		EvField field = null;
		if ((field = record.getPopulatedVirtualField(fieldDef.getId())) != null) {
			return field;
		}

		field = fieldDef.getType().getInstance(fieldDef.getId());
		field.setVirtual(true);		// mark as virtual field immediately

		FieldOperator operator = vf.getOperator();

		// Conditions are checked only for Event records; other QueryRecord kinds skip the
		// condition.
		if (record instanceof Event) {
			Event event = (Event) record;
			ConditionMatcher condition = vf.getConditionClass();
			if (condition != null
					&& !condition.matches(event, vf.getConditionFields())) {
				return null;
			}
		}

		List<Integer> argumentIds = vf.getArgumentFieldIds(catalog);
		boolean allArgsPresent = true;
		boolean anArgPresent = false;

		ArrayList<QueryField> arguments = null;
		if (argumentIds != null) {
			arguments = new ArrayList<QueryField>(argumentIds.size());
			for (Integer argFieldId : argumentIds) {
				QueryField argField = record.getField(argFieldId);
				// A missing argument that is itself virtual is computed first, recursing through
				// this method with the same map.
				if (argField == null
						&& isVirtualField(argFieldId, catalog,
								virtualFieldTypes)) {
					argField = populateVirtualField(record, argFieldId,
							catalog, virtualFieldTypes);
				}
				if (argField != null) {
				    arguments.add(argField);
				    anArgPresent = true;
	            } else {
	                // Example: arguments [a, b, c] with b missing give [a, null, c] when ordering
	                // is required and [a, c] otherwise; either way allArgsPresent becomes false.
	                if (operator.requireArgOrdering()) {
	                    arguments.add(null); // add null placeholder to preserve order
	                }
	                allArgsPresent = false;
	            }
			}
		}

		// Continuing the example, the field is skipped only if the operator requires all fields
		// for these values; had a, b and c all been missing, it would be skipped regardless. With
		// no argument fields defined, arguments stays null and the operator still runs.
		if (!allArgsPresent && (operator.requireAllFields(vf.getValues()) || !anArgPresent)) {
			return null;
		}

		// The field is added to the record only after the operator succeeds.
		try {
			operator.operate(field, arguments, vf.getValues());
			record.addVirtualField(field);
		} catch (ConditionalSetException e) {
			return null;
		} catch (Exception e) {
			logger.warn("Skipping field: " + field.getFieldName(), e);
			logger.error("Exception:" + e.getMessage());
			return null;
		}
		return field;
	}

	/**
	 * Returns null for an ID absent from the given map, even if that ID is a common virtual field.
	 */
	private static QueryField populateVirtualField(QueryRecord record, int fieldId,
			EvFieldCatalog catalog,
			Map<Integer, ? extends EventVirtualFieldType> _virtualFieldTypes) {
		if (!_virtualFieldTypes.containsKey(fieldId)) {
			return null;
		}
		return populateVirtualField(record,
				_virtualFieldTypes.get(Integer.valueOf(fieldId)),
				_virtualFieldTypes);
	}

	private static boolean isVirtualField(int id, EvFieldCatalog catalog,
			Map<Integer, ? extends EventVirtualFieldType> _virtualFieldTypes) {
		// it could be a virtual field that should be populated, or it's a
		// common virtual field that is already populated
		return _virtualFieldTypes.containsKey(id) || commonVfs.containsKey(id);
	}

	/**
	 * Returns null when the ID is not a common virtual field; otherwise populates it, resolving
	 * arguments against the common map.
	 */
	public static EvField populateCommonVirtualField(QueryRecord record,
			int fieldId, EvFieldCatalog catalog) {
		if (!commonVfs.containsKey(fieldId)) {
			return null;
		}
		return populateVirtualField(record, commonVfs.get(Integer
				.valueOf(fieldId)), commonVfs);
	}

	public static boolean isCommonVirtualField(int id) {
		return commonVfs.containsKey(id);
	}

	public String getFalconEventName(long eventId) {
		return getCatalogEventName(eventId);
	}

	/**
	 * Returns null for an ID the catalog does not know.
	 */
	public String getCatalogEventName(long eventId) {

		populateVirtualFieldTypeMap();

		return getEventTypeIdNameMap().get(eventId);
	}

	public String getFalconEventAction(long eventId) {

		populateVirtualFieldTypeMap();

		return getEventTypeIdActionMap().get(eventId);
	}

	/**
	 * Scans the display-name map linearly and ignores case, so a type with no display name is
	 * found by its worded form. When two IDs share a name, the one met first in HashMap iteration
	 * order wins; EvTypeIdUtils.INVALID_EVENT_ID is returned when none matches.
	 */
	public long getFalconEventTypeId(String eventName) {

		populateVirtualFieldTypeMap();

		for (Map.Entry<Long, String> mapEntry : getEventTypeIdNameMap()
				.entrySet()) {

			if (mapEntry.getValue().equalsIgnoreCase(eventName)) {
				return mapEntry.getKey();
			}

		}

		return EvTypeIdUtils.INVALID_EVENT_ID;
	}
}
