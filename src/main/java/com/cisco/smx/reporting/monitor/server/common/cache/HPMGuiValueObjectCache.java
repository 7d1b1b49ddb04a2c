package com.cisco.smx.reporting.monitor.server.common.cache;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.eventing.engine.component.EvComponent;
import com.cisco.smx.eventing.engine.component.EvSystemComponent;
import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.engine.sharedbuffer.SharedBuffer;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;
import com.cisco.smx.reporting.monitor.server.event.HPMEventCreator;
import com.cisco.smx.reporting.monitor.shared.data.HPMDataIf;
import com.cisco.smx.reporting.monitor.shared.data.HPMDevicePollStatus;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.PollStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import model.Model;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom data cache implementation for HPM GUI. Value object cache which stores the data for various application views.
 */
public class HPMGuiValueObjectCache implements HPMDataCacheIf {

    /**
     * Name of the HPM data repository.
     */
    public static final String GUI_VALUE_OBJECT = "guiValueObjectCache";

    private static Logger logger = LoggerFactory.getLogger(HPMGuiValueObjectCache.class);

    /**
     * Used for all devices when listing or removing value object keys.
     */
    public static final int OS_TYPE = 6; // osType for ASA

    // Cache reference
    private Cache cache = null;

    private static final String clazz = HPMGuiValueObjectCache.class.getName();

    /**
     * Create instance of HPMGuiValueObjectCache class.
     */
    protected HPMGuiValueObjectCache() {

    }

	/**
	 * Cache value object against a predefined key. A key will be <deviceID>_<HPMValueObjectKeys> and the given data
	 * will overwrite an existing value object in the cache for the key unless it compares lower than the existing one.
	 *
	 * @param data
	 *            specifies instance of HPMData with value object that is about to be cached.
	 *
	 * @return true if the given valued object is updated properly in the cache, false unless.
	 */
	public boolean cacheValueObject(HPMDataIf data)
	{
	    logger.debug(clazz, "**** Updating cache: ", data, null);
	    // synchronized is needed to ensure that the comparison and update is atomic
	    synchronized (cache)
        {
	        // The key is the device ID, "_", and the key's string form, for example 123456 with
	        // the key's toString.
	        String key = constructKey(data.getDeviceID(), data.getKey());

            // The read happens inside the lock on cache. That makes the compare and put atomic
            // against other calls to this method, though not against other writers of the cache.
            HPMDataIf previousValueObject = getValueObject(data.getDeviceID(), data.getKey());

    		if (previousValueObject == null) {
    		    try {
                    // Events are pushed before the value is stored. If pushing fails, the error is
                    // logged and the value is still cached.
                    createEventsAndWriteToSharedBuffer(data);
    		    } catch (Exception ex) {
    		        logger.error(clazz, "Failed to push the events to shared buffer", ex);
    		    }

    			Element ele = new Element(key, data);
    			cache.putQuiet(ele);
    			return true;
    		}
    		else {
    			// A result of 0 also replaces the entry and emits events again. Only strictly
    			// older data is rejected.
    			int result = data.compareTo(previousValueObject);

    			if (result >= 0) {
    			    try {
    			        createEventsAndWriteToSharedBuffer(data);
    			    } catch (Exception ex) {
    			        logger.error(clazz, "Failed to push the events to shared buffer", ex);
    			    }
    	            Element ele = new Element(key, data);
    				cache.putQuiet(ele);
    				return true;
    			}
    			else {
    			    // Rejected data is neither cached nor turned into events.
    			    return false;
    			}
    		}
		}
	}

