/*
 * Spring service that routes every ManagementEntity operation through a per-class delegate from
 * EntityServiceDelegateFactory, handing it the default repository action as a lambda. The
 * repository comes from ManagementEntityFactory, keyed by entity class. Reads run in read-only
 * transactions declared by annotation, and delete relies on declared transaction and write-lock
 * annotations. Create and update manage the lock and transaction by hand instead. Their lambda
 * acquires a write lock from LockManager, opens a transaction through PlatformTransactionManager,
 * calls the repository, commits or rolls back, and releases the lock on every exit. The order is
 * lock, then transaction, then repository, then commit, so the lock is still held when the commit
 * happens.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;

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

@Service
public class ManagementEntityServiceImpl implements ManagementEntityService {

    /**
     * This is the timeout for the read locks, the declared write lock on delete and the manual
     * write locks in create and update. As a class field it hides the interface's 10000 constant
     * of the same name, so every DEFAULT_LOCK_TIMEOUT in this class means 45000. That is in the
     * same unit in which the other service marks 60000 as 60 s.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 45000L;
    @Autowired
    private ManagementEntityFactory managementEntityFactory;
    /**
     * Used directly by createTransactional and updateTransactional to begin, commit and roll back
     * their own transactions.
     */
    @Autowired
    protected PlatformTransactionManager txManager;
    /**
     * Hands out the write-lock tokens. Every token obtained in this class goes back through
     * releaseWriteLock, either in a finally block or in getTransaction when a transaction cannot
     * start.
     */
    @Autowired
    private LockManager lockManager;
    /**
     * Supplies the per-class delegate that wraps each operation. The delegate receives the default
     * action as a lambda; what it does around that lambda is its own concern.
     */
    @Autowired
    private EntityServiceDelegateFactory delegateFactory;
    private static final Logger logger = LoggerFactory.getLogger(ManagementEntityServiceImpl.class);

    @Override
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass,
                                                          @NotNull String uuid,
                                                          @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        // The lambda only describes the default repository lookup and runs if and when the
        // delegate calls it. The repository is therefore resolved per call, inside the lambda.
        return delegateFactory.getDelegate(entityClass).getObjectByUuid(entityClass,
                                                                        uuid,
                                                                        serviceParam,
                                                                        () -> managementEntityFactory.getRepository(entityClass).getObjectByUuid(entityClass,
                                                                                                                                                 uuid,
                                                                                                                                                 serviceParam));
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass,
                                                          @NotNull String name,
                                                          @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        return delegateFactory.getDelegate(entityClass).getObjectByName(entityClass,
                                                                        name,
                                                                        serviceParam,
                                                                        () -> managementEntityFactory.getRepository(entityClass).getObjectByName(entityClass,
                                                                                                                                                 name,
                                                                                                                                                 serviceParam));
    }

    /**
     * No-paging form. It passes null for sortBy, skip and limit, the all-null combination the
     * interface reserves for unpaged results.
     */
    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                             @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        return getAll(entityClass, null, null, null, serviceParam);
    }

    @Override
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @Transactional(readOnly = true)
    public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                             Collection<String> sortBy,
                                                             Long skip,
                                                             Long limit,
                                                             @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        // The lambda captures the paging arguments and passes them unchanged to the repository, so
        // the delegate and the repository see the same sortBy, skip and limit.
        return delegateFactory.getDelegate(entityClass).getAll(entityClass,
                                                               sortBy,
                                                               skip,
                                                               limit,
                                                               serviceParam,
                                                               () -> managementEntityFactory.getRepository(entityClass).getAll(entityClass,
                                                                                                                               sortBy,
                                                                                                                               skip,
                                                                                                                               limit,
                                                                                                                               serviceParam));
    }

    /**
     * No transaction or lock annotation appears here. The write lock and transaction are opened
     * inside createTransactional, and only when the delegate invokes the lambda.
     */
    @Override
    @AutoValidating
    @Audited
    public <T extends ManagementEntity> T create(@NotNull Class<T> entityClass,
                                                 @NotNull T object,
                                                 @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        return delegateFactory.getDelegate(entityClass).create(entityClass,
                                                               object,
                                                               serviceParam,
                                                               () -> createTransactional(entityClass,
                                                                                         object,
                                                                                         serviceParam));

    }

    /**
     * Returns the stored object. If the write lock cannot be had within the 45000 timeout, it
     * returns null without throwing. An exception from the repository or the commit rolls back the
     * transaction and propagates to the delegate and its caller.
     */
    private <T extends ManagementEntity> T createTransactional(Class<T> entityClass, T object, ServiceParam serviceParam) {
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        T newObject = null;
        // The lock is taken before the transaction starts, so the whole transaction runs inside
        // the lock.
        Object lock = lockManager.acquireWriteLock(DEFAULT_LOCK_TIMEOUT);
        if (null == lock) {
            logger.error("Unable to obtain a write-lock for the createTransactional");
            return null;
        }

        // This call sits outside the try. If it fails, the finally below is not yet in force, so
        // getTransaction has to give the lock back itself.
        TransactionStatus txStatus = getTransaction(txDefinition, lock);
        try {
            logger.debug("Acquired write-lock");
            // The repository is picked by entity class at call time, inside the locked
            // transaction.
            newObject = managementEntityFactory.getRepository(entityClass).create(entityClass, object, serviceParam);
            // The commit runs while the lock is still held, before the finally releases it.
            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to instantiate the new schedule:" + e.getMessage());
            // Rolling back and then rethrowing keeps the failure visible to the delegate. The
            // finally still releases the lock afterwards.
            txManager.rollback(txStatus);
            throw e;
        } finally {
            // Runs on success, on a caught exception and on an Error the catch does not handle, so
            // the lock taken above is released on every exit path.
            lockManager.releaseWriteLock(lock);
            logger.debug("Released write-lock");
        }

        return newObject;
    }


    /**
     * Update a {@link ManagementEntity}
     *
     * @param entityClass the class of the ManagementEntity object for which update will occur.
     * @param object the new json payload
     * @param serviceParam serviceParam
     * @return the updated json payload
     * @throws NGFWApplicationException the service exception.
     */
    @Override
    @AutoValidating
    @Audited
    public <T extends ManagementEntity> T update(Class<T> entityClass,
                                                 T object,
                                                 ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Same shape as create. The lambda defers to updateTransactional, which takes its own lock
        // and transaction only when the delegate runs it.
        return delegateFactory.getDelegate(entityClass).update(entityClass,
                                                               object,
                                                               serviceParam,
                                                               () -> updateTransactional(entityClass,
                                                                                         object,
                                                                                         serviceParam));
    }


    // Starts the transaction of a writer that holds the lock; if it cannot start, the lock is released.
    private TransactionStatus getTransaction(DefaultTransactionDefinition txDefinition, Object lock) {
        // Only this window needs its own release. The caller's try/finally starts after this
        // method returns, so without this catch a failed start would keep the lock. The same
        // exception is rethrown unchanged.
        try {
            return txManager.getTransaction(txDefinition);
        } catch (RuntimeException | Error e) {
            lockManager.releaseWriteLock(lock);
            throw e;
        }
    }

    /**
     * Mirrors createTransactional for updates. It returns null when the lock times out; otherwise
     * it returns the repository's updated object after the commit.
     */
    private <T extends ManagementEntity> T updateTransactional(@NotNull Class<T> entityClass,
                                                               @NotNull T object,
                                                               @NotNull ServiceParam serviceParam) {
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        T updatedObject = null;
        // Same 45000 timeout as create, taken before the transaction for the same ordering reason.
        Object lock = lockManager.acquireWriteLock(DEFAULT_LOCK_TIMEOUT);
        if (null == lock) {
            logger.error("Unable to obtain a write-lock for the updateTransactional");
            return null;
        }

        // Started outside the try, so a failed start relies on getTransaction to release the lock.
        TransactionStatus txStatus = getTransaction(txDefinition, lock);
        try {
            logger.debug("Acquired write-lock");
            // The repository returns the updated object; that object is what the delegate receives
            // once the commit succeeds.
            updatedObject = managementEntityFactory.getRepository(entityClass).update(entityClass, object, serviceParam);
            txManager.commit(txStatus);
        } catch (Exception e) {
            logger.error("Unable to instantiate the updated schedule:" + e.getMessage());
            // Rollback before rethrow, so no partial update is committed. The lock is released
            // afterwards by the finally.
            txManager.rollback(txStatus);
            throw e;
        } finally {
            // Runs on every exit, including Errors the catch does not handle.
            lockManager.releaseWriteLock(lock);
            logger.debug("Released write-lock");
        }

        return updatedObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
    @AutoValidating
    @Audited
    public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass,
                                                    @NotNull String uuid,
                                                    @NotNull ServiceParam serviceParam)
            throws NGFWApplicationException {
        // The transaction and write lock are declared on the whole method. Unlike in create and
        // update, they cover the delegate call as well as the repository step.
        delegateFactory.getDelegate(entityClass).delete(entityClass,
                                                        uuid,
                                                        serviceParam,
                                                        () -> {
                                                            managementEntityFactory.getRepository(entityClass).delete(entityClass,
                                                                                                                      uuid,
                                                                                                                      serviceParam);
                                                            // The callback must yield a value, so the void
                                                            // repository delete is followed by null.
                                                            return null;
                                                        });
    }
}
