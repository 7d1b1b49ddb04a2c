/*
 * Turns firewall health poll results into Event objects: one event for the device-level data and
 * one for each interface row. At construction it loads the HPM event type catalog and a class-path
 * properties file that maps event field IDs to getter names, and builds a map from event type ID
 * to the field IDs and getters that type carries. When an event is built, each getter is called by
 * reflection on the data object, and a usable result is converted into a field and added to the
 * event. One lazily created instance is shared through getInstance.
 */
package com.cisco.smx.reporting.monitor.server.event;

import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.HPMEventPopulator;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.typecatalog.EventFieldType;
import com.cisco.smx.eventing.event.typecatalog.EventType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;
import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWHealthData;
import com.cisco.smx.reporting.monitor.shared.data.firewall.HPMFWIFTableRow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMEventCreator {
	
	private static Logger logger = LoggerFactory.getLogger(HPMEventCreator.class);
	private static HPMEventCreator instance;
	
	private HPMEventPopulator hpmCatalog;
	
	private static String clazz = HPMEventCreator.class.getName();
	private int ASA_HPM_EVENT_TYPE_ID = 2;
	private int ASA_HPM_INERFACE_EVENT_TYPE_ID = 3;
	/**
	 * Index 0 holds the device health event type and index 1 the per-interface type; both are
	 * looked up as keys of the field map built in the constructor.
	 */
	private long[] ASA_HPM_EVENT_TYPE_ID_ARRAY = new long[]{ASA_HPM_EVENT_TYPE_ID, ASA_HPM_INERFACE_EVENT_TYPE_ID};
	/**
	 * Filled once in the constructor; a type ID with no entry produces events without fields.
	 */
	private Map<Long, List<HPMEvFieldMetaData>> asaHpmEvTypeIdFieldsMap; 
	private String methodNamePropsFile = "evFieldMethodName.properties";
	
	
	public HPMEventPopulator getHpmCatalog() {
		return hpmCatalog;
	}


	/**
	 * Replacing the catalog here does not rebuild the field map, which was built from the catalog
	 * loaded in the constructor.
	 */
	public void setHpmCatalog(HPMEventPopulator hpmCatalog) {
		this.hpmCatalog = hpmCatalog;
	}


	public void initialize() {
		logger.debug(clazz, "********* init called");
		
	}



	public List<Event> createASAInterfaceHPMEvent(HPMDataIf hpmData) {
		
		List<Event> interfaceEvents = new ArrayList<Event>();
		// Throws ClassCastException for data that is not firewall health data.
		HPMFWHealthData fwDataObject = (HPMFWHealthData) hpmData;
		Collection<HPMFWIFTableRow> fwInterfaceList = fwDataObject.getIfTableRowList();
		
		if(fwInterfaceList != null && fwInterfaceList.size() > 0){
			
			// Each interface row becomes its own event of the interface type, and all of them
			// carry the poll timestamp of the health data.
			for(HPMFWIFTableRow fwInterfaceObj : fwInterfaceList){
				Event event = createNewEvent(hpmData, ASA_HPM_EVENT_TYPE_ID_ARRAY[1]);
				// The row gets the device ID before its getters run, so a getter for it returns
				// the polled device's ID.
				fwInterfaceObj.setDeviceID(hpmData.getDeviceID());
				populateEvFieldsForEvent(HPMFWIFTableRow.class, fwInterfaceObj, event, ASA_HPM_EVENT_TYPE_ID_ARRAY[1]);
				interfaceEvents.add(event);
			}
			
		}
		
		// Empty, never null, when there are no rows.
		return interfaceEvents;
		
	}
	

	public Event createASAHPMEvent(HPMDataIf hpmData) {
		HPMFWHealthData fwDataObject = (HPMFWHealthData) hpmData;
		Event event = createNewEvent(hpmData, ASA_HPM_EVENT_TYPE_ID_ARRAY[0]);
		populateEvFieldsForEvent(HPMFWHealthData.class, fwDataObject, event, ASA_HPM_EVENT_TYPE_ID_ARRAY[0]);
		return event;
	}

	public void createPollFailedEvent(HPMDataIf data) {
		
	}
	
	
	
	private Event createNewEvent(HPMDataIf hpmData, long id){
		Event event = new Event();
		
		
		// The numeric type ID is combined with the HPM event category; the cast to int keeps the
		// values 2 and 3 used here unchanged.
		event.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.HPM_EVENT, (int)id));
		event.setSeverity((byte)6);
		// The receive time is the poll time, not the time the event is built.
		event.setRecvTime(hpmData.getPollTimeStamp());
		return event;
	}
	
	
	private void populateEvFieldsForEvent(Class<?> voClass, Object fwDataObj, Event event, long evTypeId){
		// The map is keyed by Long, so the long argument is boxed for the lookup.
		List<HPMEvFieldMetaData> evFieldMetaList = asaHpmEvTypeIdFieldsMap.get(evTypeId);
		
		if(evFieldMetaList != null && evFieldMetaList.size() > 0){
			for(HPMEvFieldMetaData fieldMetaData : evFieldMetaList){
				int fieldId = fieldMetaData.getEvFieldId();
				String method = fieldMetaData.getMethodName();
				// Fields with no getter in the properties file are left out and logged at info
				// level.
				if(method != null && method.length() > 0){
					logger.debug(clazz, "Method name specified in properties file: ", method, null);
					EvFieldDef fieldDef = EvFieldCatalog.getInstance().getEvFieldDef(fieldId);
					EvField attribEvField = null;
					try {
						Object value = executeMethodAndGetValue(voClass, fwDataObj, method);
						// Null results and results whose text is blank are left out, so such
						// fields are absent rather than empty.
						if (value == null || value.toString().trim().isEmpty()) {
							logger.debug(clazz, "Value is null for ", fieldDef, ". Not including in event.", null);
						} else {
							logger.debug(clazz, "Value after executing method: "+method+", for evField: "+fieldDef+" is: "+value);
			                if (value instanceof Number) {
			                	Number num = (Number)value;
			                	// Negative numbers are dropped: a getter returning -1 adds no
			                	// field, while 0 is kept.
			                	if (num.doubleValue() < 0d) {
			                		logger.debug(clazz, "Value is a negative for : ", fieldDef,
			                				"; Not including in event. Value: ", value, null);
			                	} else {
			                		attribEvField =  fieldDef.getInstance(value);
			                	}
			                } else {
			                	try {
			                		attribEvField =  fieldDef.getInstance(value);
			                	} catch (Exception ex) {
			                		// A non-numeric value that cannot be converted is dropped only
			                		// for IP address fields; any other conversion error is
			                		// rethrown to the outer catch.
			                		if (fieldDef.getType() == EvFieldDef.EvFieldType.IP_ADDRESS) {
			                			logger.debug(clazz, "Value for field ", fieldDef,
			                					" is not an IP address. Field will be undefined.", null);
			                			attribEvField = null;
			                		} else {
			                			throw ex;
			                		}
			                	}
			                }
			            }
					} catch (Exception e) {
						// A failure in the getter or the conversion leaves out only this field;
						// the remaining fields are still processed.
						logger.warn(clazz, "Execution of method '"+method+"' on '"+voClass+"' failed ", e);
					}
					if (attribEvField != null) {
						event.addField(attribEvField);
					}
				} else {
					logger.info(clazz, "No method name specified in properties file for evField ID = ", fieldId, null);	
				}
			}
		}
	}
	
	private Object executeMethodAndGetValue(Class<?> voClass, Object fwDataObj, String methodName) 
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, 
			IllegalAccessException, InvocationTargetException{
		
		Object value = null;
		// Null parameter types ask for a public no-argument method, inherited ones included; a
		// missing name throws NoSuchMethodException, which the caller logs.
		Method method = voClass.getMethod(methodName, (Class []) null);
		if(method != null){
			value = method.invoke(fwDataObj, (Object []) null);	
		}
		
		return value;
	}
	
	
	
	public static HPMEventCreator getInstance() {
		if(instance == null){
			instance = new HPMEventCreator();
		}
		return instance;
	}
	
	
	
	private HPMEventCreator() {
		
		// The catalog must be loaded before the try block below reads it through hpmCatalog.
		loadHPMEvTypeCatalog();
		
		logger.info(HPMEventCreator.class.getName(),"****** In private constructor");
		asaHpmEvTypeIdFieldsMap  = new HashMap<Long, List<HPMEvFieldMetaData>>();
		// If the file cannot be read this is an empty Properties, so every field gets a null
		// getter name and is skipped when events are built.
		Properties methodForEvFiledProps = loadEvFiledToMethodPropsFile();
		
		try {
			XMLEventTypeCatalog catalog = hpmCatalog.getHPMEventCatalog();
			
			
			
			for (EventType evType : catalog.getEventTypes()) {
				
				XMLEventType hpmEventType = (XMLEventType) evType;
				System.out.println("**** Event Type: " + evType.getName() + ", " + evType.getID() );
				logger.info(clazz, "Caching evFields of: "+evType.getName());
				
				List<HPMEvFieldMetaData> fieldMetaDataList = new ArrayList<HPMEvFieldMetaData>();
				
				for (EventFieldType fieldType : hpmEventType.getFieldTypes()) {
					
					String fieldName = fieldType.getName();
					logger.info(clazz, "EvField: "+fieldName);
					EvFieldDef fieldDef = EvFieldCatalog.getEvFieldDefinitionByName(fieldName);
					// Keys are the field ID in decimal; for example, field ID 12 is looked up as
					// property 12.
					String method = methodForEvFiledProps.getProperty(""+fieldDef.getId());
					HPMEvFieldMetaData fieldMetaData = new HPMEvFieldMetaData(fieldDef.getId(), method);
					fieldMetaDataList.add(fieldMetaData);
				    
				}
				
				
				// One list per event type, in catalog field order, which is the order in which
				// fields are processed for each event.
				asaHpmEvTypeIdFieldsMap.put(evType.getID(), fieldMetaDataList);
				logger.info(clazz, "\n--------------------------------------------------------------------------------\n");
			}
		} catch (FileNotFoundException e) {
			logger.error(clazz, "Failed to read HPM Event Catalog file", e);
		} catch (IllegalArgumentException e) {
			logger.error(clazz, "Failed to process and cache HPM Event Catalog file data", e);
		}
		
	}
	
	
	private void loadHPMEvTypeCatalog(){
		
		// The relative catalog path is passed unchanged to HPMEventPopulator.
		String fileName	= "catalog/HPMEventTypeCatalog.xml";
		this.hpmCatalog = new HPMEventPopulator(fileName);
	}
	
	
	private Properties loadEvFiledToMethodPropsFile(){
		
		Properties props = new Properties();
		InputStream is = null;
		try{
			is = getClass().getClassLoader().getResourceAsStream(methodNamePropsFile);
			if (is == null) {
				throw new FileNotFoundException(methodNamePropsFile);
			}
			props.load(is);
	    }catch(IOException e){
	    	logger.error(clazz, "Failed to read method names properties file", e);
	    }finally{
	    	// Closed in finally so the stream is released whether loading succeeded or failed.
	    	if(is != null){
	    		try {
					is.close();
				} catch (IOException e) {
					logger.error(clazz, "While closing stream when reading method names from properties file", e);
				}
	    	}
	    }
		
		return props;
	}
}
