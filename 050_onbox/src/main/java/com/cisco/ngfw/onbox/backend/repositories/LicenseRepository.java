/*
 * Persists License entities, first asking the license service for an entitlement when a license of
 * that type is not yet stored. It keeps a map from LicenseType to License in the shared cache
 * under the key "license". loadCache rebuilds that map from all stored licenses and then has
 * SmartAgentStatusService reload its own cache. Persist calls that come from upgrade import or
 * export skip the entitlement request and only refresh the cache after saving.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.LicenseServiceDelegate;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.SmartAgentStatusService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseRepository extends ManagementEntityRepositoryImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final LicenseServiceDelegate licenseService;

    private final SmartAgentStatusService smartAgentStatusService;

    private final NGFWCache cache;

    @Autowired
    public LicenseRepository(LicenseServiceDelegate licenseService, SmartAgentStatusService smartAgentStatusService,
        NGFWCache cache) {
        this.licenseService = licenseService;
        this.smartAgentStatusService = smartAgentStatusService;
        this.cache = cache;
    }

    @Override
    public <T extends ManagementEntity> T persist(Class<T> entityClass, T newObject,
                                                  RepositoryParam<?> repositoryParam) {
        // Import and export saves go straight to storage, and the cache is reloaded afterwards so
        // that it includes the new record.
        if (repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT) {
            T persistedLicense = super.persist(entityClass, newObject, repositoryParam);
            this.loadCache();
            return persistedLicense;
        }
        License newLicense = (License) newObject;
        // The map is rebuilt from stored licenses before the lookup, so the type check sees the
        // current data.
        this.loadCache();
        License licenseFromDB = this.getLicenseByType(newLicense.getType());
        // An already stored type is only logged; the code still falls through to persist, so
        // duplicates are not rejected here.
        if (licenseFromDB != null) {
            LOGGER.info("The " + licenseFromDB.getType() +  " is already enabled");
        } else {
            LOGGER.info("Creating and requesting license of type: " + newLicense.getType());
            try {
                this.licenseService.requestEntitlement(newLicense, repositoryParam);
            } catch (NGFWApplicationException e) {
                // A failed entitlement request rethrows the wrapped application exception, and
                // nothing is persisted.
                throw e.getApplicationException();
            }
        }
        // On this path the cache is not reloaded after saving, so it reflects the licenses as they
        // were before this save.
        return super.persist(entityClass, newObject, repositoryParam);
    }

    public void loadCache() {
        EntityList<License> licenses = this.getAll(License.class, EntityRepository.NO_SORT, -1L, -1L,
            new ServiceParam().userName(""));
        Map<LicenseType, License> licenseTypes = new HashMap<>();
        // A null result still leaves an empty map in the cache, so the cache holds a map after
        // every call.
        if (licenses != null) {
            for (License license : licenses.getEntities()) {
                // If two licenses share a type, the one iterated last replaces the earlier one in
                // the map.
                licenseTypes.put(license.getType(), license);
            }
        }
        cache.setKey("license", licenseTypes);
        smartAgentStatusService.loadCache();
    }

    @SuppressWarnings("unchecked")
    private License getLicenseByType(LicenseType licenseType) {
        Map<LicenseType, License> licenses = (Map<LicenseType, License>)
            cache.getKey("license");
        // Returns null when no license of the given type is cached.
        return licenses.get(licenseType);
    }

}
