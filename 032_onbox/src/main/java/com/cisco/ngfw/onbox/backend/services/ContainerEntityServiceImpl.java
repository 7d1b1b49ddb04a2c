/*
 * Implements the container service by handing persistence to the repositories and then mirroring
 * each write through the NGFW syncer. Reads go straight to ContainerEntityRepository, except the
 * full-text search. That search goes through FTSIndexRepository and then stamps each returned
 * member with its position from the index list that comes back with it. Every write carries
 * auto-validation, a write lock with a shared timeout and auditing. Each write stores first and
 * only then calls the syncer with the stored result. Creates always sync, while deletes, container
 * updates and member updates sync only when the entity class implements SaveAndApply or
 * SyncToPerl.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.FTSIndexRepository;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Raw-type warnings are silenced class-wide because repository results are cast back to the
 * caller's type parameter throughout.
 */
@SuppressWarnings("rawtypes")
public class ContainerEntityServiceImpl implements ContainerEntityService {
    private static final long DEFAULT_LOCK_TIMEOUT = 10000;
    /**
     * Used only by doSyncerUpdate, to report a negative original index.
     */
    private static final Logger logger = LoggerFactory.getLogger(ContainerEntityServiceImpl.class);
    private static final String UNCHECKED = "unchecked";

    // Sync logic classes
    @Autowired
    protected NGFWSyncerResolver ngfwSyncer;

    /**
     * Used only by the container update, which reads the stored original and writes the corrected
     * container back through it.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * Backs only the full-text filtered member read.
     */
    @Autowired
    private FTSIndexRepository ftsIndexRepository;

