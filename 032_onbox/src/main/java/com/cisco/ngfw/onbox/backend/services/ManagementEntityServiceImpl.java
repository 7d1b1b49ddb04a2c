/*
 * Routes reads and writes of management entities to the repository that the factory returns for
 * each entity class. Reads run in read-only transactions, and both getAll overloads also hold a
 * read lock. For non-JobExecution classes, create and update use a private helper that takes the
 * write lock, opens a transaction, writes, may hand the result to the syncer, commits, and
 * releases the lock in a finally block. Single delete gets its transaction and lock from
 * annotations, and it loads the object first so the syncer still has it once the row is gone.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Service layer implementation for the ManagementEntityService.
 *
 */
@Service
public class ManagementEntityServiceImpl implements ManagementEntityService {
    /**
     * The default lock timeout in milliseconds.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 45000;
    /**
     * Every operation gets its repository from this factory by passing the entity class.
     */
    @Autowired private ManagementEntityFactory managementEntityFactory;
    @Autowired protected PlatformTransactionManager txManager;
    /**
     * acquireWriteLock returns null when the lock cannot be had in time; the helpers treat that as
     * a failed call.
     */
    @Autowired private LockManager lockManager;
    /**
     * Receives created, updated or deleted objects whose class passes shouldSyncImmedately.
     */
    @Autowired protected NGFWSyncerResolver ngfwSyncer;
    private static final Logger logger = LoggerFactory.getLogger(ManagementEntityServiceImpl.class);

    /**
     * Tells whether changes to the given entity class are synced right away.
     * @param entityClass the class of the entity.
     * @return true if the type implements SaveAndApply or SyncToPerl, false otherwise.
     *
     */
    private <T extends ManagementEntity> boolean shouldSyncImmedately(Class<T> entityClass) {
        // isAssignableFrom also matches subtypes, so a class whose superclass implements
        // SyncToPerl returns true as well.
        return SaveAndApply.class.isAssignableFrom(entityClass) ||
               SyncToPerl.class.isAssignableFrom(entityClass);
    }

