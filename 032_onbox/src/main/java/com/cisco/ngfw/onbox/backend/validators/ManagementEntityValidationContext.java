/*
 * Adapts ManagementEntityRepository to the lookup methods validators call on their context, so
 * validators can query stored entities without holding a repository. Each lookup passes its
 * arguments straight through to the repository.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

/**
 * Validation context for data objects that looks up entities through a managed entity repository.
 * Lookups return null when no repository is set.
 *
 * */
public class ManagementEntityValidationContext extends BaseValidationContext {
    /**
     * Set once by the constructor and checked before every lookup.
     */
    private ManagementEntityRepository managementRepo;
    public ManagementEntityValidationContext(ManagementEntityRepository repo) {
        managementRepo = repo;
    }

    @Override
    public <T extends IdEntity> Collection<T> getAll(Class<T> entityClass, ContextParam param) {
        if (null != managementRepo) {
            // Sort, offset and limit are passed as null; only the entity collection of the result
            // is returned.
            return managementRepo.getAll(entityClass, null, null, null, param).getEntities();
        } else {
            return null;
        }
    }

    @Override
    public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, ContextParam param) {
        if (null != managementRepo) {
            // Passes the class, UUID and parameter through unchanged.
            return managementRepo.getObjectByUuid(entityClass, uuid, param);
        } else {
            return null;
        }
    }

    @Override
    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, ContextParam param) {
        if (null != managementRepo) {
            return managementRepo.getObjectByName(entityClass, name, param);
        } else {
            return null;
        }
    }
}