	private void createEventsAndWriteToSharedBuffer(HPMDataIf data) {

        // HPMDevicePollStatus values are handled only in this branch and never reach the switch.
        // Status OK returns with no event.
        if (data instanceof HPMDevicePollStatus) {
            HPMDevicePollStatus devPollStatus = (HPMDevicePollStatus)data;
            if (devPollStatus.getStatus() == PollStatus.OK) {
                return;
            }
        } else {
            HPMValueObjectKeys key = data.getKey();
            switch (key) {
            case ASA_HEALTH:
                Event asaHealthEvent = null;
                List<Event> asaInterfaceEvList = null;
                try {
                    asaHealthEvent = HPMEventCreator.getInstance().createASAHPMEvent(data);
                } catch (Exception ex) {
                    logger.error(clazz, "Failed to create ASA health event", ex);
                }

                try {
                    asaInterfaceEvList = HPMEventCreator.getInstance().createASAInterfaceHPMEvent(data);
                } catch (Exception ex) {
                    logger.error(clazz, "Failed to create ASA interface health events", ex);
                }

                // The interface status field is only added when there is a health event and at
                // least one interface event.
                if (asaInterfaceEvList != null && asaInterfaceEvList.size() > 0 && asaHealthEvent != null) {

                    int totalStatusValue = 0;
                    for (Event ifEvent: asaInterfaceEvList) {
                        // Fields that are missing or not a Number add nothing to the total.
                        EvField field = ifEvent.getField(EvFieldCatalogConsts.Interface_Up_Down);
                        if (field != null) {
                            Object value = field.getValue();
                            if (value instanceof Number) {
                                totalStatusValue += ((Number) value).intValue();
                            }
                        }
                    }

                    // Add the interface status field to the ASA event: 1 only if the interface status values add up
                    // to at least the number of interfaces, otherwise 0.
                    int ifStatus = asaInterfaceEvList.size() > totalStatusValue ? 0 : 1;
                    // Example: three interface events with values 1, 1 and 0 sum to 2, which is
                    // less than 3, so the field is 0. Values 1, 1 and 1 give 1.
                    asaHealthEvent.addField(new IntEvField(EvFieldCatalogConsts.Device_Interface_Status, ifStatus));

                }

                if (asaHealthEvent != null) {
                    List<Event> evList = new ArrayList<Event>();
                    evList.add(asaHealthEvent);
                    // The health event is pushed before the interface events.
                    pushEventsToSharedBuffer(evList);
                }

                if (asaInterfaceEvList != null) {
                    pushEventsToSharedBuffer(asaInterfaceEvList);
                }
                break;

            case DEVICE_POLL_STATUS:
                HPMEventCreator.getInstance().createPollFailedEvent(data);
            default:
            }
        }

    }

    private void pushEventsToSharedBuffer(List<Event> evList) {
        EvComponent<? extends QueryRecord> sharedBufferComponent = EvEventSystem.getInstance().getComponent(
                EvSystemComponent.SHARED_BUFFER);

        // If the component is missing or has another type, the events are logged and dropped.
        // Nothing is retried.
        if (sharedBufferComponent != null) {
            if (sharedBufferComponent instanceof DeviceEventSharedBuffer) {
                DeviceEventSharedBuffer sharedBuffer = (DeviceEventSharedBuffer)sharedBufferComponent;
                Iterator<Event> iter = evList.iterator();
                while (iter.hasNext()) {
                    Event event = iter.next();
                    try{
                        // Each event is pushed on its own, so a failure or refusal does not stop
                        // the events after it.
                        boolean pushed = sharedBuffer.takeEvent(event, SharedBuffer.PORT_INPUT);
                        if (pushed) {
                            logger.debug(clazz, "HPM event written to shared buffer. ", event, null);
                        }
                        else {
                            logger.info(clazz, "HPM event could not be written to shared buffer. ", event, null);
                        }
                    } catch (Exception e) {
                        logger.error(clazz,
                                e.getClass().getName() + "while trying to write an HPM event to the shared buffer: "
                                        + e.getMessage());
                    }

                }
            }
            else {
                logger.error(clazz,
                        "Shared buffer component is not derived from expected base class. HPM events discarded.");
            }
        }
        else {
            logger.error(clazz, "Shared buffer component is not defined. HPM events discarded.");
        }
    }

    /**
     * Get a HPMDataIf value object from the cache for given device for passed key.
     *
     * @param deviceID
     *            specifies the device ID for the value object in the cache.
     * @param valueObjectKey
     *            specifies the key of the value object in the cache.
     *
     * @return HPMDataIf value object of the cache for passed device ID and key.
     */
    public HPMDataIf getValueObject(long deviceID, HPMValueObjectKeys valueObjectKey)
    {
        String key = constructKey(deviceID, valueObjectKey);
        return getObject(key);
    }

