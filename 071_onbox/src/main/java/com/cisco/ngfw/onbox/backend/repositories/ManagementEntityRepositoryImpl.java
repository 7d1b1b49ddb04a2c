/*
 * Delegates every ManagementEntity read and write to the injected EntityRepository, adding only
 * transaction boundaries and a write-lock annotation on the calls that change data. Reads pass
 * straight through, with an unchecked cast to the caller's type. Create, update, single delete and
 * persist run under @Transactional and @WriteLock with DEFAULT_LOCK_TIMEOUT. Bulk delete by a
 * collection of uuids is refused outright. Because of @Primary, Spring picks this bean when more
 * than one ManagementEntityRepository candidate exists, and subclasses such as the management-IP
 * repository inherit all of this delegation.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Primary
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ManagementEntityRepositoryImpl implements ManagementEntityRepository {

    protected static final long DEFAULT_LOCK_TIMEOUT = 30 * 1000L;

    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementEntityRepositoryImpl.class);

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull final Class<T> entityClass,
            @NotNull final String uuid,
            @NotNull final RepositoryParam<?> param) {
        // The cast to T is unchecked, so if the delegate returns a different subtype the mismatch
        // surfaces only where the caller uses the result; the name lookup below behaves the same
        // way.
        return (T) entityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByName(@NotNull final Class<T> entityClass,
            @NotNull final String name, @NotNull final RepositoryParam<?> param) {
        return (T) entityRepository.getObjectByName(entityClass, name, param);
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(final Class<T> entityClass,
            final Collection<String> sortBy, final Long skip,
            final Long limit, final RepositoryParam<?> query) {
        // Paging and sorting arguments are passed through untouched; skip and limit may be null,
        // and their meaning is decided by the delegate.
        return entityRepository.getAll(entityClass, sortBy, skip, limit, query);
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllObjects(final Class<T> entityClass,
            final RepositoryParam<?> param) {
        return entityRepository.getAllObjects(entityClass, param);
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllObjects(final Class<T> entityClass,
            final Collection<String> sortBy,
            final Long skip, final Long limit, final RepositoryParam<?> query) {
        return entityRepository.getAllObjects(entityClass, sortBy, skip, limit, query);
    }

    /**
     * The write lock and a new or joined transaction wrap the delegate's create; update and the
     * single-uuid delete below use the same pair with the same timeout.
     */
    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public <T extends ManagementEntity> T create(final Class<T> entityClass, final T newObject,
            final RepositoryParam<?> param) {
        return (T) entityRepository.create(entityClass, newObject, param);
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public <T extends ManagementEntity> T update(final Class<T> entityClass, final T updatedObject,
            final RepositoryParam<?> param) {
        return (T) entityRepository.update(entityClass, updatedObject, param);
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(final Class<T> entityClass, final String uuid, RepositoryParam<?> param) {
        entityRepository.delete(entityClass, uuid, param);
    }

    /**
     * Bulk deletion never reaches the delegate: it logs the entity class name and throws
     * ApplicationException with the key GENERAL.unknownError, which rolls back any transaction
     * that was opened around this call.
     */
    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete, RepositoryParam<?> param) {
        LOGGER.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * MANDATORY propagation makes Spring throw if no transaction is already active, so callers
     * must open one first, unlike create, which starts its own.
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> T persist(@NotNull final Class<T> entityClass, @NotNull final T newObject,
            @NotNull final RepositoryParam<?> param) {
        return (T) entityRepository.persist(entityClass, newObject, param);
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName, Object[] propertyValues, RepositoryParam<?> param) {
        return entityRepository.getAllByPropertyValues(entityClass, propertyName, propertyValues, param);
    }

    /**
     * Runs the id-based fetch, which by its name also loads references, inside a read-only
     * transaction and returns the delegate's list as is.
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends  ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull final Class<T> entityClass, final List<Long> objIds,
            @NotNull final RepositoryParam<?> param) {
        List<T>  objsFromRepository = entityRepository.getObjsAndRefsByIds(entityClass, objIds, param);
        return objsFromRepository;
    }
}
