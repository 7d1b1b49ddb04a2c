package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps up to cacheSize entities by UUID, most recently used first in list; the entry at the tail
 * is evicted first. map and list must always hold the same UUIDs. Not synchronized, so a single
 * thread should own each instance.
 */
public class LRUObjectCache {

    //-----------------------------------------------------------------------
    // Private Constants
    //-----------------------------------------------------------------------

    private static final int DEFAULT_CACHE_SIZE = 150;

    //-----------------------------------------------------------------------
    // Private Variables
    //-----------------------------------------------------------------------

    private int cacheSize;

    private Map<String, IdEntity> map;     // key is the UUID.

    private List<String> list;             // list of UUIDs.

    private Predicate<IdEntity> cachableTester = null;

    //-----------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------

    /**
     * Constructor.
     * @param pCachableTester optional argument to be used to determine whether
     *     a particular IdEntity object is suitable to be put in this
     *     cache. If this argument is <code>null</code>, then any IdEntity
     *     object can be put in the cache.
     */
    public LRUObjectCache(Predicate<IdEntity> pCachableTester) {
        this(DEFAULT_CACHE_SIZE, pCachableTester);
    }

    /**
     * Constructor.
     * @param pCachableTester optional argument to be used to determine whether
     *     a particular IdEntity object is suitable to be put in this
     *     cache. If this argument is <code>null</code>, then any IdEntity
     *     object can be put in the cache.
     */
    public LRUObjectCache(int pCacheSize, Predicate<IdEntity> pCachableTester) {
        cacheSize = pCacheSize;
        // Capacity one above the limit, because a store adds an entry before pruning brings the
        // count back to cacheSize.
        map = new HashMap(pCacheSize+1);
        list = new LinkedList();
        cachableTester = pCachableTester;
    }

    /*
     * If the passed-in uuid exists in the cache, then return the cached
     * copy of the database entity. If not, then return null.
     */
    public IdEntity getCachedEntity(String uuid) {

        IdEntity entityToReturn = map.get(uuid);

        // A hit moves the UUID to the front of the list so it becomes the last to be evicted; a
        // miss leaves the order unchanged.
        if (entityToReturn != null) {
            // Update the list of UUIDs.
            list.remove(uuid);
            list.add(0, uuid);
        }

        return entityToReturn;
    }

    /*
     * Stores a supplied entity in the cache if it's deemed to be "cachable".
     * @return <code>true</code> if the supplied entity was actually cached,
     *     <code>false</code> if it was not cached.
     */
    public boolean storeEntity(IdEntity entity) {

        if (!canCache(entity)) {
            return false;
        }

        String uuid = entity.getUuid();
        // Storing an existing UUID replaces the entity; its old list position is removed below so
        // the UUID never appears twice in the list.
        IdEntity previousEntry = map.put(uuid, entity);

        if (null != previousEntry) {
            list.remove(uuid);
        }
        list.add(0, uuid);

        // Pruning runs after the new UUID is at the front, so the entity just stored is never the
        // one evicted unless cacheSize is zero or less.
        pruneEntries();

        return true;
    }

    /*
     * Checks whether the supplied IdEntity object is cachable.
     * The determination is made by ensuring that the UUID of the entity is not
     * empty and also invoking the "cachable tester" (if non-null) that is
     * passed as argument into the constructor.
     */
    public boolean canCache(IdEntity idEntity) {
        // Entities without a UUID are rejected because the UUID is the cache key.
        return idEntity != null &&
            StringUtils.isNotEmpty(idEntity.getUuid()) &&
            (cachableTester == null || cachableTester.test(idEntity));
    }

    //-----------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------

    private void pruneEntries() {
        // Everything past index cacheSize is dropped, e.g. with a limit of 150 and 151 entries,
        // only the last one goes. removeAll works by value, which is safe because each UUID
        // appears in the list only once.
        if (list.size() > cacheSize) {
            List<String> entriesToDrop = list.subList(cacheSize, list.size());
            for (String uuidToDrop : entriesToDrop) {
                map.remove(uuidToDrop);
            }
            list.removeAll(entriesToDrop);
        }
    }
}
