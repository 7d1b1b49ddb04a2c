/*
 * Translates between the id values of an event field and their readable names, using a fixed table
 * parsed from an embedded JSON string. The table is parsed at most once into a static array that
 * all instances share. translate finds the table whose idEventName matches the field and returns
 * the name for the field's id. reverseTranslate finds the table whose virtualEventName matches and
 * returns the id for the requested name. On a miss, both log an error: translate returns null and
 * reverseTranslate returns a result with an empty map.
 */
package com.cisco.sensor.event.translators;

import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SfNameIdTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {

	private static Logger logger = LoggerFactory.getLogger(SfNameIdTranslator.class);
	
	private final static String NAME = "SfNameIdTranslator";
	private static final String clazz = SfNameIdTranslator.class.getName();
	
	/**
	 * Stays null until the first instance is constructed, then is read by every instance.
	 */
	private static SfEventInstance[] sfEventInstances = null;
	
	public SfNameIdTranslator()
	{
		// The unlocked check skips the lock once the table is loaded; initMap checks again under
		// its own lock.
		if (null == sfEventInstances) initMap();
	}
	
	private  synchronized void initMap()
	{
		if (null == sfEventInstances)
		{
			String jsonStr = getJsonStr();
			Gson gson = new Gson();
			// Gson binds each JSON object to SfEventInstance by field name, so each
			// translateInstances entry becomes a string-to-string map.
			sfEventInstances = gson.fromJson(jsonStr, SfEventInstance[].class);
		}
	}
	
	private String getJsonStr()
	{
		// Holds two tables: SF_Stats_Id to SF_Stats_Name with ids 1 to 3, and SF_Sensor_Id to
		// SF_Sensor_Name with ids 10, 20 and 30.
		String json = new String(
			"[" + 
				"{" + 
					"\"idEventName\": \"SF_Stats_Id\"," +
					"\"virtualEventName\": \"SF_Stats_Name\"," +
					"\"translateInstances\": [" + 
						"{" +
							"\"idValue\": \"1\"," +
							"\"nameValue\": \"stat1\"" +
						"}," +
						"{" +
							"\"idValue\": \"2\"," +
							"\"nameValue\": \"stat2\"" +
						"}," + 
						"{" +
							"\"idValue\": \"3\"," +
							"\"nameValue\": \"stat3\"" +
						"}" +
					"]" +
				"}," +
				"{" + 
					"\"idEventName\": \"SF_Sensor_Id\"," +
					"\"virtualEventName\": \"SF_Sensor_Name\"," +
					"\"translateInstances\": [" + 
						"{" +
							"\"idValue\": \"10\"," +
							"\"nameValue\": \"sensor10\"" +
						"}," +
						"{" +
							"\"idValue\": \"20\"," +
							"\"nameValue\": \"sensor20\"" +
						"}," + 
						"{" +
							"\"idValue\": \"30\"," +
							"\"nameValue\": \"sensor30\"" +
						"}" +
					"]" +
				"}" +
					
			"]");		
		return json;
	}

	@Override
	public AssignableValue translate(TranslatableField translatableField,
			List<QueryField> args, List<String> values) {
		String virtualFieldName;
		EvField evField = (EvField)translatableField;
		
		// Only the first table whose id field name matches is used. For example, field
		// SF_Sensor_Id with value 20 yields "sensor20".
		for (SfEventInstance sfEventInstance : sfEventInstances)
		{
			if (sfEventInstance.getIdEventName().equals(evField.getFieldName()))
			{
				for (Map<String, String> map : sfEventInstance.getTranslateInstances())
				{
					String idValue = map.get("idValue");
					// The field value is compared through toString, so a numeric 20 matches the
					// string "20".
					if (null != idValue && idValue.equals(evField.getValue().toString()))
					{
						virtualFieldName = map.get("nameValue");
						{
							return new AssignableValue(virtualFieldName);	
						}
					}
				}
				// Once a table matches but no id does, null is returned without looking at the
				// other tables.
				logger.error("Unable to translate " + evField.getFieldName() + ":" + evField.getValue());
				return null;
			}
		}
		logger.error("Unable to translate " + evField.getFieldName());
		return null;
	}

	@Override
	public ReverseFieldTranslationResult reverseTranslate(
			EventVirtualFieldType virtualFieldType, Set<String> values) {

		for (SfEventInstance sfEventInstance : sfEventInstances)
		{
			if (sfEventInstance.getVirtualEventName().equals(virtualFieldType.getName()))
			{
				for (Map<String, String> map : sfEventInstance.getTranslateInstances())
				{
					String nameValue = map.get("nameValue");
					// Only the first element of values is compared, and an empty set makes next()
					// throw. For example, {"stat2"} under SF_Stats_Name gives the map {"stat2" ->
					// "2"}.
					if (null != nameValue && nameValue.equals(values.iterator().next().toString()))
					{
						String idFieldValue = map.get("idValue");
						Map<String, String> retMap = new HashMap<String, String>(); 
						retMap.put(nameValue, idFieldValue);
						return new ReverseFieldTranslationResult(sfEventInstance.getVirtualEventName(), retMap);	
					}
				}
				logger.error("Unable to reverse translate " + virtualFieldType.getName() + ":" + virtualFieldType.getValues().get(0).toString());
				// A miss returns an empty map rather than null, so callers can read the result
				// without a null check.
				return new ReverseFieldTranslationResult(virtualFieldType.getName(), new HashMap<String, String>());
			}
		}
		logger.error("Unable to reverse translate " + virtualFieldType.getName());
		return new ReverseFieldTranslationResult(virtualFieldType.getName(), new HashMap<String, String>());
	}

	@Override
	public String getName() {
		return NAME;
	}

}
