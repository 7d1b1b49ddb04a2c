/*
 * Keeps the license repository's cache current across backup and restore: it runs the default
 * import and delete-all behavior for License entities, then has LicenseRepository reload its
 * cache.
 */
package com.cisco.ngfw.onbox.backend.backup;

import com.cisco.ngfw.onbox.backend.DefaultEntityPreserveBehavior;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

class LicensePreserveBehavior extends DefaultEntityPreserveBehavior<License> {

    private final LicenseRepository licenseRepository;

    LicensePreserveBehavior(LicenseRepository licenseRepository, ManagementEntityRepository managementEntityRepository) {
        super(License.class, managementEntityRepository);
        this.licenseRepository = licenseRepository;
    }

    @Override
    public void importEntity(License entity) {
        // The base import runs before the reload, so the cache is refreshed only after the entity
        // has changed.
        super.importEntity(entity);
        licenseRepository.loadCache();
    }

    @Override
    public void deleteAllHandledEntities() {
        // Delete-all keeps the same order: removal first, then the cache reload.
        super.deleteAllHandledEntities();
        licenseRepository.loadCache();
    }
}