    /**
     * Get a HPMDataIf value object from the cache for given device for passed key if the value object is collected after
     * passed time stamp.
     *
     * @param deviceID
     *            specifies the device ID for the value object in the cache.
     * @param valueObjectKey
     *            specifies the key of the value object in the cache.
     * @param timeStamp
     *            time in milliseconds.
     *
     * @return HPMDataIf value object of the cache for passed device ID and key.
     */
    public HPMDataIf getValueObjectAfter(long deviceID, HPMValueObjectKeys valueObjectKey, long timeStamp)
    {
        String key = constructKey(deviceID, valueObjectKey);
        return getObjectAfter(key, timeStamp);
    }

    /**
     * Get value objects from cache based on the value object key for all the specified devices in the list
     * passed.
     *
     * @param deviceIDList
     *            specifies the IDs of the devices whose value objects are to be retrieved.
     * @param valueObjectKey
     *            specifies the key to be used for retrieving the value object.
     *
     * @return HashMap with device id, value object retrieved from cache.
     */
    public HashMap<Long, HPMDataIf> getValueObjects(Collection<Long> deviceIDList,
            HPMValueObjectKeys valueObjectKey)
    {
        HashMap<Long, HPMDataIf> map = new HashMap<Long, HPMDataIf>();

        for (long devID : deviceIDList)
        {
            // A device with no cached value still gets an entry, with a null value. Duplicate IDs
            // collapse into one entry.
            map.put(devID, getValueObject(devID, valueObjectKey));
        }
        return map;
    }

    /**
     * Get value objects collected after passed time stamp.
     *
     * @param deviceIDList
     *            specifies the IDs of the devices.
     * @param valueObjectKey
     *            specifies the key to be used for retrieving the value object.
     * @param timeStap
     *            time in milliseconds.
     * @return HashMap with device id, HPMDataIf
     */
    public HashMap<Long, HPMDataIf> getValueObjectsAfter(Collection<Long> deviceIDList,
            HPMValueObjectKeys valueObjectKey, long timeStap)
    {
        HashMap<Long, HPMDataIf> map = new HashMap<Long, HPMDataIf>();

        for (long devID : deviceIDList)
        {
            String key = constructKey(devID, valueObjectKey);
            map.put(devID, getObjectAfter(key, timeStap));
        }
        return map;
    }

    /**
     * Return a collection of value objects cached for given device.
     *
     * @param devID
     *            - specifies the ID of a device.
     *
     * @return collection value objects based on the supported OS type for the device.
     */
    public Collection<HPMDataIf> getAllValueObjects(long devID)
    {
        List<String> valueObjList = getValueObjectKeys(devID);

        // null means the device is unknown. A known device with nothing cached gives an empty
        // list.
        if (valueObjList == null) {
            return null;
        }

        ArrayList<HPMDataIf> dataList = new ArrayList<HPMDataIf>();

        for (String key : valueObjList)
        {
            HPMDataIf data = getObject(constructKey(devID, key));
            if (data != null) {
            dataList.add(data);
        }
        }

        return dataList;
    }

    /**
     * Gets a list containing supported value objects for the given device ID.
     *
     * @param devID
     *            specifies the ID of the device.
     * @return List of supported value objects or null if device for given devID is not available in the inventory
     */
    private List<String> getValueObjectKeys(long devID)
    {
        Model.Device dev = DeviceInventory.getInstance().getDeviceByDeviceId(devID);

        if (dev == null)
        {
            logger.error(clazz, "Device for ID not found " + devID);
            return null;
        }

        // Value object keys are taken for the ASA OS type regardless of the device.
        List<String> valueObjList  = new ArrayList<String>();
        // Only the keys of the given type are listed here. The second argument is false.
        valueObjList.addAll(HpmInventoryManager.getInstance().getAllValueObjectKeys(OS_TYPE, false));
        return valueObjList;
    }

	/**
     * @param cache
     *            the cache to set
     */
    public void setCache(Cache cache)
    {
        this.cache = cache;
    }

    /**
     * @return the cache
     */
    public Cache getCache()
    {
        return cache;
    }

    /**
     * This API enables to clear all the cache entries in HPMGuiValueObjectCache
     */
    public void clearAll()
    {
        cache.removeAll();
    }

