/*
 * Serves configuration entities by passing every read and write to ConfigurationEntityRepository.
 * For entity types that implement SaveAndApply or SyncToPerl, it also pushes creates, updates and
 * deletes to the platform through the NGFWSyncerResolver. Each write goes to the repository before
 * the syncer, so an exception from the repository call means the syncer is never reached. Updates
 * are synced only when the ServiceParam marks the call as a client request, while creates and
 * deletes are synced whatever that flag says. The batch forms skip null elements and repeat the
 * per-object steps for each remaining element in input order.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import java.util.ArrayList;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ConfigurationEntityServiceImpl implements ConfigurationEntityService {

	/**
	 * Suffix for the sync log lines written by the update methods; the single-object update spells
	 * out the same text inline in its first message.
	 */
	private static final String SETTINGS_TO_PLATFORM = " settings to platform";
    // 1 minute default lock timeout
    private static final long DEFAULT_LOCK_TIMEOUT = 60000;

    private static final Logger logger =  LoggerFactory.getLogger(ConfigurationEntityServiceImpl.class);

    /**
     * Receives the create, update and delete calls for the entity types picked by
     * shouldSyncImmedately.
     */
    @Autowired
    protected NGFWSyncerResolver ngfwSyncer;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Decides per entity class, not per object, whether writes reach the platform.
     * isAssignableFrom also accepts implementors and subclasses, so a type that inherits either
     * marker from a supertype counts: a type implementing only SyncToPerl gives true, one
     * implementing neither gives false.
     */
    private <T extends ConfigEntity> boolean shouldSyncImmedately(Class<T> entityClass) {

        // need to sync immediately if an entity supports Save and Apply or does a direct Sync to Perl
        if (SaveAndApply.class.isAssignableFrom(entityClass)
                || SyncToPerl.class.isAssignableFrom(entityClass)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both single-object lookups run in a read-only transaction and go straight to the repository
     * with no syncing.
     */
    @Transactional(readOnly = true)
    @Override
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid, @NotNull ServiceParam param)
    {
        return configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    @Transactional(readOnly = true)
    @Override
    public <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotEmpty String name, @NotNull ServiceParam param)
    {
        return configurationEntityRepository.getObjectByName(entityClass, name, param);
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    @Override
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Shares createImpl with the batch form, so both persist and sync in the same way.
        return createImpl(entityClass, newObject, param);
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    @Override
    public <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> entityClass, @NotNull Iterable<T> newObjects, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Nulls in the input are skipped, so the result can be shorter than the input: three
        // objects with one null give a list of two saved objects, in input order.
        ArrayList<T> list = new ArrayList<>();
        for (T obj: newObjects)
        {
            if (null != obj) {
                T savedObject = createImpl(entityClass, obj, param);
                list.add(savedObject);
            }
        }
        return list;
    }

    /**
     * Persists first, then, for syncing types, hands the syncer the caller's object rather than
     * the repository's returned one. No fromClientRequest check applies here, so creates are
     * synced for every caller.
     */
    private <T extends ConfigEntity> T createImpl(Class<T> entityClass, T newObject, ServiceParam param) {
        T objCreated = configurationEntityRepository.create(entityClass, newObject, param);
        if (shouldSyncImmedately(entityClass)) {
            ngfwSyncer.create(entityClass, newObject);
        }
        return objCreated;
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    @Audited
    @Override
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass, @NotNull T updatedObject, @NotNull ServiceParam param) throws NGFWApplicationException {
        T savedObject = configurationEntityRepository.update(entityClass, updatedObject, param);

        // Syncing needs both a syncing entity type and a client-originated request; with
        // fromClientRequest false the change is saved but not pushed, and each outcome is logged
        // at info level.
        if (shouldSyncImmedately(entityClass)) {
            if(param.isFromClientRequest()){
            	logger.info("fromClientRequest set. Syncing " + entityClass.getName() + " settings to platform");
                // The single-object form passes the object it was given, not savedObject, to the
                // syncer.
                ngfwSyncer.update(entityClass, updatedObject);
            } else {
            	logger.info("fromClientRequest not set. Not syncing " + entityClass.getName() + SETTINGS_TO_PLATFORM);
            }
        }
        return savedObject;
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    @Override
    public <T extends ConfigEntity> Iterable<T> update(@NotNull Class<T> entityClass, @NotNull Iterable<T> updatedObjects, @NotNull ServiceParam param) throws NGFWApplicationException {
        // Each element is saved and, where needed, synced before the next one starts, so if a
        // later element throws, earlier ones have already been handed to the syncer.
        ArrayList<T> updatedList = new ArrayList<>();
        for (T obj: updatedObjects)
        {
            if (null != obj) {
                T savedObject = configurationEntityRepository.update(entityClass, obj, param);
                updatedList.add(savedObject);
                if (shouldSyncImmedately(entityClass)) {
                    if(param.isFromClientRequest()){
                    	logger.info("fromClientRequest set. Syncing " + entityClass.getName() + SETTINGS_TO_PLATFORM);
                        // Unlike the single-object update, the batch passes the repository's
                        // returned object to the syncer.
                        ngfwSyncer.update(entityClass, savedObject);
                    } else {
                    	logger.info("fromClientRequest not set. Not syncing " + entityClass.getName() + SETTINGS_TO_PLATFORM);
                    }
                }
            }
        }
        return updatedList;
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Audited
    @Transactional
    @Override
    public <T extends ConfigEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuidToDelete, @NotNull ServiceParam param) throws NGFWApplicationException {
        T objectToDelete = null;
        // The sync decision depends only on the class, so it is made once before any repository
        // work.
        boolean doSync = shouldSyncImmedately(entityClass);

        if (doSync) {
            // The entity is read before it is deleted so the syncer can still be given the stored
            // object afterwards; for non-syncing types this extra lookup is skipped.
            objectToDelete = configurationEntityRepository.getObjectByUuid(entityClass, uuidToDelete, param);
        }
        T objectToReturn = configurationEntityRepository.delete(entityClass, uuidToDelete, param);

        // If the lookup found nothing, the repository delete still runs and its result is
        // returned, but no sync call is made. Deletes are not gated on fromClientRequest.
        if (doSync && null != objectToDelete) {
            ngfwSyncer.delete(entityClass, objectToDelete);
        }
        return objectToReturn;
    }

    @AutoValidating
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional
    @Audited
    @Override
    public <T extends ConfigEntity> Iterable<T> delete(@NotNull Class<T> entityClass, @NotNull Iterable<String> uuidsToDelete, @NotNull ServiceParam param) throws NGFWApplicationException {
        ArrayList<T> deletedList = new ArrayList<>();
        boolean doSync = shouldSyncImmedately(entityClass);
        for (String uuid: uuidsToDelete)
        {
            // Null uuids are skipped. For each remaining uuid the lookup, delete and sync finish
            // before the next uuid, and every repository delete result is collected in order.
            if (null != uuid) {
                T objectToDelete = null;

                if (doSync) {
                    objectToDelete = configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
                }
                deletedList.add(configurationEntityRepository.delete(entityClass, uuid, param));

                if (doSync && null != objectToDelete) {
                    ngfwSyncer.delete(entityClass, objectToDelete);
                }
            }
        }

        return deletedList;
    }

    /**
     * Unlike the single-object lookups, both list reads also carry a read-lock annotation with the
     * same lock timeout used by the writes.
     */
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    @Override
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull ServiceParam param)
    {
        return configurationEntityRepository.getAll(entityClass, param);
    }

    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    @Override
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit, @NotNull ServiceParam param)
    {
        // sortBy, skip and limit pass through unchanged, leaving ordering and paging to the
        // repository.
        return configurationEntityRepository.getAll(entityClass, sortBy, skip, limit, param);
    }
}
