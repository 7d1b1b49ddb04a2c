/*
 * Caches URL reputation levels for the eventing side: each deployed URLReputation's index maps to
 * its name and percentage range, and a score is turned into a name by finding the range that
 * contains it. initMemCache loads the data at start up, and postDeploymentComplete reloads it only
 * after a successful deployment. Score lookups are memoized in a second map that every reload
 * resets, so both maps stay consistent with a single load. Both lookups need a load to have run
 * first, because the maps start unset.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.sensor.eventing.fields.cache.NgfwUrlReputationCacheIntf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ngfwUrlReputationCacheMap")
public class URLReputationMemCache extends DeployedDataMemCacheBase implements NgfwUrlReputationCacheIntf {

    private static final Logger logger = LoggerFactory.getLogger(URLReputationMemCache.class);

    /**
     * Positions inside each per-index info list: the name, then the start percentage, then the end
     * percentage.
     */
    static private final int NAME_INDEX = 0;
    static private final int LOW_INDEX = 1;
    static private final int HIGH_INDEX = 2;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private HashMap<Integer, ArrayList<Object>> urlReputationIndexToInfoMap;
    /**
     * Memo from score to index, filled by getURLReputationNameFromScore, with null stored for
     * scores that matched no range.
     */
    private HashMap<Integer, Integer> urlReputationScoreToIndexMap;

    @Override
    public String getURLReputationNameFromIndex(final Integer index) {
        if (urlReputationIndexToInfoMap.containsKey(index))
            return (String) urlReputationIndexToInfoMap.get(index).get(NAME_INDEX);

        logger.debug("Did not find index {} in cache", index);
        return null;
    }

    @Override
    public String getURLReputationNameFromScore(final Integer score) {
        // A remembered miss is also caught here: its null index is not in the info map, so null
        // comes back without a new scan.
        if (urlReputationScoreToIndexMap.containsKey(score))
            return getURLReputationNameFromIndex(urlReputationScoreToIndexMap.get(score));

        // HashMap key order is unspecified, so when ranges overlap, which level wins is not fixed.
        for (final Integer id : urlReputationIndexToInfoMap.keySet()) {
            final Integer low = (Integer) urlReputationIndexToInfoMap.get(id).get(LOW_INDEX);
            final Integer high = (Integer) urlReputationIndexToInfoMap.get(id).get(HIGH_INDEX);
            // Bounds are inclusive: with levels 0-20 and 21-40, score 20 matches the first level,
            // and score 15 stores 15 -> that level's index.
            if (score >= low && score <= high) {
                urlReputationScoreToIndexMap.put(score, id);
                return getURLReputationNameFromIndex(id);
            } else {
                // Each non-matching level writes null for the score; a later match in the same
                // scan overwrites it, and if no level matches, the null stays as a remembered
                // miss.
                urlReputationScoreToIndexMap.put(score, null);
            }
        }
        logger.debug(String.format("Did not find a matching URL Reputation for score %d in cache", score));
        return null;
    }

    @Override
    public void initMemCache(final RepositoryParam repositoryParam) {
        logger.info("URLReputation initMemCache() - Started");
        loadCacheMapFromDb(repositoryParam);
        logger.info("URLReputation initMemCache - Ended");
    }

    @Override
    public void postDeploymentComplete(
            final DeploymentInfo deploymentInfo,
            final boolean isSuccess,
            final RepositoryParam repositoryParam) {
        logger.info("URLReputationMemCache postDeploymentComplete - Starts, isSuccess=" + isSuccess);

        // On failure the maps keep the levels from the last successful load.
        if (isSuccess) {
            loadCacheMapFromDb(repositoryParam);
            logger.info("URLReputation postDeploymentSuccess complete");
        }

        logger.info("postDeploymentComplete() - Ends, isSuccess=" + isSuccess);
    }

    @Override
    public void postDataExport(
            final String sqliteFilePath,
            final RepositoryParam repositoryParam) {
        // such operations are not in scope here.
    }

    private void loadCacheMapFromDb(
            final RepositoryParam repositoryParam) {
        final HashMap<Integer, ArrayList<Object> > cacheMap = new HashMap<>();
        final HashMap<String, Integer> reverseCacheMap = new HashMap<>();

        final Collection<URLReputation> deployedObjects =
                configurationEntityRepository.getAllDeployedObjectsOfType(URLReputation.class, repositoryParam);
        for (final URLReputation entity : deployedObjects) {
            final ArrayList<Object> urlReputationInfo = new ArrayList<>(3);
            // The list is filled in position order 0, 1, 2, so each add at those positions
            // appends.
            urlReputationInfo.add(NAME_INDEX, entity.getName());
            urlReputationInfo.add(LOW_INDEX, entity.getStartPercentage());
            urlReputationInfo.add(HIGH_INDEX, entity.getEndPercentage());
            // If two objects share an index, the one visited last wins.
            cacheMap.put(entity.getIndex(), urlReputationInfo);
            reverseCacheMap.put(entity.getName().toLowerCase(), entity.getIndex());
        }

        // Both fields are replaced only after the new map is complete; the memo is emptied because
        // cached scores may point at ranges that have changed.
        urlReputationIndexToInfoMap = cacheMap;
        urlReputationScoreToIndexMap = new HashMap<>();
    }
}