    /**
     * Retrieve HPMDataIf object for the specified key.
     *
     * @param key
     *            specifies key of the value object in the cache.
     * @return HPMDataIf object  for the given key.
     */
    private HPMDataIf getObject(String key)
    {
        try
        {
            Element obj = cache.getQuiet(key);
            if (obj == null) {
                return null;
            }

            return (HPMDataIf)obj.getObjectValue();
        }
        catch (Exception e)
        {
            // Any failure, including a value that is not an HPMDataIf, is logged and treated as a
            // missing entry.
            logger.error(clazz, "Error fetching value object for key " + key, e);
        }

        return null;
    }

    /**
     * Retrieves HPMDataIf object collected after the specified time stamp.
     *
     * @param key
     *            specifies key of the value object in the cache.
     * @param timeStamp
     *            specifies time stamp in milliseconds.
     * @return HPMDataIf object collected after specified time stamp or null.
     */
    private HPMDataIf getObjectAfter(String key, long timeStamp)
    {
        try
        {
            Element obj = cache.getQuiet(key);
            if (obj == null) {
                return null;
            }

            // The check is strictly after: a poll time stamp equal to timeStamp returns null.
            if (((HPMDataIf)obj.getObjectValue()).getPollTimeStamp() <= timeStamp) {
                return null;
            }
            else {
                return (HPMDataIf)obj.getObjectValue();
            }

        }
        catch (Exception e)
        {
            logger.error(clazz, "Error fetching value object for key " + key, e);
        }

        return null;
    }

    /**
     * Construct and return key for value object cache.
     *
     * @param devID
     *            specifies the device id.
     * @param valueObjectKey
     *            specifies the value object key.
     *
     * @return key for deviceID and value object key informed.
     */
    private String constructKey(long devID, HPMValueObjectKeys valueObjectKey) {
        String key = devID + "_" + valueObjectKey;
        return key;
    }

    /**
     * Construct and return key for value object cache.
     *
     * @param devID
     *            specifies the device id.
     * @param valueObjectKey
     *            specifies the value object key.
     *
     * @return key for deviceID and value object key informed.
     */
    private String constructKey(long devID, String valueObjectKey) {
        String key = devID + "_" + valueObjectKey;
        return key;
    }

    /**
     * This method will remove all the entries corresponding to deleted device.
     *
     * @param device
     *            the deleted device
     */
    public void removeDeviceEntries(Model.Device device)
    {
        try {

            Collection<String> keyList = new ArrayList<String>(HpmInventoryManager.getInstance().
                    getAllValueObjectKeys(OS_TYPE, false));

            // The poll status entry is removed as well, in addition to the listed value object
            // keys.
            keyList.add(HPMValueObjectKeys.DEVICE_POLL_STATUS.toString());
            logger.debug(clazz, "Request to delete  following keys from the device " + device.getNameAddress()+  " \n" + keyList);

            for(String key : keyList) {
                cache.removeQuiet(constructKey(device.getUid(), key));
            }

            // cache.getKeys lists every key in the cache, not only this device's keys.
            logger.debug(clazz, "GUI Cache entries after deletion ", cache.getKeys().toString(), null);
        }
        catch(Exception e) {
            logger.error(clazz, "Error while removing  deleted device entries "+ device.getNameAddress(), e);
        }
    }

    public void removeVPNValueObjects (Model.Device device) {

        try {
            Collection<String> keyList = null;

            keyList = HpmInventoryManager.getInstance().
                    getAllValueObjectKeys(OS_TYPE, true);
            // With no VPN keys listed, nothing is removed.
            if (keyList == null)
                return;

            logger.debug(clazz, "VPN KeyList to be removed: ", keyList, null);

            for (String key : keyList) {
                // Only the VPN-related keys are removed. The device's other entries stay in the
                // cache.
                cache.removeQuiet(constructKey(device.getUid(), key));
            }
            logger.debug(clazz, "GUI Cache entries after deletion of VPN  ", cache.getKeys().toString(), null);
        }
        catch (Exception e) {
            logger.error(clazz, "Error while updating the vpn entries"+ device.getNameAddress(), e);
        }

    }

}
