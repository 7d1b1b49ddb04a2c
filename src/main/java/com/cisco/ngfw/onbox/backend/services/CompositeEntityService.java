package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.handlers.CompositeEntityHandler;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.factories.CompositeEntityFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CompositeEntity;

import java.util.Collection;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service Implementation for Composite Entities like Device Interfaces Entities.
 */
@Component
public class CompositeEntityService {

    /**
     * Lock wait budget in milliseconds for every read and write lock taken by this service: 20 *
     * 1000 = 20000 ms, so 20 seconds, a third of the 60 seconds used by
     * ConfigurationEntityServiceImpl.
     */
    static final long DEFAULT_LOCK_TIMEOUT = 20 * 1000;
    /**
     * Intended as the argument of a SuppressWarnings for the unchecked handler casts below, but
     * nothing in this class reads it.
     */
    private static final String UNCHECKED = "unchecked";

    /**
     * Composite Entity Factory.
     */
    @Autowired
    private CompositeEntityFactory compositeEntityFactory;

    /**
     * Injected but never read by any method shown in this class.
     */
    @Autowired
    ConfigurationEntityService configurationEntityService;

    /**
     * Never used by the methods shown here.
     */
    private static Logger  logger = LoggerFactory.getLogger(CompositeEntityService.class);

    /**
     * Create CompositeEntity in db.
     *
     * @param <T>         CompositeEntity Type
     * @param entityClass The composite Object type that the rest API would like to create.
     * @param newObject   The composite Object that the rest API would like to create.
     * @param param       ServiceParam.
     * @return Newly created composite Entity.
     * @throws NGFWApplicationException
    */
    @Transactional(rollbackFor = Exception.class)
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends CompositeEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject, ServiceParam param)
                throws NGFWApplicationException {

        // The factory returns the handler typed loosely, so this cast is unchecked; a handler
        // registered for another entity class would only fail later with a ClassCastException.
        CompositeEntityHandler<T> compositeHandler =
            (CompositeEntityHandler<T>) compositeEntityFactory.getRepository(entityClass);
        // All persistence work goes to the handler; rollbackFor = Exception.class makes checked
        // exceptions such as NGFWApplicationException roll back too, which plain Transactional
        // does not do.
        return compositeHandler.createEntity(newObject, param);
    }

    /**
     * Get a Composite entity from DB by its uuid.
     *
     * @param <T>         CompositeEntity Type
     * @param entityClass The composite Object type that the rest API would like to use to filter the
     *                    queries to DB.
     * @param uuid        Uuid of the entity.
     * @param serviceParam    ServiceParam.
     * @return Composite Entity Object.
     * @throws NGFWApplicationException
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends CompositeEntity> T getEntity(@NotNull Class<T> entityClass,
                                                   @NotNull String uuid,
                                                   ServiceParam serviceParam)
                                                    throws NGFWApplicationException {

        // Same unchecked cast as in create; the read lock allows concurrent reads and waits up to
        // 20 seconds for a writer to finish.
        CompositeEntityHandler<T> compositeHandler =
                (CompositeEntityHandler<T>) compositeEntityFactory.getRepository(entityClass);
        // What comes back when no entity has this uuid, null or an exception, is up to the
        // handler.
        T object = compositeHandler.getEntity(uuid, serviceParam);
        return object;
    }

    /**
     * Get Composite entities from DB. Sorting, paging and filter arguments are currently ignored.
     *
     * @param <T>         CompositeEntity Type
     * @param entityClass The composite Object type that the rest API would like to use to filter the
     *                    queries to DB.
     * @param sortBy      Fields to be sorted
     * @param skip        Number of elements to be skipped
     * @param limit       Count indicating number of elements to be queried
     * @param filterCriterias
     * @return Composite Entity Object.
     * @throws NGFWApplicationException
     */
    @Transactional(readOnly = true)
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends CompositeEntity> EntityList<T> getEntities(Class<T> entityClass,
                                                                 Collection<String> sortBy,
                                                                 Long skip,
                                                                 Long limit,
                                                                 List<FilterCriteria> filterCriterias)
                                                                 throws NGFWApplicationException {

        // sortBy, skip, limit and filterCriterias are never passed on, so every call returns the
        // handler's full list however the caller pages or filters.
        return ((CompositeEntityHandler<T>) compositeEntityFactory.getRepository(entityClass))
                                        .getEntities();
    }

    /***
     * Delete Composite entity from DB.
     *
     * @param <T>         CompositeEntity Type
     * @param entityClass The composite Object type that the rest API would like to delete from DB.
     * @param deletedObject    The object that is to be deleted from the database.
     * @param param       ServiceParam.
     * @return Deleted Composite Entity.
     * @throws NGFWApplicationException
     */
    @Transactional(rollbackFor = Exception.class)
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends CompositeEntity> T delete(@NotNull Class<T> entityClass, @NotNull T deletedObject,
                                                ServiceParam param) throws NGFWApplicationException {

        // Unchecked cast; the delete runs under the write lock and rolls back on any exception the
        // handler throws.
        CompositeEntityHandler<T> compositeHandler = (CompositeEntityHandler<T>)
                                                                compositeEntityFactory.getRepository(
                                                                                    entityClass);
        // The handler is given the whole object, not just its uuid, and returns the entity it
        // deleted.
        T object = compositeHandler.deleteEntity(deletedObject, param);

        return object;
    }

    /**
     * Update Composite entity in Data base. This will return update entity belongs to type T.
     *
     * @param <T>           CompositeEntity Type
     * @param entityClass   The composite Class type that the rest API would like to filter the
     *                      queries to DB.
     * @param updatedObject  The object that is to be updated.
     * @param param         ServiceParam.
     * @return Composite Entity Object.
     * @throws NGFWApplicationException
     */
    @Transactional(rollbackFor = Exception.class)
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public <T extends CompositeEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject,
                                           ServiceParam param)
                                           throws NGFWApplicationException {

        // Unchecked cast as in create; validation happens before the update because of
        // AutoValidating.
        CompositeEntityHandler<T> compositeHandler = (CompositeEntityHandler<T>)
                                                compositeEntityFactory.getRepository(entityClass);
        // Returns the handler's result, which may differ from the object passed in.
        T object = compositeHandler.updateEntity(updatedObject, param);

        return object;
    }
}