    @Override
    @Transactional (readOnly = true)
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass,
                                                          @NotNull String uuid, @NotNull ServiceParam serviceParam) {
        return managementEntityFactory.getRepository(entityClass).getObjectByUuid(entityClass, uuid, serviceParam);
    }

    @Override
    @Transactional (readOnly = true)
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass,
                                                          @NotNull String name, @NotNull ServiceParam serviceParam) {
        return managementEntityFactory.getRepository(entityClass).getObjectByName(entityClass, name, serviceParam);
    }

    @Override
    @ReadLock ( timeout = DEFAULT_LOCK_TIMEOUT )
    @Transactional (readOnly = true)
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                             @NotNull ServiceParam serviceParam) {
        // Passes null sort, skip and limit, so how an unsorted, unbounded listing is produced is
        // left to the repository.
        return getAll(entityClass, null, null, null, serviceParam);
    }

    @Override
    @ReadLock ( timeout = DEFAULT_LOCK_TIMEOUT )
    @Transactional (readOnly = true)
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                            Collection<String> sortBy, Long skip, Long limit,
                                                            @NotNull ServiceParam serviceParam) {
        return managementEntityFactory.getRepository(entityClass).getAll(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    @AutoValidating
    @Audited
    public <T extends ManagementEntity> T
        create(@NotNull Class<T> entityClass, @NotNull T object, @NotNull ServiceParam serviceParam)
        throws NGFWApplicationException {
        // JobExecution classes and their subtypes skip the write lock, the transaction and the
        // sync step here and go straight to the repository.
        if (JobExecution.class.isAssignableFrom(entityClass)) {
            return managementEntityFactory.getRepository(entityClass).create(entityClass, object, serviceParam);
        }
        else {
            return createTransactional(entityClass, object, serviceParam);
        }
    }
    
    private <T extends ManagementEntity> T createTransactional(Class<T> entityClass, T object,
                                                               ServiceParam serviceParam) {
        final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        T newObject = null;
        // Waits up to 45000 ms for the shared write lock.
        Object lock = lockManager.acquireWriteLock(DEFAULT_LOCK_TIMEOUT);

        // On timeout the method returns null without touching the repository, so callers get null
        // rather than an exception.
        if(null == lock) {
            logger.error("Unable to obtain a write-lock for the createTransactional");
            return null;
        }
        // Called after the lock is held but before the try block; if the transaction cannot start,
        // the helper itself releases the lock, because the finally below would never run.
        final TransactionStatus txStatus = getTransaction(txDefinition, lock);

        try {
            logger.debug("Acquired write-lock");
            newObject = managementEntityFactory.getRepository(entityClass).create(entityClass,object, serviceParam);

            // The sync runs before commit, so an exception from the syncer rolls back the
            // repository write.
            if (shouldSyncImmedately(entityClass)) {
                ngfwSyncer.create(entityClass, newObject);
            }

            txManager.commit(txStatus);
        }
        catch (Exception e) {
            logger.error("Unable to instantiate the new schedule:" + e.getMessage());
            txManager.rollback(txStatus);
            // The exception is rethrown after rollback, and the finally block still releases the
            // lock.
            throw e;
        }
        finally {
            // The lock is released only after the commit or rollback, so no other writer sees a
            // half-finished transaction.
            lockManager.releaseWriteLock(lock);
            logger.debug("Released write-lock");
        }

        return newObject;
    }

    // Starts the transaction of a writer that holds the lock; if it cannot start, the lock is released.
    private TransactionStatus getTransaction(DefaultTransactionDefinition txDefinition, Object lock) {
        try {
            return txManager.getTransaction(txDefinition);
        }
        catch (RuntimeException e) {
            lockManager.releaseWriteLock(lock);
            throw e;
        }
    }

    @Override
    @AutoValidating
    @Audited
    public <T extends ManagementEntity> T update(Class<T> entityClass,
                                                 T object, ServiceParam serviceParam)
        throws NGFWApplicationException {
        if (JobExecution.class.isAssignableFrom(entityClass)) {
            return managementEntityFactory.getRepository(entityClass).update(entityClass, object, serviceParam);

        }
        else{
            return updateTransactional(entityClass, object, serviceParam);
        }
    }

    /**
     * Performs the update inside its own transaction while holding
     * the write-lock.
     * 
     * Classes implementing SaveAndApply or SyncToPerl are also synced
     * to the platform when the request comes from a client.
     */
    private <T extends ManagementEntity> T 
        updateTransactional(@NotNull Class<T> entityClass,
                            @NotNull T object, @NotNull ServiceParam serviceParam) {
        // A default definition gives the standard propagation and isolation of the transaction
        // manager.
        final DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        T updatedObject = null;


        // Uses the same lock and timeout as create, so creates and updates are serialized against
        // each other.
        Object lock = lockManager.acquireWriteLock(DEFAULT_LOCK_TIMEOUT);

        if(null == lock) {
            logger.error("Unable to obtain a write-lock for the updateTransactional");
            return null;
        }
        final TransactionStatus txStatus = getTransaction(txDefinition, lock);

        try {
            logger.debug("Acquired write-lock");
            updatedObject = managementEntityFactory.getRepository(entityClass).update(entityClass, object,
                                                                                      serviceParam);

            // Unlike create, an update is synced only when the request came from a client;
            // otherwise the change is stored but not pushed to the platform.
            if (shouldSyncImmedately(entityClass)) {
            	if (serviceParam.isFromClientRequest()) {
            		logger.info ("fromClientRequest set. Syncing " + entityClass.getName() + " settings to platform");
                    ngfwSyncer.update(entityClass, updatedObject);
            	} else {
            		logger.info ("fromClientRequest not set. Not syncing " + entityClass.getName() + " settings to platform");
            	}
            }

            // The commit happens after the optional sync, matching create: a failing sync aborts
            // the update.
            txManager.commit(txStatus);
        }
        catch (Exception e) {
            logger.error("Unable to instantiate the updated schedule:" + e.getMessage());
            txManager.rollback(txStatus);
            throw e;
        }
        finally {
            // Runs on success and on failure alike, after commit or rollback.
            lockManager.releaseWriteLock(lock);
            logger.debug("Released write-lock");
        }

        return updatedObject;
    }

    /**
     * Transaction and write lock come from annotations here, and JobExecution classes take this
     * same path.
     */
    @Override
    @Transactional
    @WriteLock ( timeout = DEFAULT_LOCK_TIMEOUT )
    @AutoValidating
    @Audited
    public <T extends ManagementEntity>
        void delete(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull ServiceParam serviceParam)
        throws NGFWApplicationException {
        T objectToDelete = null;
        // Checked before the delete because the object can no longer be loaded once it is removed.
        boolean doSync = shouldSyncImmedately(entityClass);

        if (doSync) {
            // Loaded only when a sync will follow, to avoid an extra read for other classes.
            objectToDelete = managementEntityFactory.getRepository(entityClass).getObjectByUuid(entityClass,
                                                                                               uuid, serviceParam);
        }

        managementEntityFactory.getRepository(entityClass).delete(entityClass, uuid, serviceParam);

        // If the lookup returned null, nothing is synced, though the repository delete has already
        // been called.
        if(doSync && null != objectToDelete) {
            ngfwSyncer.delete(entityClass, objectToDelete);
        }
    }

	@Override
	public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete, ServiceParam param) throws NGFWApplicationException {
		// All UUIDs go to the repository in one call, and unlike the single delete no syncer call
		// is made.
		managementEntityFactory.getRepository(entityClass).delete(entityClass, uuidsToDelete, param);
	}
}
