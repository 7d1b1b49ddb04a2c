/*
 * Serves containers and the objects stored inside them by pairing each operation with the
 * EntityServiceDelegate registered for the relevant class. Most public methods wrap the actual
 * repository call in a lambda and hand it to that delegate, which may run it, adjust its result or
 * replace it; the interface defaults just run it once. Reads run in read-only Spring transactions,
 * while single-object writes also carry validation, write-lock and audit annotations and join any
 * surrounding transaction. The batch create, update and delete methods loop over their input, skip
 * nulls and call the single-object overloads. Full-text search and lookup of a contained object by
 * name go to their repositories directly, without a delegate.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.FTSIndexRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class ContainerEntityServiceImpl implements ContainerEntityService {
    private static final long DEFAULT_LOCK_TIMEOUT = 10000;

    /**
     * Fixed internal parameters used only by update to read the stored container: a system user
     * name, INTERNAL request source and zero reference levels. This keeps that lookup independent
     * of the caller's own ServiceParam.
     */
    private static final ServiceParam systemParam = new ServiceParam().userName("system-user")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL).numRefLevels(0);
    private static final String UNCHECKED = "unchecked";

    /**
     * Plain entity repository, used by update to read and write the container itself.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;
    /**
     * Container-aware repository that does the real reads and writes inside the lambdas handed to
     * delegates.
     */
    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * Full-text index repository, queried directly by getAllFTSFiltered.
     */
    @Autowired
    private FTSIndexRepository ftsIndexRepository;
    /**
     * Looks up the delegate for an entity class; every method asks it again on each call rather
     * than keeping a delegate.
     */
    @Autowired
    private EntityServiceDelegateFactory delegateFactory;

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass, String uuid, ServiceParam param)
            throws NGFWApplicationException {
        EntityServiceDelegate<T> delegate = delegateFactory.getDelegate(entityClass);
        // The repository lookup is deferred in a lambda, so the delegate decides whether and when
        // it runs. With the interface default it runs once and its result comes back unchanged.
        return delegate.getObjectByUuid(entityClass, uuid, param, () -> containerEntityRepository.getObjectByUuid(entityClass, uuid, param));
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass, String name, ServiceParam param)
            throws NGFWApplicationException {
        EntityServiceDelegate<T> delegate = delegateFactory.getDelegate(entityClass);
        // Same deferred pattern as getObjectByUuid, keyed by name instead of uuid.
        return delegate.getObjectByName(entityClass, name, param, () -> containerEntityRepository.getObjectByName(entityClass, name, param));
    }

    /**
     * Turns a bare collection into an EntityList so the repository result fits the delegate's
     * getAll contract. A null collection becomes an empty list with count 0; otherwise count
     * equals the number of entities, e.g. three entities give count 3.
     */
    private <T extends Entity> EntityList<T> wrapCollection(Collection<T> entityCollection) {
        EntityList<T> wrappedCollection = new EntityList<>();
        wrappedCollection.setEntities(Optional.ofNullable(entityCollection).orElse(Collections.emptyList()));
        wrappedCollection.setCount(wrappedCollection.getEntities().size());
        return wrappedCollection;
    }

    private <T extends Entity> Collection<T> unwrapCollection(EntityList<T> entityList) {
        // Reverse of wrapCollection, keeping only the entities and dropping the count. A null
        // EntityList, or one whose getEntities returns null, yields an empty collection.
        return Optional.ofNullable(entityList).map(EntityList::getEntities).orElse(Collections.emptyList());
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(Class<T> entityClass, ServiceParam param)
            throws NGFWApplicationException {
        EntityServiceDelegate<T> delegate = delegateFactory.getDelegate(entityClass);
        // The delegate's getAll works on an EntityList, so the repository collection is wrapped
        // going in and unwrapped coming out. NO_SORT and -1 for both skip and limit are passed
        // only to the delegate; the repository call takes no sort or paging.
        EntityList<T> response = delegate.getAll(entityClass, ConfigurationEntityService.NO_SORT, -1L, -1L, param,
                () -> wrapCollection(containerEntityRepository.getAllObjectsOfType(entityClass, param)));
        return unwrapCollection(response);
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAll(Class<S> containerClass, String containerUuid, ServiceParam param)
                    throws NGFWApplicationException {
        // The delegate is chosen by the container class, not the contained type. Sorting and
        // paging are filled in as NO_SORT and -1, the same values given to both the delegate and
        // the repository.
        EntityServiceDelegate<S> delegate = delegateFactory.getDelegate(containerClass);
        return delegate.getAllContained(containerClass, containerUuid, ConfigurationEntityService.NO_SORT, -1L, -1L, param,
                () -> containerEntityRepository.getAll(containerClass, containerUuid,
                        ConfigurationEntityService.NO_SORT, -1L, -1L, param));
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAll(@NotNull Class<S> containerClass, @NotNull String containerUuid, @NotNull Collection<String> sortBy,
                    @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param) throws NGFWApplicationException {
        EntityServiceDelegate<S> delegate = delegateFactory.getDelegate(containerClass);
        // Same as the short overload, but the caller's sort keys, skip and limit reach both the
        // delegate and the repository unchanged.
        return delegate.getAllContained(containerClass, containerUuid, sortBy, skip, limit, param,
                () -> containerEntityRepository.getAll(containerClass, containerUuid, sortBy, skip, limit, param));
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAllFTSFiltered(@NotNull Class<S> containerClass, @NotNull String searchVal, @NotNull String entityClassName,
                    @NotNull String containerUuid, @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
                    @NotNull ServiceParam param) throws NGFWApplicationException {
        // The index result carries the entities plus a parallel list of integers, which become
        // each entity's rule position. A null result skips the loop and is returned as null.
        EntityList<T> entityList = ftsIndexRepository.getAllFTSFiltered(containerClass, entityClassName, searchVal, containerUuid, sortBy,
                skip, limit, param);
        if (entityList != null) {
            Collection<T> returnList = new ArrayList<>();
            Collection<T> entities = entityList.getEntities();
            List<Integer> indexList = entityList.getIndexList();
            // Entities and indexes are paired by position, so lists of different lengths are
            // rejected with an application error before any position is set.
            if (entities.size() != indexList.size()) {
                throw new NGFWApplicationException(new ApplicationException("VAL.indexListSizeIncorrect", new String[] {}));
            }
            // Walks both lists in step: the i-th entity gets the i-th index as its rule position.
            // For example, indexes [4, 9] give the first entity position 4 and the second position
            // 9.
            Iterator<T> itr = entities.iterator();
            int i = 0;
            while (itr.hasNext()) {
                T nextElement = itr.next();
                nextElement.setRulePosition(indexList.get(i++));
                returnList.add(nextElement);
            }
            // The entity collection is replaced by a new ArrayList holding the same, now updated,
            // objects in iteration order.
            entityList.setEntities(returnList);
        }

        return entityList;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T createContained(@NotNull Class<T> entityClass, @NotNull String containerUuid, @NotNull T newObject,
                    Integer at, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Values of -1 and above pass; anything below -1 fails validation before the delegate or
        // repository is touched.
        if (at < -1) {
            throw new ValidationException("VAL.invalidInput", new String[] {});
        }
        // The delegate sees only the class, object and param. The container uuid and position
        // reach the repository insert through the lambda.
        T newObj = delegateFactory.getDelegate(entityClass).create(entityClass, newObject, param,
                () -> containerEntityRepository.createContained(entityClass, containerUuid, newObject, at, param));

        return newObj;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> createContained(@NotNull Class<T> entityClass, @NotNull String containerUuid,
                    @NotNull Iterable<T> newObjects, Integer startingAt, @NotNull ServiceParam param)
                            throws NGFWApplicationException {
        // Checked once for the whole batch. Objects are placed from startingAt onwards in input
        // order, or appended when it is -1.
        if (startingAt < -1) {
            throw new ValidationException("VAL.invalidInput", new String[] {});
        }
        List<T> objList = new ArrayList<>();
        // position advances by one after each created object only when it is non-negative. So
        // startingAt 5 with three objects places them at 5, 6 and 7, while -1 is passed unchanged
        // to every object.
        int position = startingAt;
        for (T obj : newObjects) {
            // Null elements are skipped without using up a position and do not appear in the
            // returned list.
            if (null != obj) {
                T newObj = createContained(entityClass, containerUuid, obj, position, param);
                if (position >= 0) {
                    position++;
                }
                objList.add(newObj);
            }
        }
        return objList;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T updateContained(@NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull T updatedObject, Integer at,
                    @NotNull ServiceParam param) throws NGFWApplicationException {
        // The parent uuid and position go only to the repository lambda; the delegate gets the
        // class, object and param.
        return delegateFactory.getDelegate(entityClass).update(entityClass, updatedObject, param,
                () -> containerEntityRepository.updateContained(entityClass, parentUuid, updatedObject, at, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> updateContained(@NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull Iterable<T> updatedObjects,
                    Integer startingAt, @NotNull ServiceParam param) throws NGFWApplicationException {

        List<T> objList = new ArrayList<>();
        for (T obj : updatedObjects) {
            if (null != obj) {
                // Every object is updated with the same startingAt. Unlike batch create, no
                // position is advanced between elements, and null elements are skipped.
                T changedObject = updateContained(entityClass, parentUuid, obj, startingAt, param);
                objList.add(changedObject);
            }
        }
        return objList;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T deleteContained(@NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull String uuidToDelete,
                    @NotNull ServiceParam param) throws NGFWApplicationException {
        // The delegate receives the uuid to delete; parentUuid is used only by the repository
        // call.
        return delegateFactory.getDelegate(entityClass).delete(entityClass, uuidToDelete, param,
                () -> containerEntityRepository.deleteContained(entityClass, parentUuid, uuidToDelete, param));
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            Iterable<T> deleteContained(@NotNull Class<T> entityClass, @NotNull String parentUuid,
                    @NotNull Iterable<String> uuidsToDelete, @NotNull ServiceParam param) throws NGFWApplicationException {
        List<T> objList = new ArrayList<>();
        for (String uuid : uuidsToDelete) {
            // Null uuids are skipped, so the result holds one deleted object for each non-null
            // uuid, in input order.
            if (null != uuid) {
                T deletedObject = deleteContained(entityClass, parentUuid, uuid, param);
                objList.add(deletedObject);
            }
        }
        return objList;
    }

    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    public <T extends ConfigEntity & ContainerObject> T update(Class<T> containerEntityClass, T updatedContainer, ServiceParam param)
            throws NGFWApplicationException {
        String uuid = updatedContainer.getUuid();
        // The stored container is read with systemParam, so the caller's param does not shape this
        // lookup.
        T original = configurationEntityRepository.getObjectByUuid(containerEntityClass, uuid, systemParam);

        // The contained count and the head and tail uuids are copied from the stored container
        // onto the incoming one. A container update therefore cannot change this bookkeeping;
        // whatever the caller sent in these fields is overwritten.
        updatedContainer.setContainedCount(original.getContainedCount());
        updatedContainer.setContainedHeadUuid(original.getContainedHeadUuid());
        updatedContainer.setContainedTailUuid(original.getContainedTailUuid());
        EntityServiceDelegate<T> delegate = delegateFactory.getDelegate(containerEntityClass);
        return delegate.update(containerEntityClass, updatedContainer, param,
                () -> configurationEntityRepository.update(containerEntityClass, updatedContainer, param.numRefLevels(1)));
    }

    @Override
    public <T extends ConfigEntity & ContainedObject> EntityList<T> getContainedObjectByName(Class<T> entityClass, String value,
            ServiceParam param) {
        T filteredObject = null;
        // A null class, or a null or empty value, skips the repository call; the method then
        // returns a new EntityList with no entities set.
        if (entityClass != null && !StringUtils.isEmpty(value)) {
            filteredObject = containerEntityRepository.getContainedObjectByName(entityClass, value, param);
        }
        EntityList<T> entityList = new EntityList<>();
        // When an object is found, the result has count 1 and a single-element entity list holding
        // it.
        if (filteredObject != null) {
            entityList = new EntityList<>();
            entityList.setCount(1);
            entityList.setEntities(Collections.singletonList(filteredObject));
        }
        return entityList;
    }
}