    // Read operations
    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass, String uuid,
                ServiceParam param)
    {
        // Only casts the repository result to the caller's class, with no lookup logic here.
        return (T)containerEntityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass, String name,
                ServiceParam param)
    {
        return (T)containerEntityRepository.getObjectByName(entityClass, name, param);
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> Collection<T>
        getAllObjectsOfType(Class<T> entityClass, ServiceParam param)
    {
        return containerEntityRepository.getAllObjectsOfType(entityClass, param);
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        EntityList<T> getAll(Class<S> containerClass, String containerUuid, ServiceParam param)
    {
        // Unpaged read that reuses the paging repository call with NO_SORT and -1 for both skip
        // and limit.
        return (EntityList<T>)containerEntityRepository.getAll(containerClass, containerUuid,
                    ConfigurationEntityService.NO_SORT, -1L, -1L, param);
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        EntityList<T> getAll(@NotNull Class<S> containerClass, @NotNull String containerUuid,
            @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
    {
        // Sort, skip and limit pass through unchanged, so paging rules are the repository's.
        return (EntityList<T>)containerEntityRepository.getAll(containerClass, containerUuid, sortBy, skip, limit,
                    param);
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        EntityList<T> getAllFTSFiltered(@NotNull Class<S> containerClass, @NotNull String searchVal,
                @NotNull String entityClassName, @NotNull String containerUuid, @NotNull Collection<String> sortBy,
                @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
                        throws NGFWApplicationException {
        // The repository takes the entity class name before searchVal, the reverse of this
        // method's parameter order.
        EntityList<T> entityList = (EntityList<T>)ftsIndexRepository.getAllFTSFiltered(containerClass, entityClassName,
                searchVal, containerUuid, sortBy, skip, limit, param);

        // A null search result is returned as is, skipping the position stamping.
        if (entityList != null) {
            Collection<T> returnList = new ArrayList<T>();
            Collection<T> entities = entityList.getEntities();
            List<Integer> indexList = entityList.getIndexList();

            // Each entity needs exactly one index, and a length mismatch aborts with
            // VAL.indexListSizeIncorrect instead of stamping part of the list.
            if (entities.size() != indexList.size())
                throw new NGFWApplicationException(
                        new ApplicationException("VAL.indexListSizeIncorrect", new String[0]));

            Iterator<T> itr = entities.iterator();

            // Pairs the i-th entity in iteration order with the i-th index, so entities [a, b]
            // with indexes [4, 9] give a position 4 and b position 9.
            for (int i = 0; itr.hasNext(); ) {
                T nextElement = itr.next();
                ((ContainedObject)nextElement).setRulePosition(indexList.get(i++));
                returnList.add(nextElement);
            }
            // Swaps in a fresh list holding the same objects in the same order, now with their
            // positions set.
            entityList.setEntities(returnList);
        }

        return entityList;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T createContained(
                @NotNull Class<T> entityClass, @NotNull String containerUuid, @NotNull T newObject,
                Integer at, @NotNull ServiceParam param)
                throws NGFWApplicationException {
        // at must be -1 or more, and since it is an Integer it is unboxed here, so a null at fails
        // before the repository is reached.
        if (at < -1) {
            throw new ValidationException("VAL.invalidInput", new String[0]);
        }

        // The syncer gets the stored object returned by the repository, not the caller's argument,
        // together with the same at.
        T newObj = (T)containerEntityRepository.createContained(entityClass, containerUuid, newObject, at, param);

        // Call matching perl to create
        ngfwSyncer.create(entityClass, newObj, at);

        return newObj;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        Iterable<T> createContained(@NotNull Class<T> entityClass, @NotNull String containerUuid,
                    @NotNull Iterable<T> newObjects, Integer startingAt, @NotNull ServiceParam param)
                    throws NGFWApplicationException {
        // startingAt is range checked; -1 appends every object, otherwise the objects are placed
        // at consecutive positions beginning at startingAt.
        if (startingAt < -1) {
            // Thrown before any object is written, so a bad startingAt creates nothing.
            throw new ValidationException("VAL.invalidInput", new String[0]);
        }

        List<T> objList = new ArrayList<T>();
        // For example, startingAt 2 with three objects creates them at 2, 3 and 4, while -1 gives
        // all three -1.
        int position = startingAt;
        for (T obj : newObjects) {
            // Null entries are skipped without using up a position and are left out of the
            // returned list.
            if (null != obj) {
                T newObj = (T)containerEntityRepository.createContained(entityClass, containerUuid, obj, position,
                            param);

                // Call matching perl to create
                ngfwSyncer.create(entityClass, newObj, position);
                objList.add(newObj);
                // Only a non-negative position advances, which keeps -1 for every object.
                if (position >= 0) {
                    position++;
                }
            }
        }

        // Holds the stored objects in input order, one for each non-null input.
        return objList;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull T updatedObject,
                Integer at, @NotNull ServiceParam param)
                throws NGFWApplicationException {
        // at goes to the repository, but the syncer is told 0 for both the old and the new index.
        T changedObject = (T)containerEntityRepository.updateContained(entityClass, parentUuid, updatedObject, at,
                    param);
        // Equal indexes make doSyncerUpdate take its in-place branch.
        doSyncerUpdate(entityClass, changedObject, 0, 0); // For single updates that do not alter list position
        return changedObject;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        Iterable<T> updateContained(@NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull Iterable<T> updatedObjects, Integer startingAt, @NotNull ServiceParam param)
                throws NGFWApplicationException {
        List<T> objList = new ArrayList<T>();
        for (T obj : updatedObjects) {
            if (null != obj) {
                // Every object in the batch receives the same startingAt, which is not advanced as
                // it is in batch create.
                T changedObject = (T)containerEntityRepository.updateContained(entityClass, parentUuid, obj,
                            startingAt, param);
                doSyncerUpdate(entityClass, changedObject, 0, 0); // For single updates that do not alter list position
                objList.add(changedObject);
            }
        }

        // One stored object for each non-null input, in input order.
        return objList;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T deleteContained(
                @NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull String uuidToDelete,
                @NotNull ServiceParam param)
                throws NGFWApplicationException {
        // The sync decision depends only on the class, so it is taken before the delete.
        boolean doSync = shouldSyncImmedately(entityClass);
        T deletedObject = (T)containerEntityRepository.deleteContained(entityClass, parentUuid, uuidToDelete, param);

        // Call matching perl to delete
        if (doSync && (null != deletedObject)) {
            // Runs only when the class qualifies and the repository returned an object, and a null
            // result is returned to the caller unchanged.
            ngfwSyncer.delete(entityClass, deletedObject);
        }

        return deletedObject;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(propagation = Propagation.REQUIRED)
    @Audited
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        Iterable<T> deleteContained(@NotNull Class<T> entityClass, @NotNull String parentUuid,
                @NotNull Iterable<String> uuidsToDelete, @NotNull ServiceParam param)
                throws NGFWApplicationException {
        // Computed once for the whole batch, since every uuid shares the class.
        boolean doSync = shouldSyncImmedately(entityClass);
        List<T> objList = new ArrayList<T>();
        for (String uuid : uuidsToDelete) {
            // Null uuids cause no repository call and no entry in the result.
            if (null != uuid) {
                T deletedObject = (T)containerEntityRepository.deleteContained(entityClass, parentUuid, uuid, param);

                // Call matching perl to delete
                if (doSync && (null != deletedObject)) {
                    ngfwSyncer.delete(entityClass, deletedObject);
                }

                // Added even when null, so the list has one entry for each non-null uuid, in input
                // order.
                objList.add(deletedObject);
            }
        }

        return objList;
    }

    @SuppressWarnings(UNCHECKED)
    @Override
    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    public <T extends ConfigEntity & ContainerObject>
        T update(Class<T> containerEntityClass, T updatedContainer, ServiceParam param)
        throws NGFWApplicationException {
        // The uuid of the incoming container locates the stored original.
        String uuid = updatedContainer.getUuid();
        // Reads the original with numRefLevels(0), only to recover the member bookkeeping fields
        // copied below.
        T original = (T)configurationEntityRepository.getObjectByUuid(containerEntityClass, uuid,
                    param.numRefLevels(0));

        // The basic update should not change these special parameters so we correct for that here.
        updatedContainer.setContainedCount(original.getContainedCount());
        // Head and tail uuids, like the count, come from the stored original, so the caller's
        // values for these three fields are overwritten.
        updatedContainer.setContainedHeadUuid(original.getContainedHeadUuid());
        updatedContainer.setContainedTailUuid(original.getContainedTailUuid());
        // Writes with numRefLevels(1), one level deeper than the read above.
        configurationEntityRepository.update(containerEntityClass, updatedContainer, param.numRefLevels(1));

        // Unlike member updates, this calls the syncer directly with no index.
        if (shouldSyncImmedately(containerEntityClass)) {
            ngfwSyncer.update(containerEntityClass, updatedContainer);
        }

        // Returns the caller's corrected object, not a fresh read from the repository.
        return updatedContainer;
    }

    /**
     * True when the class implements SaveAndApply or SyncToPerl directly or through a supertype,
     * so a class implementing only SyncToPerl gives true and one implementing neither gives false.
     */
    private <T extends ConfigEntity> boolean shouldSyncImmedately(Class<T> entityClass) {
        if (SaveAndApply.class.isAssignableFrom(entityClass) || SyncToPerl.class.isAssignableFrom(entityClass)) {
            return true;
        }
        return false;
    }

    /**
     * Picks the syncer's in-place update or its move update by comparing the indexes, and does
     * nothing for classes that fail the sync check.
     */
    private <T extends ConfigEntity & ContainedObject> void doSyncerUpdate(Class<T> entityClass, T updatedObject,
                Integer origIndex, Integer newIndex) {
        if (shouldSyncImmedately(entityClass)) {
            // A negative origIndex is only logged, and the sync still goes ahead with it.
            if (origIndex < 0) {
                logger.error("Parent container does not contain the contained object: {}.", updatedObject.toString());
            }
            // Equal indexes update in place, while differing ones use the move form with false as
            // its last argument.
            if (origIndex == newIndex) { // update in place
                ngfwSyncer.update(entityClass, updatedObject, origIndex);
            } else {
                ngfwSyncer.update(entityClass, updatedObject, origIndex, newIndex, false);
            }
        }
    }
}
