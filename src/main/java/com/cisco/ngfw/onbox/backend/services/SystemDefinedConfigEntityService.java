/*
 * Exposes create, update, delete and lookup operations on ConfigEntity subtypes, each passing the
 * caller's class, entity or key, and ServiceParam straight to SystemDefinedConfigEntityRepository.
 * Create and update run validated, transactional and audited, and the batch create also holds a
 * write lock. Delete and the lookups carry none of these annotations, so they run under whatever
 * context the caller provides.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SystemDefinedConfigEntityService {

	/**
	 * Timeout handed to WriteLock on the batch create; no other method here takes the lock.
	 */
	private static final long DEFAULT_LOCK_TIMEOUT = 60000;

	@Autowired
	SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @AutoValidating
    @Transactional
    @Audited
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T entity, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        return systemDefinedConfigEntityRepository.create(entityClass, entity, param);
    }

    /**
     * Overload for several entities at once that returns the repository's Iterable; the lock
     * annotation sits on the method as a whole, not on each element.
     */
    @AutoValidating
    @Transactional
    @Audited
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass, @NotNull Iterable<T> newObjects,
            @NotNull ServiceParam param) throws NGFWApplicationException {
        return systemDefinedConfigEntityRepository.create(entityClass, newObjects, param);
    }

    @AutoValidating
    @Transactional
    @Audited
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T entity, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        return systemDefinedConfigEntityRepository.update(entityClass, entity, param);
    }

    /**
     * Unlike create and update, delete has no validation, transaction or audit annotation here, so
     * any transaction must come from the caller or the repository.
     */
    public <T extends ConfigEntity> void delete(@NotNull Class<T> entityClass, @NotNull String entityUuid, @NotNull ServiceParam param)
            throws NGFWApplicationException {
        systemDefinedConfigEntityRepository.delete(entityClass, entityUuid, param);
    }

	/**
	 * Lookups return whatever the repository returns for the key; what happens when nothing
	 * matches is decided there.
	 */
	public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid,
			@NotNull ServiceParam param) {
		return systemDefinedConfigEntityRepository.getObjectByUuid(entityClass, uuid, param);
	}

    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotEmpty String name,
                                                @NotNull ServiceParam param) {
        return systemDefinedConfigEntityRepository.getObjectByName(entityClass, name, param);
    }

	public <T extends ConfigEntity> T getObjectById(@NotNull Class<T> entityClass, @NotEmpty Long objId,
			@NotNull ServiceParam param) {
		return systemDefinedConfigEntityRepository.getObjectById(entityClass, objId, param);
	}

    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                         @NotNull ServiceParam param) {
        return systemDefinedConfigEntityRepository.getAll(entityClass, param);
    }
}
