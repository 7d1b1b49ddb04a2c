/*
 * A Spring service for License entities that forwards every call unchanged to the injected
 * LicenseRepository, passing the entity class, identifiers, paging arguments and ServiceParam
 * straight through. It offers lookups by uuid and by name, a paged listing, creation and deletion,
 * but no update, and it does not implement ManagementEntityService. Only create and delete carry
 * audit and validation annotations, and both use Propagation.NEVER.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.models.smartlicensing.License;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LicenseService {
    @Autowired
    private LicenseRepository licenseRepo;

    public License getObjectByUuid(Class<License> entityClass, String uuid, ServiceParam param) {
        return licenseRepo.getObjectByUuid(entityClass, uuid, param);
    }

    public License getObjectByName(Class<License> entityClass, String name, ServiceParam param) {
        return licenseRepo.getObjectByName(entityClass, name, param);
    }

    @AutoValidating
    @Audited
    @Transactional(propagation = Propagation.NEVER)
    public License create(Class<License> entityClass, License newObject, ServiceParam param) {
        return licenseRepo.create(entityClass, newObject, param);
    }

    @Audited
    @AutoValidating
    @Transactional(propagation = Propagation.NEVER)
    public void delete(Class<License> entityClass, String uuid, ServiceParam param) {
        licenseRepo.delete(entityClass, uuid, param);
    }

    public EntityList<License> getAll(Class<License> entityClass, Collection<String> sortBy, Long skip, Long limit,
            ServiceParam param) {
        return licenseRepo.getAll(entityClass, sortBy, skip, limit, param);
    }
}
