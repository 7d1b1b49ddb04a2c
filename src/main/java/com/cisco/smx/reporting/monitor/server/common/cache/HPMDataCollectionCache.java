package com.cisco.smx.reporting.monitor.server.common.cache;

import com.cisco.smx.eventing.engine.common.DeviceInventory;
import com.cisco.smx.reporting.monitor.data.processor.HPMDataCollectionObj;
import com.cisco.smx.reporting.monitor.server.common.xml.HpmInventoryManager;

import java.io.Serializable;
import java.util.Collection;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom implementation of a cache for HPM data collection layer. This cache is responsible to maintain the
 * command responses.
 *
 */
public class HPMDataCollectionCache implements HPMDataCacheIf {

    private static Logger logger = LoggerFactory.getLogger(HPMDataCollectionCache.class);
    /**
     * Name of the cache.
     */
    public static final String DATA_COLLECTION_CACHE = "dataCollectionCache";
    private Cache cache = null;

    private Class<HPMDataCollectionCache> clazz = HPMDataCollectionCache.class;

    /**
     * Together with OS_VER_ASA, this fixes which command list removeCurrentPollEntries uses.
     */
    private int OSTYPE_ASA = 6;

    private String OS_VER_ASA = "7.2(0)";


    /**
     * Create an instance of HPMDataCollectionCache class
     */
    protected HPMDataCollectionCache() {

    }

	/**
	 * This api enables to write a command response to cache. The key will be <pollKeyPrefix>_<commandID>, or just
	 * the command ID if no prefix is given.
	 *
	 * @param pollKeyPrefix
	 *            is an unique key of a poll and it is device specific.
	 * @param commandID
	 *            ID of the command.
	 * @param value
	 *            contains the response of the command.
	 */
    public void writeCommandReponse (String pollKeyPrefix, String commandID, String value){

        // Key example: prefix "ABC" and command "1" give "ABC_1". A null prefix gives "1". The
        // same rule is used in every method of this class.
        String key = commandID;

        if (pollKeyPrefix != null) {
        key = pollKeyPrefix + "_" + commandID;
        }
        Element element = new Element(key, value);
        // putQuiet stores the entry without updating statistics or notifying listeners.
        cache.putQuiet(element);

    }

    /**
     * Inquire  the cache for given command response. The key will be <pollKeyPrefix>_<commandID>
     *
     * @param pollKeyPrefix - is an unique key of a poll and it is device specific
     * @param commandID  - ID of the command.
     *
     * @return command response string if cache has it associated for the poll key and command key.
     *     Otherwise null.
     */
    public String readCommandResponse (String pollKeyPrefix, String commandID) {

        String key = commandID;

        if (pollKeyPrefix != null) {
            key = pollKeyPrefix + "_" + commandID;
        }

        // getQuiet reads without updating access statistics or last access time.
        Element element = cache.getQuiet(key);
        if (element == null) {
            logger.error(clazz.getName(), "Resonse not available for command ID "  + key);
            return null;
        }
        // Assumes a String was stored. A value written under the same key by writeObjResponse
        // makes this cast throw ClassCastException.
        String val = (String) element.getObjectValue();
        return val;
    }

    /**
     *  This API enables to remove a command response for the given command ID in cache.
     *  Key will be <pollKeyPrefix>_<commandKey> and if not constructed command key directly will be
     *  used to remove from cache
     *
     * @param pollKeyPrefix - is an unique key of a poll and it is device specific.
     *
     * @param commandKey - ID of the command.
     *
     */
    public void remove (String pollKeyPrefix, String commandKey) {

        String key = commandKey;

        if (pollKeyPrefix != null)  {
            key = pollKeyPrefix + "_" + commandKey;
        }
        cache.removeQuiet(key);
    }

    /**
     * Enables to write a custom object against a key into cache rather than just a string.
     * The key will be <pollKeyPrefix>_<commandID>
     *
     * @param pollKeyPrefix - is an unique key of a poll and it is device specific.
     *
     * @param commandID     ID of the command.
     *
     * @param value  -   an Serializable object to be written to cache against the key built from command ID and poll key prefix.
     */
    public void writeObjResponse (String pollKeyPrefix, String commandID, Serializable value){

        String key = commandID;
        if (pollKeyPrefix != null)  {
            key = pollKeyPrefix + "_" + commandID;
        }
        Element element = new Element(key, value);
        cache.putQuiet(element);

    }

    /**
     * Gets an object from cache for the key which is constructed from commandID + pollKeyPrefix.
     *
     * @param pollKeyPrefix - is an unique key of a poll and it is device specific.
     * @param commandID     ID of the command.
     *
     * @return  the object written to cache is fetched for the key built from command ID and poll key prefix.
     */
    public Object  readObjResponse (String pollKeyPrefix, String commandID) {

        String key = commandID;
        if (pollKeyPrefix != null)  {
            key = pollKeyPrefix + "_" + commandID;
        }
        Element element = cache.getQuiet(key);
        if (element == null) {
            return null;
        }
        return  element.getObjectValue();

    }

    /**
     *
     * Clear cache entries for given polled key and collection object.
     *
     * @param collectionObj - Collection object to be processed for clearing cache after data processing.
     */
    public void removeCurrentPollEntries (HPMDataCollectionObj collectionObj) {

        DeviceInventory.getInstance().getDeviceByDeviceId(collectionObj.getDeviceID());
        // The command list is looked up for the fixed ASA type and version, whatever the device
        // is.
        Collection<HpmInventoryManager.HPMCommand> commandList = HpmInventoryManager.getInstance().getCommandList(OSTYPE_ASA, OS_VER_ASA, collectionObj.getVpnConfigType());

        for (HpmInventoryManager.HPMCommand cmd: commandList) {
            // Must match the key format of writeCommandReponse, with the poll key as prefix.
            // Otherwise entries are not found and stay in the cache.
            String key = collectionObj.getPollKey() + "_" + cmd.getId();
            cache.removeQuiet(key);
        }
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
     * This API enables to clear all the cache entries in HPMDataCollectionCache
     */
    public void clearAll()
    {
        // Removes every entry in this cache, not only the entries of one poll.
        cache.removeAll();
    }

}
