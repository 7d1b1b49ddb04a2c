/*
 * Stores License entities through the generic repository and keeps a map from license type to
 * license in the shared cache under the key "license". Persisting a license first reloads that map
 * and asks the license service for an entitlement only when no license of that type is stored yet;
 * the entity is stored either way. Methods that change stored licenses reload the map afterwards,
 * and every reload also reloads the smart agent status service's cache. getLicenseByType reads
 * only the cached map, so loadCache must have run before it is called.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Repository for Licence interactions.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LicenseRepository extends ManagementEntityRepositoryImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final LicenseServiceDelegate licenseService;

    private final SmartAgentStatusService smartAgentStatusService;

    /**
     * Under the "license" key it holds the Map<LicenseType, License> built by loadCache.
     */
    private final NGFWCache cache;

    /**
     * Create a license repository which requests entitlements through the
     * license service on persist.
     *
     * @param licenseService          The license service to request entitlements from.
     * @param smartAgentStatusService The service whose cache is reloaded along with the licenses.
     * @param cache                   The cache holding the licenses by type.
     */
    @Autowired
    public LicenseRepository(LicenseServiceDelegate licenseService, SmartAgentStatusService smartAgentStatusService, NGFWCache cache) {
        this.licenseService = licenseService;
        this.smartAgentStatusService = smartAgentStatusService;
        this.cache = cache;
    }

    @Override
    public <T extends ManagementEntity> T persist(Class<T> entityClass, T newObject, RepositoryParam<?> repositoryParam) {
        // The cast limits this override to License objects; any other entity fails with
        // ClassCastException.
        License newLicense = (License) newObject;
        // Reloading first makes the duplicate check below see the licenses currently stored, not a
        // stale map.
        loadCache();
        License licenseFromDB = getLicenseByType(newLicense.getType());
        // If a license of this type already exists, no entitlement is requested, but the new
        // object is still passed to the parent persist.
        if (licenseFromDB != null) {
            LOGGER.info("The " + licenseFromDB.getType() + " is already enabled");
        } else {
            LOGGER.info("Creating and requesting license of type: " + newLicense.getType());
            try {
                licenseService.requestEntitlement(newLicense, repositoryParam);
            } catch (NGFWApplicationException e) {
                // The wrapped application exception is thrown unchecked, which skips the parent
                // persist, so a failed request stores nothing.
                throw e.getApplicationException();
            }
        }
        return super.persist(entityClass, newObject, repositoryParam);
    }

    public void loadCache() {
        // Reads every license with no sort, -1 for both paging arguments and an empty user name.
        EntityList<License> licenses = getAll(License.class, EntityRepository.NO_SORT, -1L, -1L, new ServiceParam().userName(""));
        Map<LicenseType, License> licenseTypes = new HashMap<>();
        if (licenses != null) {
            for (License license : licenses.getEntities()) {
                // If two stored licenses share a type, the one later in the list replaces the
                // earlier one.
                licenseTypes.put(license.getType(), license);
            }
        }
        // The whole map is replaced, so licenses deleted since the previous load drop out of the
        // cache.
        cache.setKey("license", licenseTypes);
        smartAgentStatusService.loadCache();
    }

    @SuppressWarnings("unchecked")
    public License getLicenseByType(LicenseType licenseType) {
        Map<LicenseType, License> licenses = (Map<LicenseType, License>) cache.getKey("license");
        // Returns null when no license of that type is in the cached map.
        return licenses.get(licenseType);
    }

    public List<License> getAllLicenses() {
        EntityList<License> licenses = getAll(License.class, EntityRepository.NO_SORT, -1L, -1L, new ServiceParam().userName(""));
        // A null entity list becomes an empty list, and the copy means callers can change the
        // result without touching the repository's list.
        return new ArrayList<>(Optional.ofNullable(licenses.getEntities()).orElse(Collections.emptyList()));
    }

    public boolean hasBaseLicense() {
        // Reloads on each call so the answer reflects the stored licenses rather than an earlier
        // cache.
        loadCache();
        return getLicenseByType(LicenseType.BASE) != null;
    }

    /**
     * Stores the license without requesting its entitlement.
     */
    public License createLicenseInDB(License license, RepositoryParam<?> repositoryParam) {
        // Calling the parent persist directly skips this class's override and therefore its
        // entitlement request.
        License createdLicense = super.persist(License.class, license, repositoryParam);
        loadCache();
        return createdLicense;
    }

    public License updateLicense(License license, RepositoryParam<?> repositoryParam) {
        License updatedLicense = update(License.class, license, repositoryParam);
        loadCache();
        return updatedLicense;
    }

    /**
     * Wraps the service call so its application exception reaches the caller unchecked; unlike
     * persist, it stores nothing and does not reload the cache.
     */
    public void requestEntitlement(RepositoryParam<?> repositoryParam, License license) {
        try {
            licenseService.requestEntitlement(license, repositoryParam);
        } catch (NGFWApplicationException e) {
            throw e.getApplicationException();
        }
    }

    public void deleteAllLicensesFromDB(RepositoryParam<?> repositoryParam) {
        // Licenses are deleted one at a time by UUID, and the cache is reloaded only once after
        // all deletes.
        getAllLicenses().forEach(license -> delete(License.class, license.getUuid(), repositoryParam));
        loadCache();
    }
}
