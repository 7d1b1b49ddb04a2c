/*
 * Keeps two in-memory lookups built from the deployed Application entities: app id to a positional
 * list holding name, tags, categories, risk, productivity and uuid, and lower-cased name to app
 * id. loadCacheMapFromDb builds both maps from the repository and then replaces the fields.
 * initMemCache must run before any getter, because only that load assigns the map fields.
 * postDeploymentComplete reloads after a successful deployment unless the deployment info says no
 * refresh is needed. Each getter reads one slot of the list through the index constants below.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.TagBase;
import com.cisco.sensor.eventing.fields.cache.NgfwApplicationInfoCacheIntf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles Application name cache map.
 *
 */
@Component("ngfwApplicationInfoCacheMap")
public class ApplicationInfoMemCache extends DeployedDataMemCacheBase implements NgfwApplicationInfoCacheIntf {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationInfoMemCache.class);
    /**
     * These indexes fix each field's slot in the per-app list. The loader calls add(index, value)
     * in this exact order, and each call appends at the current size. The constants must therefore
     * stay 0 to 5 with no gaps, or add throws IndexOutOfBoundsException.
     */
    private static final int NAME_INDEX = 0;
    private static final int TAG_INDEX = 1;
    private static final int CATEGORIES_INDEX = 2;
    private static final int RISK_INDEX = 3;
    private static final int PRODUCTIVITY_INDEX = 4;
    private static final int UUID_INDEX = 5;

    /**
     * Source of the deployed Application entities that are read on every reload.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    // Maps app Id to application info list
    private HashMap<Long, ArrayList<Object>> appIdToApplicationInfoMap;
    // Maps lower-cased application name to app ID
    private HashMap<String, Long> applicationNameToAppId;

    /**
     * Returns application name from app Id.
     * Returns an empty string, if appId not found.
     */
    @Override
    public String getApplicationNameFromAppId(Long appId) {
        // An unknown id, including null, gives an empty string here, while the other getters give
        // null.
        List<Object> applicationInfo = appIdToApplicationInfoMap.get(appId);
        if (null == applicationInfo || applicationInfo.isEmpty()) {
            logger.debug(String.format("Did not find appId %d in cache", appId));
            return "";
        }
        // The stored name can itself be null if the entity had none, so a found id may still
        // return null.
        return (String) applicationInfo.get(NAME_INDEX);
    }

    /**
     * Returns risk index from app Id.
     * Returns null, if appId not found.
     */
    @Override
    public Integer getRiskIndexFromAppId(Long appId) {
        List<Object> applicationInfo = appIdToApplicationInfoMap.get(appId);
        if (null == applicationInfo || applicationInfo.isEmpty()) {
            logger.debug(String.format("Did not find appId %d in cache", appId));
            return null;
        }
        // Returns the value stored at load time, which may be null even for a known id.
        return (Integer) applicationInfo.get(RISK_INDEX);
    }

    /**
     * Returns productivity index from app Id.
     * Returns null, if appId not found.
     */
    @Override
    public Integer getProductivityIndexFromAppId(Long appId) {
        List<Object> applicationInfo = appIdToApplicationInfoMap.get(appId);
        if (null == applicationInfo || applicationInfo.isEmpty()) {
            logger.debug(String.format("Did not find appId %d in cache", appId));
            return null;
        }
        return (Integer) applicationInfo.get(PRODUCTIVITY_INDEX);
    }

    /**
     * Returns application categories from app Id.
     * Returns null, if appId not found.
     */
    @Override
    public String getApplicationCategoriesFromAppId(Long appId) {
        List<Object> applicationInfo = appIdToApplicationInfoMap.get(appId);
        if (null == applicationInfo || applicationInfo.isEmpty()) {
            logger.debug(String.format("Did not find appId %d in cache", appId));
            return null;
        }
        // Categories are stored as one string of names separated by spaces, or null when the
        // entity had no categories.
        return (String) applicationInfo.get(CATEGORIES_INDEX);
    }

    /**
     * Returns the application tags from app id.
     * Returns null, if appId does not exist in the map.
     */
    @Override
    public String getApplicationTagsFromAppId(Long appId) {
        List<Object> applicationInfo = appIdToApplicationInfoMap.get(appId);
        if (null == applicationInfo || applicationInfo.isEmpty()) {
            logger.debug(String.format("Did not find appId %d in cache", appId));
            return null;
        }
        // For tags named "Web" and "Social" this returns "Web Social", with the order set by the
        // tag set's iterator.
        return (String) applicationInfo.get(TAG_INDEX);
    }

    /**
     * Returns a appId from the application name. If the name is not in the map,
     * null is returned.
     */
    public Long getAppIdFromName(String name) {
        // Keys are stored lower-cased, so the name is lower-cased the same way before the lookup.
        return applicationNameToAppId.getOrDefault(null == name ? null : name.toLowerCase(), null);
    }

    @Override
    public void initMemCache(RepositoryParam<?> repositoryParam) {
        logger.info("ApplicationInfo initMemCache() - Started");
        loadCacheMapFromDb(repositoryParam);
        logger.info("ApplicationInfo initMemCache() - Ended");
    }

    /**
     * A null deploymentInfo does not skip the refresh. A failed deployment leaves the previous
     * maps in place.
     */
    @Override
    public void postDeploymentComplete(DeploymentInfo deploymentInfo, boolean isSuccess,
            RepositoryParam<?> repositoryParam) {
        // ApplicationInfo mem-cache only gets populated/cleaned on successful deployment
        if (null != deploymentInfo && !deploymentInfo.getRequiresCacheRefresh()) {
            logger.info("Skipping application mem-cache refresh");
            return;
        }

        logger.info("ApplicationInfoMemCache postDeploymentComplete() - Starts, isSuccess=" + isSuccess);
        if (isSuccess) {
            loadCacheMapFromDb(repositoryParam);
            logger.info("ApplicationInfoMemCache postDeploymentSuccess complete");
        }
        logger.info("postDeploymentComplete() - Ends, isSuccess=" + isSuccess);
    }

    @Override
    public void postDataExport(String sqliteFilePath, RepositoryParam<?> repositoryParam) {
        // Nothing to do.
    }

    /**
     * Both maps are filled in locals and assigned only after the loop. If generateNamesString
     * throws partway through, the old maps stay in use.
     */
    private void loadCacheMapFromDb(RepositoryParam repositoryParam) {

        HashMap<Long, ArrayList<Object>> cacheMap = new HashMap<>();
        HashMap<String, Long> reverseCacheMap = new HashMap<>();
        Collection<Application> deployedObjects =
                configurationEntityRepository.getAllDeployedObjectsOfType(Application.class, repositoryParam);

        for (Application entity : deployedObjects) {
            ArrayList<Object> applicationInfoMap = new ArrayList<Object>();
            applicationInfoMap.add(NAME_INDEX, entity.getName());
            applicationInfoMap.add(TAG_INDEX, generateNamesString(entity.getTags()));
            applicationInfoMap.add(CATEGORIES_INDEX, generateNamesString(entity.getCategories()));
            applicationInfoMap.add(RISK_INDEX, entity.getRiskIndex());
            applicationInfoMap.add(PRODUCTIVITY_INDEX, entity.getProductivityIndex());
            applicationInfoMap.add(UUID_INDEX, entity.getUuid());

            // A repeated app id overwrites the earlier entry, so the last entity returned by the
            // repository wins.
            cacheMap.put(entity.getAppId(), applicationInfoMap);

            // Only applications with a name are added to the name lookup.
            if (null != applicationInfoMap.get(NAME_INDEX)) {
                // Names that differ only in case share one key. For example, "Mail" and "mail"
                // both become "mail", and the app id loaded last wins.
                reverseCacheMap.put(((String)applicationInfoMap.get(NAME_INDEX)).toLowerCase(), entity.getAppId());
            }
        }
        // The two fields are assigned one after the other, so for a moment the id map may be new
        // while the name map is still the old one.
        appIdToApplicationInfoMap = cacheMap;
        applicationNameToAppId = reverseCacheMap;
   }

    /**
     * Joins the names of the set's elements with single spaces. A null or empty set gives null,
     * and any element that is not a TagBase throws IllegalStateException.
     */
    private String generateNamesString(Set tags) {
        if (null == tags || tags.isEmpty()) return null;

        StringBuilder tagsString = new StringBuilder();
        Iterator<Object> objectIterator = tags.iterator();
        while (objectIterator.hasNext()) {
            Object tag = objectIterator.next();
            if (tag instanceof TagBase) {
                tagsString.append(((TagBase)tag).getName()).append(" ");
            } else {
                logger.error(tag.getClass().getSimpleName() + " is not a subclass of TagBase class");
                throw new IllegalStateException("Object is not a subclass of TagBase");
            }
        }
        // trim drops the separator left after the last name. For example, "a b " becomes "a b".
        return tagsString.toString().trim();
    }
}
