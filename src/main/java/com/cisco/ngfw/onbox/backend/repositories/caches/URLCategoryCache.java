/*
 * Gives the eventing side a map from URL category id to name, built fresh from the deployed
 * URLCategory objects on every getUrlCategoryMap call instead of being held in memory.
 * initMemCache only marks the cache as ready; until then the getter logs an error and returns
 * null. Because nothing is cached, the deployment and export hooks have nothing to do.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.sensor.eventing.fields.cache.NgfwUrlCategoryCacheIntf;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Onbox backend URLCategory cache
 */
@Component("ngfwUrlCategoryCacheMap")
public class URLCategoryCache extends DeployedDataMemCacheBase implements NgfwUrlCategoryCacheIntf {

    private final static Logger logger = LoggerFactory.getLogger(URLCategoryCache.class);
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Set to true in initMemCache and never set back; it gates getUrlCategoryMap.
     */
    private Boolean initMemCacheCompleted = false;

    @Value("${brightCloudLegacyCategory.location}")
    private String LEGACY_URL_CATEGORY;

    @Override
    public HashMap<Integer, String> getUrlCategoryMap() {
        // Each call queries the repository as system-user, so the result reflects the objects
        // deployed at that moment and every caller gets its own new HashMap.
        if (initMemCacheCompleted) {
            // load as the system user
            return loadCacheMapFromDb((new RepositoryParam<>()).userName("system-user"));
        } else {
            logger.error("Not ready to return URLCategory cache");
            return null;
        }
    }

    /** called once after bean construction on start up */
    @Override
    public void initMemCache(
            final RepositoryParam<?> repositoryParam) {
        // The cache is loaded on demand when getUrlCategoryMap() is called.
        initMemCacheCompleted = true;
    }

    /**
     * No-op: there is no stored state to refresh after a deployment, since every read goes back to
     * the repository.
     */
    @Override
    public void postDeploymentComplete(
            final DeploymentInfo deploymentInfo,
            final boolean isSuccess,
            final RepositoryParam<?> repositoryParam) {
        // nothing to do here
    }

    @Override
    public void postDataExport(
            final String sqliteFilePath,
            final RepositoryParam<?> repositoryParam) {
        // such operations are not in scope here.
    }

    /**
     * Builds a map of URL category id to name from the deployed URLCategory objects.
     *
     * @param repositoryParam already validated repository parameters.
     * @return HashMap<Integer, String>
     */
    private HashMap<Integer, String> loadCacheMapFromDb(
            final RepositoryParam<?> repositoryParam) {
        final HashMap<Integer, String> cacheMap = new HashMap<>();
        // An empty collection yields an empty map, which callers can tell apart from the null
        // returned before initialization.
        final Collection<URLCategory> deployedObjects = configurationEntityRepository.
                getAllDeployedObjectsOfType(URLCategory.class, repositoryParam);
        // If two deployed objects share a category id, the one visited last keeps its name in the
        // map.
        deployedObjects.forEach(u -> { String s = cacheMap.put(u.getUrlCategoryId(), u.getName()); });
        return cacheMap;
    }

    private HashMap<Integer,String> loadLegacyData(){
        final ObjectMapper mapper = new ObjectMapper();
        HashMap<Integer, String> data = new HashMap<>();

        try {
            data = (HashMap<Integer, String>) mapper.readValue(this.getClass().getResourceAsStream(LEGACY_URL_CATEGORY),
                    new TypeReference<Map<Integer, String>>() {});
        } catch (IOException e) {
            logger.info("Exception occurred when trying to read the legacy url categories. Move on..");
        }
        return data;
    }
}
