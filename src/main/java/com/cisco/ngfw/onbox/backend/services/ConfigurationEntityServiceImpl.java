/*
 * Implements the configuration entity CRUD contract by sending each single-object call to a
 * delegate chosen by entity class, along with a lambda that performs the matching repository call.
 * The batch create, update and delete methods loop over their input and call the single-object
 * form for each non-null element, collecting the results in input order. Writes are marked for
 * validation, auditing, a write lock and a transaction. The two getAll reads take a read lock, and
 * the uuid and name lookups are only read-only transactional. The repository and the delegate
 * factory are injected once and used by all methods.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Internal service to support crud operations on entities. All methods including reads are
 * transactional.
 *
 */
public class ConfigurationEntityServiceImpl implements ConfigurationEntityService {

    /**
     * 60 * 1000 = 60000, used as the timeout of each ReadLock and WriteLock annotation in this
     * class.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 60 * 1000;

    /*
     * Spring Injection
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Chooses a delegate by entity class. Every single-object method and both getAll forms start
     * here, and the batch methods reach it through the single-object calls.
     */
    @Autowired
    private EntityServiceDelegateFactory delegateFactory;

    /**
     * Does nothing. Both fields are filled by Spring field injection after construction, so they
     * are still null here.
     */
    public ConfigurationEntityServiceImpl() {
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid,
                                                      @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // The lambda is not run here. The repository lookup happens only if the delegate invokes
        // the supplier it receives along with the arguments.
        return delegateFactory.getDelegate(entityClass).getObjectByUuid(entityClass, uuid, param, () ->
                configurationEntityRepository.getObjectByUuid(entityClass, uuid, param));
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotEmpty String name,
                                                      @NotNull ServiceParam param)
            throws NGFWApplicationException {

        return delegateFactory.getDelegate(entityClass).getObjectByName(entityClass, name, param, () ->
                configurationEntityRepository.getObjectByName(entityClass, name, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
                                             @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // As with the lookups, the repository create runs only if the delegate calls the supplier,
        // so the returned entity is whatever the delegate returns.
        return delegateFactory.getDelegate(entityClass).create(entityClass, newObject, param, () ->
                configurationEntityRepository.create(entityClass, newObject, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    public <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass,
                                                       @NotNull Iterable<T> newObjects,
                                                       @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // Null elements are skipped, so the returned list can be shorter than the input, and an
        // empty input yields an empty list. Each element goes through the single-object create on
        // this instance in iteration order. The first exception ends the loop, and no list of
        // already saved elements is returned.
        List<T> list = new ArrayList<>();
        for (T obj : newObjects) {
            if (null != obj) {
                T savedObject = create(entityClass, obj, param);
                list.add(savedObject);
            }
        }

        return list;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    @Audited
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject,
                                             @NotNull ServiceParam param)
            throws NGFWApplicationException {

        return delegateFactory.getDelegate(entityClass).update(entityClass, updatedObject, param, () ->
                configurationEntityRepository.update(entityClass, updatedObject, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    public <T extends ConfigEntity> Iterable<T> update(@NotNull Class<T> entityClass,
                                                       @NotNull Iterable<T> updatedObjects,
                                                       @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // Follows the batch create pattern: nulls are skipped, order is kept and each element goes
        // to the single-object update. For example, [a, null, b] gives two updated entities.
        List<T> updatedList = new ArrayList<>();
        for (T obj : updatedObjects) {
            if (null != obj) {
                T savedObject = update(entityClass, obj, param);
                updatedList.add(savedObject);
            }
        }

        return updatedList;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuidToDelete,
                                             @NotNull ServiceParam param)
            throws NGFWApplicationException {

        return delegateFactory.getDelegate(entityClass).delete(entityClass, uuidToDelete, param, () ->
                configurationEntityRepository.delete(entityClass, uuidToDelete, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    @Audited
    public <T extends ConfigEntity> Iterable<T> delete(@NotNull Class<T> entityClass,
                                                       @NotNull Iterable<String> uuidsToDelete,
                                                       @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // Null uuids are skipped, and each remaining uuid is deleted through the single-object
        // delete with its returned entity collected. For example, [u1, null, u2] yields a
        // two-element list.
        List<T> deletedList = new ArrayList<>();
        for (String uuid : uuidsToDelete) {
            if (null != uuid) {
                deletedList.add(delete(entityClass, uuid, param));
            }
        }

        return deletedList;
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // The delegate receives the no-sort marker and the inherited no-skip and no-limit values,
        // both -1. The fallback supplier calls the repository's two-argument getAll and passes
        // none of these values.
        return delegateFactory.getDelegate(entityClass).getAll(entityClass, ConfigurationEntityRepository.NO_SORT,
                NO_SKIP, NO_LIMIT, param, () ->
                configurationEntityRepository.getAll(entityClass, param));
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull Collection<String> sortBy,
                                                         @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
            throws NGFWApplicationException {

        // Unlike the overload above, the caller's sort, skip and limit reach both the delegate and
        // the repository fallback unchanged.
        return delegateFactory.getDelegate(entityClass).getAll(entityClass, sortBy, skip, limit, param, () ->
                configurationEntityRepository.getAll(entityClass, sortBy, skip, limit, param));
    }
}
