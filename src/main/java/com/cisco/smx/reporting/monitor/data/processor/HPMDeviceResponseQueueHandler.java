/*
 * Singleton registry of per-poll processing units, keyed by each collection object's poll key. The
 * first request for a poll key builds a unit seeded from the inventory manager with the derived
 * attributes, value-object keys and command IDs that poll still needs; later requests for that key
 * return the same unit until removeDataProcessingUnit drops it. isDeviceUnderProcessing reports
 * whether any registered poll key belongs to a device by matching the key prefix against the
 * device UID. One start timestamp is kept for timing and is reset on each unit creation.
 */
package com.cisco.smx.reporting.monitor.data.processor;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPMDeviceResponseQueueHandler {
	
    Class<HPMDeviceResponseQueueHandler> clazz = HPMDeviceResponseQueueHandler.class;
	private static Logger logger = LoggerFactory.getLogger(HPMDeviceResponseQueueHandler.class);
	/**
	 * Passed as the OS type to every inventory lookup below, so all units are seeded from the same
	 * inventory sets whatever the device.
	 */
	private int OS_TYPE_ASA = 6;
	private ConcurrentHashMap<String, HPMDeviceDataProcessUnit> deviceProcessUnitMap;
	private HpmInventoryManager invenotryManager;
	/**
	 * Created when the class loads, so getInstance never returns null and the constructor runs
	 * once.
	 */
	private static HPMDeviceResponseQueueHandler dataProcessor = new HPMDeviceResponseQueueHandler();
	private long startTime = 0l;

	private HPMDeviceResponseQueueHandler() {

	    //Map will be keyed with the poll key ..
		deviceProcessUnitMap = new ConcurrentHashMap<String, HPMDeviceDataProcessUnit>();
		invenotryManager = HpmInventoryManager.getInstance();
	}

	public static HPMDeviceResponseQueueHandler getInstance() {
		return dataProcessor;
	}

	/**
	 * Synchronized so two threads asking for the same new poll key cannot both create and register
	 * a unit; the check-then-put below relies on this.
	 */
	public synchronized HPMDeviceDataProcessUnit getDataProcessUnit(HPMDataCollectionObj collectionObj) {
	    HPMDeviceDataProcessUnit unit = null;
	    try {
	        // The device is only used inside the creation branch; if it is null there, the
	        // resulting exception is caught below and null is returned because unit is still null.
	        Model.Device dev = DeviceInventory.getInstance().getDeviceByDeviceId(collectionObj.getDeviceID());
	        unit = this.deviceProcessUnitMap.get(collectionObj.getPollKey());
	        if (unit == null) {
	            HPMDeviceDataProcessUnit processUnit = new HPMDeviceDataProcessUnit();
	            processUnit.setDeviceID(collectionObj.getDeviceID());
	            Collection<String> derivedAttributeKeys = new ArrayList<String>();
	            derivedAttributeKeys.addAll(invenotryManager.getKeyList(invenotryManager.getChildComplexDerivedAttributes(OS_TYPE_ASA, false)));
	            Collection<String> valueObjectKeys = new ArrayList<String>();
	            // Initialized inventory with global value objects
	            valueObjectKeys.addAll(invenotryManager.getAllValueObjectKeys(OS_TYPE_ASA, false));
	            //If the device is supposed to support VPN status then
	            //All the VPN and HA derived attributes are added as remaining attributes
	            if (dev.getHwType() == Model.Device.Hw_type.ASA && collectionObj.isVpnConfigured()) {
	                // Flag true loads extra attribute and value-object sets, added only for ASA
	                // hardware with VPN configured, on top of the flag-false sets loaded above.
	                derivedAttributeKeys.addAll(invenotryManager.getKeyList(invenotryManager.getChildComplexDerivedAttributes(OS_TYPE_ASA, true)));
	                valueObjectKeys.addAll(invenotryManager.getAllValueObjectKeys(OS_TYPE_ASA, true));
	            }
	            // Derivation of all derived attributes
	            processUnit.addAllremainingDerivedAttributeList(derivedAttributeKeys);
	            Collection<HPMValueObjectKeys> objs = new ArrayList<HPMValueObjectKeys>();
	            for (String key : valueObjectKeys) {
	                // Keys with no matching HPMValueObjectKeys constant are logged and skipped, so
	                // with ten listed keys of which one is unknown the unit tracks nine.
	                if (HPMValueObjectKeys.getKeyEnum(key) == null) {
	                    logger.error(clazz.getName(), "No Value object key defined for " + key);
	                    continue;
	                }
	                objs.add(HPMValueObjectKeys.getKeyEnum(key));
	            }
	            // Derivation of all value object keys
	            processUnit.addAllRemainingValueObjectKeys(objs);
	            processUnit.addAllRemainingCommandList(collectionObj.getCommandList());
	            // The unit is registered only after it is fully seeded, so lookups never see a
	            // half-filled unit.
	            this.deviceProcessUnitMap.put(collectionObj.getPollKey(), processUnit);
	            logger.info(clazz.getName(), new Object[] { "Created new data processunit for " + collectionObj, " Processing unit " + processUnit, null });
	            // A single field shared by all poll keys, so it always holds the creation time of
	            // the most recently created unit.
	            this.startTime = System.currentTimeMillis();
	            logger.info(clazz.getName(), "Processing start time for " + collectionObj + " " + new Date()+" ("+System.currentTimeMillis()+")");
	            return processUnit;
	        }
	    } catch (Exception e) {
	        logger.error(clazz.getName(), "Error during getting processing unit", e);
	    }
	    logger.debug(clazz.getName(), new Object[] { "Returning existing processunit for " + collectionObj, " Processing unit " + unit, null });
	    return unit;
	}
	/**
	 * Logs the total processing time for the given collection object
	 * @param collectionObj
	 */
	public void removeDataProcessingUnit(HPMDataCollectionObj collectionObj) {
	    // Integer division gives whole seconds, so 125400 ms logs 125; removing a poll key that is
	    // not in the map does nothing.
	    logger.debug(clazz.getName(), "Total processing time of "+collectionObj+": "+(System.currentTimeMillis()-this.startTime)/1000+"seconds");
	    this.deviceProcessUnitMap.remove(collectionObj.getPollKey());
	}

	public boolean isDeviceUnderProcessing(Model.Device device){
	    try{
	        Set<String> keySet = this.deviceProcessUnitMap.keySet();
	        for(Iterator iterator = keySet.iterator();iterator.hasNext();){
	            String key = (String)iterator.next();
	            // The UID is turned into a string and matched as a key prefix, so this relies on
	            // poll keys beginning with the device UID; UID 42 matches a key such as "42..." .
	            if(key.startsWith(device.getUid()+""))
	                return true;
	        }
	    }catch(Exception e){
	        logger.error(clazz.getName(), "Error while checking device under processing for device "+device.getNameAddress(),e);
	    }
	    return false;
	}
	@Override
	public String toString() {
	    return "HPMDeviceResponseQueueHandler [deviceProcessUnitMap=" + deviceProcessUnitMap + "]";
	}
}
