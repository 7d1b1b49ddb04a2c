package com.cisco.ngfw.onbox.backend.repositories.util;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Handle for transaction. <br>
 * Acquires the configured global lock (read, write or none) through {@link LockManager}
 * before starting the transaction, and releases it after the transaction is committed or rolled back.
 * <br>
 * {@link Neo4jTransactionHandle#commit() commit()} and {@link Neo4jTransactionHandle#rollback() rollback()}
 * start a new transaction afterwards; {@link Neo4jTransactionHandle#finalizeTransaction(boolean)
 * finalizeTransaction()} ends the handle.
 */

public class Neo4jTransactionHandle
{
    // Default lock timeout, 3 minutes.
    public final static long DEFAULT_LOCK_TIMEOUT = 3 * 60 * 1000L;
    private final static String ERROR_TX_NOT_INIT = "Transaction is not initialized";

    /**
     * Distinguish between different lock types. <br>
     * NO_LOCK, the lock call will do nothing.<br>
     * READ_LOCK, get read lock before the transaction starts, and release it after the <b>commit/rollback</b>. <br>
     * WRITE_LOCK, get write lock before the transaction starts, and release it after the <b>commit/rollback</b>. <br>
     */
    public enum LockType
    {
        READ_LOCK, WRITE_LOCK, NO_LOCK,
    }

    protected PlatformTransactionManager txManager;

    protected TransactionStatus transactionStatus = null;
    protected LockManager lockManager;
    // Assume single threaded operation Neo4jTransactionHandle
    protected Object theLock = null;
    private LockType lockType = null;
    private long lockTimeout = DEFAULT_LOCK_TIMEOUT;

    /**
     * *
     * 
     * @param txManager
     *            - autowired object;
     * @param lockType
     *            - type of lock to handle;
     * @param lockManager
     *            - -autowired object, may be null.<br>
     *            Required when the <br>
     *            LockType is READ_LOCK or WRITE_LOCK.
     * @param lockTimeout
     *            - the lock timeout. Zero or negative numbers mean no timeout.
     */
    public Neo4jTransactionHandle(PlatformTransactionManager txManager, LockType lockType, LockManager lockManager,
            long lockTimeout)
    {
        this.txManager = txManager;
        this.lockType = lockType;
        this.lockManager = lockManager;
        this.lockTimeout = lockTimeout;
        // Fails at construction instead of at the first lock call, which would otherwise throw
        // NullPointerException.
        if ((lockType == LockType.READ_LOCK || lockType == LockType.WRITE_LOCK) && lockManager == null)
        {
            throw new IllegalArgumentException("No Log-Manager is provided with lockType " + lockType);
        }

    }

    public TransactionStatus getTransactionStatus()
    {
        return transactionStatus;
    }

    public void initTransaction()
    {
        // first lock then tx
        lockIt();
        try
        {
            transactionStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        }
        catch (RuntimeException | Error e)
        {
            releaseLock();
            throw e;
        }
    }

    /**
     * catch the type of lock specified by the constructor, could be read or write lock. <br>
     * The same lock will be released after #commit or #rollback. <br>
     * If there is a lock time out, then the lock will not be acquired
     */
    protected void lockIt()
    {
        if (lockType == LockType.WRITE_LOCK)
        {
            // A timeout leaves theLock null; the transaction still starts, now without a lock.
            theLock = lockManager.acquireWriteLock(lockTimeout);
        }
        else if (lockType == LockType.READ_LOCK)
        {
            theLock = lockManager.acquireReadLock(lockTimeout);
        }

    }

    /**
     * Release the local object lock.
     */
    protected void releaseLock()
    {
        // A null lock, from NO_LOCK or a failed acquire, is skipped instead of reaching the
        // release error.
        if (theLock == null) return;
        if (lockType == LockType.WRITE_LOCK)
        {
            lockManager.releaseWriteLock(theLock);
        }
        else if (lockType == LockType.READ_LOCK)
        {
            lockManager.releaseReadLock(theLock);
        }
        // Cleared so a second release does not unlock a lock this handle no longer holds.
        theLock = null;
    }

    /**
     * <b>Commit</b> the transaction, release the lock and start a new transaction.
     */
    public void commit()
    {
        if (transactionStatus == null)
        {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }
        try
        {
            txManager.commit(transactionStatus);
        }
        finally
        {
            // Runs even if commit throws, so the lock is never left held; a new transaction, and a
            // new lock, follows either way.
            releaseLock();
            // If the new transaction or lock fails here, its exception replaces any exception from
            // commit.
            initTransaction();
        }
    }

    /**
     * <b>Rollback</b> the transaction, release the lock and start a new transaction.
     */
    public void rollback()
    {
        if (transactionStatus == null)
        {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }
        try
        {
            txManager.rollback(transactionStatus);
        }
        finally
        {
            // Same as commit: the lock is released and a new transaction started even if rollback
            // throws.
            releaseLock();
            initTransaction();
        }
    }

    /**
     * The transaction is committed when success is <b>true</b> and rolled back when success is <b>false</b>,
     * then the lock is released.<br>
     * All future operation using this Neo4jTransactionHandle will cause @throws IllegalStateException
     */
    public void finalizeTransaction(boolean isSuccess)
    {
        if (transactionStatus == null)
        {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }
        try
        {
            if (isSuccess)
            {
                txManager.commit(transactionStatus);
            }
            else
            {
                txManager.rollback(transactionStatus);
            }
        }
        finally
        {
            // No new transaction is started here, unlike commit and rollback.
            releaseLock();
        }
        // Not reached if commit or rollback throws, so the handle keeps the old status in that
        // case.
        transactionStatus = null;
    }
}
