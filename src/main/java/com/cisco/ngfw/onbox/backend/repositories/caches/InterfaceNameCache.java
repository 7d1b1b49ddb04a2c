/*
 * Returns a map from uuid to name for the deployed AddressableNetworkInterface entities. The map
 * is rebuilt from the repository on each request once initMemCache has set the ready flag, and the
 * getter returns null before that. Revision-id lookups are passed to ObjectRevisionMemCache, and
 * the deployment and export hooks do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.sensor.eventing.fields.cache.NgfwInterfaceNameCacheIntf;

import java.util.Collection;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides interface mapping between names and uuids for entities derived from
 * AddressableNetworkInterface-POJO and its derivatives.
 */
@Component("ngfwInterfaceNameCacheMap")
public class InterfaceNameCache extends DeployedDataMemCacheBase implements NgfwInterfaceNameCacheIntf {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Set only by initMemCache, and it gates getInterfaceUuidToNameMap.
     */
    private Boolean initMemCacheCompleted = Boolean.FALSE;

    private static final Logger logger = LoggerFactory.getLogger(InterfaceNameCache.class);

    /**
     * Shared revision cache that resolves revision ids for any entity type, not only interfaces.
     */
    @Autowired
    ObjectRevisionMemCache objectRevisionMemCache;

    /**
     * Returns the map of AddressableNetworkInterface uuid to name.
     */
    @Override
    public HashMap<String, String> getInterfaceUuidToNameMap() {
        if (initMemCacheCompleted) {
            // A new map is built on every call from the current deployed data, using a parameter
            // with an empty user name.
            return loadCacheMapFromDb(new RepositoryParam<>().userName(""));
        } else {
            logger.error("InterfaceNameCache not yet ready");
            return null;
        }
    }

    /**
     * Returns the AddressableNetworkInterface uuid from revisionId.
     */
    @Override
    public String getInterfaceUuidFromRevisionId(String revisionId) {
        // Does not check the ready flag, so the result depends only on the state of the revision
        // cache.
        return objectRevisionMemCache.getObjectUuidFromRevisionId(revisionId);
    }

    @Override
    public void initMemCache(RepositoryParam<?> repositoryParam) {
        this.initMemCacheCompleted = Boolean.TRUE;
    }

    /**
     * Nothing to refresh, because the map is read fresh on each request.
     */
    @Override
    public void postDeploymentComplete(DeploymentInfo deploymentInfo, boolean isSuccess,
            RepositoryParam<?> repositoryParam) {

    }

    @Override
    public void postDataExport(String sqliteFilePath, RepositoryParam<?> repositoryParam) {
        // Nothing to do.
    }

    // Maps interface uuid to interface name.
    private HashMap<String, String> loadCacheMapFromDb(RepositoryParam<?> repositoryParam) {
        HashMap<String, String> cacheMap = new HashMap<>();
        Collection<AddressableNetworkInterface> deployedObjects =
                configurationEntityRepository.getAllDeployedObjectsOfType(AddressableNetworkInterface.class, repositoryParam);
        for (AddressableNetworkInterface addressableNetworkInterface : deployedObjects) {
            // An interface without a name is stored with a null value, which HashMap allows.
            cacheMap.put(addressableNetworkInterface.getUuid(), addressableNetworkInterface.getName());
        }
        return cacheMap;
    }
}
