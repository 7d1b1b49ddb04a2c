/*
 * Wraps EntityRepository for management entities, surrounding each delegated read or write with
 * calls to every registered ManagementEntityDbActionListener. Each method follows the same
 * pattern: notify listeners beforehand with the event type and, for writes, the incoming object;
 * call the delegate; notify listeners afterwards with the delegate's result; return that result.
 * If the delegate or a before-hook throws, the after-hooks for that call are not reached. getCount
 * and getAllFieldValues delegate without notifying listeners, and bulk delete is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
    private static final Logger LOGGER = LoggerFactory.getLogger(ManagementEntityRepositoryImpl.class);

    /**
     * Timeout handed to the write-lock annotation on create, update, both deletes and persist. It
     * is separate from, and larger than, EntityRepository.DEFAULT_LOCK_TIMEOUT (21000).
     */
    protected static final long DEFAULT_LOCK_TIMEOUT = 30_000L;

    @Autowired
    private EntityRepository entityRepository;

    /**
     * Starts as an empty list, so every forEach below does nothing when no listener beans exist.
     * The setter is optionally autowired and replaces the list when some do exist. Listeners run
     * in the list's order.
     */
    private List<ManagementEntityDbActionListener> actionListeners = Collections.emptyList();

    @Autowired(required = false)
    public void setActionListeners(List<ManagementEntityDbActionListener> actionListeners) {
        this.actionListeners = actionListeners;
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityType, @NotNull String entityUuid,
            @NotNull RepositoryParam<?> repositoryParam) {
        // Reads pass null as the entity to the before-hook because nothing is loaded yet. The
        // DbEventParams is built inside the lambda, so each listener gets its own instance.
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));
        T managementEntity = entityRepository.getObjectByUuid(entityType, entityUuid, repositoryParam);
        // If no entity matches, managementEntity is null and the listener dispatch skips
        // postReadManagement, so the null is simply returned to the caller.
        actionListeners.forEach(l -> l.afterActionManagement(entityType, managementEntity, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));
        return managementEntity;
    }

    @Override
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityType, @NotNull String name,
            @NotNull RepositoryParam<?> repositoryParam) {
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));
        T managementEntity = entityRepository.getObjectByName(entityType, name, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, managementEntity, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));
        return managementEntity;
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityType,
            @NotNull String name, @NotNull RepositoryParam<?> repositoryParam) {
        // Unlike the single-object lookups, this reports READ rather than READ_SINGLE, and the
        // result collection goes to the collection form of afterActionManagement.
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        Collection<T> managementEntities = entityRepository.getObjectsByName(entityType, name, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, managementEntities, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        return managementEntities;
    }

    /**
     * Get a page of entities of the given model type in the sorted order based on sort keys.
     *
     * @param entityType The {@link Class} of entity
     * @param sortBy a reference to the field to sort by (may be null)
     * @param skip    the index to start page at
     * @param limit    the max number of entities to be returned
     * @return EntityList of entities of type T
     */
     @Override
    public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityType, Collection<String> sortBy, Long skip,
            Long limit, RepositoryParam<?> repositoryParam) {
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_ALL)));
        EntityList<T> entityList = entityRepository.getAll(entityType, sortBy, skip, limit, repositoryParam);
        // Listeners see only the page's entities, not the EntityList itself, so its total is not
        // passed to them.
        actionListeners.forEach(l -> l.afterActionManagement(entityType, entityList.getEntities(), repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ_ALL)));
        return entityList;
    }

    @Override
     public <T extends ManagementEntity> Collection<T> getAllObjects(Class<T> entityType, RepositoryParam<?> repositoryParam) {
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        Collection<T> entities = entityRepository.getAllObjects(entityType, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, entities, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        return entities;
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllObjects(Class<T> entityType, Collection<String> sortBy, Long skip,
            Long limit, RepositoryParam<?> repositoryParam) {
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        Collection<T> entities = entityRepository.getAllObjects(entityType, sortBy, skip, limit, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, entities, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        return entities;
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public <T extends ManagementEntity> T create(final Class<T> entityType,
            final T newObject, RepositoryParam<?> repositoryParam) {
        // Runs inside the transaction and under the write lock, so work done in both hooks shares
        // them with the create itself. The before-hook gets the caller's newObject; the after-hook
        // gets the object returned by the delegate.
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, newObject, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.CREATE)));
        T createdObject = entityRepository.create(entityType, newObject, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, createdObject, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.CREATE)));
        return createdObject;
    }

    @Override
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    public <T extends ManagementEntity> T update(Class<T> entityType,
            T updatedObject, RepositoryParam<?> repositoryParam) {
        // Same shape as create but with EDIT: the before-hook sees updatedObject and the
        // after-hook sees resultObject from the delegate.
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, updatedObject, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.EDIT)));
        T resultObject = entityRepository.update(entityType, updatedObject, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, resultObject, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.EDIT)));
        return resultObject;
    }

    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(Class<T> entityType,
            String uuid, RepositoryParam<?> repositoryParam) {
        // The entity is loaded before deleting so listeners can inspect it in both hooks; after
        // the delete, only this in-memory copy remains. If the uuid matches nothing, objToDel is
        // null, the listener dispatch skips both DEL hooks, and the delegate delete is still
        // called.
        T objToDel = entityRepository.getObjectByUuid(entityType, uuid, repositoryParam);
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, objToDel, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.DEL)));
        entityRepository.delete(entityType, uuid, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, objToDel, repositoryParam,
                new DbEventParams(DbEventParams.DbEventType.DEL)));
    }

    /**
     * Bulk deletion is not supported; always throws.
     */
    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> void delete(Class<T> entityType, Iterable<String> uuidsToDelete, RepositoryParam<?> repositoryParam) {
        // Logs the type name and fails with the general error key and no message arguments, so no
        // listener is notified and nothing is deleted.
        LOGGER.error("Bulk deletion operation is not allowed on : "+ entityType.getName());
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    /**
     * Returns the updated or persisted entity.
     * If <code>newObject.uuid</code> is null, the listeners are notified of a create, otherwise of an edit.
     *
     * @param entityType The {@link Class} of entity
     * @param newObject the object to persist
     *
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityType, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam) {
        // The event type comes from the uuid: an object whose uuid is null is reported as CREATE,
        // and one with a uuid as EDIT. This single DbEventParams instance is shared by all
        // listeners and both hooks. MANDATORY propagation makes Spring throw when no transaction
        // is already active, so callers must open one.
        DbEventParams dbEventParams = new DbEventParams(newObject.getUuid() == null ? DbEventParams.DbEventType.CREATE : DbEventParams.DbEventType.EDIT);
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, newObject, repositoryParam,
                dbEventParams));
        T persistedObject = entityRepository.persist(entityType, newObject, repositoryParam);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, persistedObject, repositoryParam,
                dbEventParams));
        return persistedObject;
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityType, String fieldName,
            Object[] propertyValues, RepositoryParam<?> param) {
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, param,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        Collection<T> entities = entityRepository.getAllByPropertyValues(entityType, fieldName, propertyValues, param);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, entities, param,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        return entities;
    }


    /**
     * Get the requested entities by ID and their references
     * @param entityType
     * @param objIds
     * @param param
     * @param <T>
     * @return
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityType, List<Long> objIds, @NotNull RepositoryParam<?> param) {
        // Reported as a plain READ, and the returned list goes to the collection form of
        // afterActionManagement. The read-only transaction covers the hooks as well as the fetch.
        actionListeners.forEach(l -> l.beforeActionManagement(entityType, null, param,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        List<T> list = entityRepository.getObjsAndRefsByIds(entityType, objIds, param);
        actionListeners.forEach(l -> l.afterActionManagement(entityType, list, param,
                new DbEventParams(DbEventParams.DbEventType.READ)));
        return list;
    }

    /**
     * Get the count of a given entity type
     * @param entityType
     * @param param
     * @param <T>
     * @return
     */
    @Override
    public <T extends ManagementEntity> long getCount(Class<T> entityType, RepositoryParam param) {
        // Counts without notifying listeners, so no read hook fires for counts.
        return entityRepository.getCount(entityType, param);
    }
    /**
     * Returns a collection of maps with the values of the given fields for the entities of the given type
     * @param entityType    The {@link Class} of object to fetch
     * @param fieldNames which summary information needed .
     * @param <T> Classes which are {@link ManagementEntity}
     * @return Collection of results as map containing string, object pair
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityType, String... fieldNames) {
        // Delegates straight to EntityRepository.getAllFieldValues without notifying listeners.
        // That delegate method carries its own read-only, read-lock and advice annotations.
        return entityRepository.getAllFieldValues(entityType, fieldNames);
    }
}
