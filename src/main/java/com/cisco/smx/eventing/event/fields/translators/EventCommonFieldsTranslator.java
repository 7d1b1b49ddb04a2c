/*
 * Translates between stored event type ids and event names. translate acts only when the first
 * argument is the event type id field. It decodes the id's EvType with EvTypeIdUtils and takes the
 * name from one of three places: the sensor or Falcon catalog of the virtual field populator
 * component, the system event catalog, or, for ASA syslog, the decoded numeric id.
 * reverseTranslate handles only the event type name field and maps each name back to an id. Both
 * directions return null for fields or types they do not handle.
 */
package com.cisco.smx.eventing.event.fields.translators;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.systemevent.SystemEventHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCommonFieldsTranslator extends
		FieldTranslatorBase implements ReverseFieldTranslator 
{
	private static Logger logger = LoggerFactory.getLogger(EventCommonFieldsTranslator.class);
	private static String name = "eventCommonFieldsTranslator";
	
	@Override
	public AssignableValue translate(TranslatableField field,
			List<QueryField> args, List<String> values) 
	{
		// A null field fails fast with TranslateException instead of producing an empty value.
		if (field == null)
		{
			throw new TranslateException("Nothing to translate.");
		}
		// Only the first argument's field id picks the translation; an empty args list throws
		// IndexOutOfBoundsException.
		int sourceFieldId = args.get(0).getId();
		AssignableValue value;
		switch(sourceFieldId)
		{
		// event type id field
		case EvFieldCatalogConsts.Ev_TypeId :
			{
				Long id = (Long)field.getTranslatableValue();
				EvType type = EvTypeIdUtils.getType(id);
				// Switching on a null EvType throws NullPointerException, so getType must return a
				// type for any id that reaches this point.
				switch(type)
				{
				
					case SENSOR_EVENT :
					{
						// The populator component is looked up from the event system singleton on
						// every call, so it must be registered before any translation runs.
						VirtualFieldPopulator virtualFieldPopulator = (VirtualFieldPopulator)EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
						String eventName = virtualFieldPopulator.getCatalog().getCatalogEventName(id);
						value = new AssignableValue(eventName);
						return value;
						
					}
					case FALCON_EVENT :
					{
						VirtualFieldPopulator virtualFieldPopulator = (VirtualFieldPopulator)EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
						String eventName = virtualFieldPopulator.getCatalog().getFalconEventName(id);
						value = new AssignableValue(eventName);
						return value;
					}
					case ASA_SYSLOG :
					{
						// Syslog events have no catalog name; the id part decoded from the type id
						// is used as the name, in decimal text.
						String eventName = String.valueOf(EvTypeIdUtils.getId(id));
						value = new AssignableValue(eventName);
						return value;
					}
					case SYSTEM :
					{
						// System events use their own catalog, keyed by the int id part rather
						// than the full Long type id.
						int eventId = EvTypeIdUtils.getId(id);
						SystemEventHandler systemEventHandler = SystemEventHandler.getInstance();
						String eventName = systemEventHandler.getCatalog().getFalconEventName(eventId);
						return new AssignableValue(eventName);
					}
					default: break;
				}
			}
		}
		// Other types and source fields other than the event type id end here with null, meaning
		// no translation.
		return null;
	}

	@Override
	public ReverseFieldTranslationResult reverseTranslate(
			EventVirtualFieldType virtualFieldType,
			Set<String> values)
	{
      // The virtual field type is matched to a catalog field definition by its name; only the
      // event type name field has a reverse mapping.
      EvFieldDef fieldDef = EvFieldCatalog.getEvFieldDefinitionByName(virtualFieldType.getName());

		switch (fieldDef.getId()) {
		// event type name field
		case EvFieldCatalogConsts.Event_Type_Name:
			return translateEventTypeNameToEvenTypeId(virtualFieldType, values);
		default:
			break;
		}

		return null;
	}

	@Override
	public String getName() {
		return name;
	}
	
	private ReverseFieldTranslationResult translateEventTypeNameToEvenTypeId(
			EventVirtualFieldType virtualFieldType, Set<String> eventSetName)
	{
	   
      List<String> fieldNameList = virtualFieldType.getArgumentFieldNames();
		
		//We only support one argument
		String translatedFieldName = fieldNameList.get( 0 );
		
		Map<String, String> originalValueToTranslatedValueMap = new HashMap<String, String>();
		
		VirtualFieldPopulator virtualFieldPopulator = (VirtualFieldPopulator)EvEventSystem.getInstance().getComponent(EvSystemComponent.VIRTUAL_FIELD_POPULATOR);
		for (String eventName : eventSetName )
		{
		   // Lookup order is Falcon catalog, then the name parsed as a syslog number, then the
		   // system event catalog. Each later step runs only while the id is still
		   // INVALID_EVENT_ID.
		   long eventTypeId = virtualFieldPopulator.getCatalog().getFalconEventTypeId(eventName);
			if (eventTypeId == EvTypeIdUtils.INVALID_EVENT_ID)
			{
				try
				{
					// A numeric name such as "5" is taken as an ASA syslog id and encoded with the
					// ASA_SYSLOG type.
					int syslogId = Integer.parseInt(eventName);
					eventTypeId = EvTypeIdUtils.getEvTypeId(EvType.ASA_SYSLOG, syslogId);
				}
				catch(NumberFormatException e)
				{
					// A non-numeric name only logs a warning here; the system catalog is still
					// tried next.
					logger.warn("Error mapping event name to event type id"+ eventName);
				}
			}
			if (eventTypeId == EvTypeIdUtils.INVALID_EVENT_ID)
			{
				int sysEventId = (int)SystemEventHandler.getInstance().getCatalog().getFalconEventTypeId(eventName);
				if (sysEventId != EvTypeIdUtils.INVALID_EVENT_ID)
				{
					eventTypeId = EvTypeIdUtils.getEvTypeId(EvType.SYSTEM, sysEventId);
				}
			}
			// Names that match nowhere are still put in the map, with the text of INVALID_EVENT_ID
			// as their value.
			originalValueToTranslatedValueMap.put(eventName, String.valueOf(eventTypeId));
		}
		
		return new ReverseFieldTranslationResult (translatedFieldName,originalValueToTranslatedValueMap );
	}
}
