/*
 * Fetches configuration entities by node id through the configuration entity repository,
 * optionally serving them from two in-memory caches. A batch cache holds one window of consecutive
 * ids from a preset ordered list; the window is loaded in one repository call and replaced whole
 * on each miss, and it is used only when the caller sets batchFetch to true. An individual cache
 * holds single lookups up to a fixed size and evicts in insertion order. Each cache is guarded by
 * synchronizing on the map itself, and neither lock is held while the repository is queried.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigEntityNeo4jFetcherImpl implements ConfigEntityNeo4jFetcher
{
    public static final String PARAM_BATCH_FETCH = "batchFetch";

    private static final Logger LOGGER = LoggerFactory
            .getLogger(ConfigEntityNeo4jFetcherImpl.class);

    protected ConfigurationEntityRepository configurationEntityRepository = null;

    protected RepositoryParam repositoryParam = null;

    /**
     * Ordered id list that defines the batch windows; a window starts at the requested id's
     * position in this list.
     */
    protected List<Long>        allNodeIdsForBatchFetch = null;

    /**
     * Maximum number of ids per batch query; also the initial capacity of the batch cache.
     */
    protected int               batchCacheSize      = -1;

    /**
     * Upper bound on individualCache entries; zero or less disables that cache.
     */
    protected int               individualCacheSize = -1;

    protected Map<Long, ConfigEntity>       batchCache        = null;

    /**
     * Insertion-ordered, so iteration starts at the oldest entry, which the eviction step relies
     * on.
     */
    protected LinkedHashMap<Long, ConfigEntity> individualCache   = null;

    public ConfigEntityNeo4jFetcherImpl(List<Long> allNodeIdsForBatchFetch, int batchCacheSize,
            int individualCacheSize, ConfigurationEntityRepository configurationEntityRepository,
            RepositoryParam repositoryParam)
    {
        this.allNodeIdsForBatchFetch = allNodeIdsForBatchFetch;
        this.batchCacheSize = batchCacheSize;
        // Batching needs both an id list and a positive window size. Otherwise batchCache stays
        // null and batch requests fall through to the other paths.
        if (allNodeIdsForBatchFetch != null && batchCacheSize > 0)
        {
            this.batchCache = new HashMap<>(batchCacheSize);
        }
        else
        {
            this.batchCache = null;
        }

        if (individualCacheSize > 0)
        {
            this.individualCache = new LinkedHashMap<>(individualCacheSize);
        }
        else
        {
            this.individualCache = null;
        }
        this.individualCacheSize = individualCacheSize;

        this.configurationEntityRepository = configurationEntityRepository;

        if (repositoryParam != null)
        {
            // numRefLevels must be -1 or positive; zero and every other negative value are
            // rejected.
            if (repositoryParam.getNumRefLevels() != -1
                    && repositoryParam.getNumRefLevels() <= 0)
            {
                throw new IllegalArgumentException(
                        "Invalid numReflevels in param: " + repositoryParam.getNumRefLevels());
            }
            this.repositoryParam = repositoryParam;
        }
        else
        {
            // Default query parameters: empty user name, one level of references, not from a
            // client request.
            this.repositoryParam = new RepositoryParam<>().userName("")
                    .numRefLevels(1).fromClientRequest(false);
        }
    }

    @Override
    public ConfigEntity fetchConfigEntityByNodeId(Long nodeId, FetcherParams fetcherParams)
    {
        // Takes the batch path only when the cache exists and the caller sets batchFetch to true.
        // A missing key defaults to false, so such callers go to the individual cache or straight
        // to the database.
        if (batchCache != null && fetcherParams != null
                && fetcherParams.getParam(PARAM_BATCH_FETCH, Boolean.class, Boolean.FALSE))
        {
            return getConfigEntityFromBatchCache(nodeId);
        }
        else if (individualCache != null)
        {
            return getConfigEntityFromIndividualCache(nodeId);
        }
        else
        {
            return getConfigEntityByNodeIdFromDb(nodeId);
        }
    }

    protected ConfigEntity getConfigEntityFromBatchCache(Long nodeId)
    {
        // Ids that the last batch failed to load are cached as null, so containsKey, not a null
        // check, decides a hit, and those ids return null without a new query.
        synchronized (batchCache)
        {
            if (batchCache.containsKey(nodeId))
            {
                return batchCache.get(nodeId);
            }
        }

        // An id that is not in the list cannot anchor a window, so it is loaded on its own and not
        // cached.
        int idx = allNodeIdsForBatchFetch.indexOf(nodeId);
        if (idx < 0)
        {
            LOGGER.error("NodeId is not found in allNodeIdsForBatchFetch: {}", nodeId);
            return getConfigEntityByNodeIdFromDb(nodeId);
        }

        List<Long> nodeIds = new ArrayList<Long>(batchCacheSize);
        // The window runs from the id's position for batchCacheSize entries and is cut at the end
        // of the list. With 10 ids, a size of 4 and the id at index 8, the ids at indexes 8 and 9
        // are fetched.
        for (int i = 0; i < batchCacheSize; ++i)
        {
            int thisIdx = idx + i;
            if (thisIdx >= allNodeIdsForBatchFetch.size())
            {
                break;
            }
            nodeIds.add(allNodeIdsForBatchFetch.get(thisIdx));
        }

        List<ConfigEntity> ces = configurationEntityRepository
                .getObjsAndRefsByIds(ConfigEntity.class, nodeIds, repositoryParam);

        synchronized (batchCache)
        {
            // Cleared before the refill, so the cache holds only the latest window.
            batchCache.clear();
            for (ConfigEntity ce : ces)
            {
                batchCache.put(ce.getNodeId(), ce);
            }

            // Ids the repository did not return are stored as null, so later requests in the same
            // window do not query again.
            for (Long thisNodeId : nodeIds)
            {
                if (!batchCache.containsKey(thisNodeId))
                {
                    LOGGER.error("Failed to batch fetch ConfigEntity by nodeId: {}", thisNodeId);
                    batchCache.put(thisNodeId, null);
                }
            }

            return batchCache.get(nodeId);
        }
    }

    protected ConfigEntity getConfigEntityFromIndividualCache(Long nodeId)
    {
        synchronized (individualCache)
        {
            if (individualCache.containsKey(nodeId))
            {
                return individualCache.get(nodeId);
            }
        }

        // Entries from the last batch window are reused here as well, but they are not copied into
        // the individual cache.
        if (batchCache != null)
        {
            synchronized (batchCache)
            {
                if (batchCache.containsKey(nodeId))
                {
                    return batchCache.get(nodeId);
                }
            }
        }

        ConfigEntity ce = getConfigEntityByNodeIdFromDb(nodeId);

        synchronized (individualCache)
        {
            // Removes the oldest entries until one slot is free. With a size of 5 and a limit of
            // 5, purgeSize is 1, so the first-inserted key is removed. A null result from the
            // database is cached like any other value.
            if (individualCache.size() >= individualCacheSize)
            {
                int purgeSize = individualCache.size() - individualCacheSize + 1;
                List<Long> keys = new ArrayList<Long>(individualCache.keySet());
                for (int i = 0; i < purgeSize; ++i)
                {
                    Long key = keys.remove(0);
                    individualCache.remove(key);
                }
            }
            individualCache.put(nodeId, ce);
        }

        return ce;
    }

    protected ConfigEntity getConfigEntityByNodeIdFromDb(Long nodeId)
    {
        List<ConfigEntity> ces = configurationEntityRepository
                .getObjsAndRefsByIds(ConfigEntity.class, Arrays.asList(nodeId), repositoryParam);
        // When the repository returns several entities, the first is used. A null or empty result
        // is logged and gives null.
        if (ces != null && ces.size() > 0)
        {
            return ces.iterator().next();
        }
        LOGGER.error("Failed to find ConfigEntity by nodeId: {}", nodeId);
        return null;
    }
}
