package com.cisco.ngfw.onbox.backend.repositories.util;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * A transaction handle contains: a transaction manager, a context lock-Manager and a transaction status. The
 * transaction status changes upon commit/rollback operations. Each commit/rollback operation is re-acquiring a lock.
 */
public class Neo4jTransactionHandle {

    /**
     * Used when no other timeout is provided (3 minutes, in milliseconds).
     */
    public static final long DEFAULT_LOCK_TIMEOUT = 180000L;

    private static final String ERROR_TX_NOT_INIT = "Transaction is not initialized";

    /**
     * Indicates how to lock DB.
     */
    public enum LockType {
        /**
         * Lock for read operations.
         */
        READ_LOCK,
        /**
         * Lock for write operations.
         */
        WRITE_LOCK,
        /**
         * No lock is acquired.
         */
        NO_LOCK
    }

    protected PlatformTransactionManager txManager;

    /**
     * Non-null for initialized transaction. Null for non-initialized transaction.
     */
    protected TransactionStatus transactionStatus = null;

    /**
     * used to request locks.
     */
    protected LockManager lockManager;

    /**
     * Will save here the acquired lock object.
     * {@link LockManager} implementation can decide how to hold it, using this object.
     */
    protected Object theLock = null;

    private LockType lockType = null;

    private long lockTimeout = DEFAULT_LOCK_TIMEOUT;

    /**
     * @param txManager   Should never be null.
     * @param lockType    How to acquire lock.
     * @param lockManager if lockType is read/write then this field is required.
     * @param lockTimeout in Milliseconds
     */
    public Neo4jTransactionHandle(PlatformTransactionManager txManager, LockType lockType, LockManager lockManager,
            long lockTimeout) {
        this.txManager = txManager;
        this.lockType = lockType;
        this.lockManager = lockManager;
        this.lockTimeout = lockTimeout;
        // NO_LOCK or a null lockType accepts a null lockManager because no lock is ever requested.
        if (lockType == LockType.READ_LOCK || lockType == LockType.WRITE_LOCK) {
            if (lockManager == null) {
                throw new IllegalArgumentException("No Log-Manager is provided with lockType " + lockType);
            }
        }
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Initiate transaction and lock.
     */
    public void initTransaction() {
        // The lock is taken before the transaction starts so the transaction always runs under it.
        lockIt();
        try {
            newTransactionStatus();
        } catch (RuntimeException | Error e) {
            releaseLock();
            throw e;
        }
    }

    protected void newTransactionStatus() {
        transactionStatus = txManager.getTransaction(new DefaultTransactionDefinition());
    }

    /**
     * Do nothing for {@link Neo4jTransactionHandle.LockType#NO_LOCK}
     */
    protected void lockIt() {
        if (lockType == LockType.WRITE_LOCK) {
            theLock = lockManager.acquireWriteLock(lockTimeout);
        } else if (lockType == LockType.READ_LOCK) {
            theLock = lockManager.acquireReadLock(lockTimeout);
        }
    }

    protected void releaseLock() {
        // Null means no lock is held, either for NO_LOCK or after an earlier release, so repeated
        // calls do nothing.
        if (theLock == null) {
            return;
        }
        if (lockType == LockType.WRITE_LOCK) {
            lockManager.releaseWriteLock(theLock);
        } else if (lockType == LockType.READ_LOCK) {
            lockManager.releaseReadLock(theLock);
        }
        theLock = null;
    }

    /**
     * Commit and re-acquire locks.
     */
    public void commit() {
        commit(true);
    }

    /**
     * Commit transaction.
     *
     * @param reAcquireLock Set to true if you need to use the storage context after holding a lock on it.
     */
    public void commit(boolean reAcquireLock) {
        if (transactionStatus == null) {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }
        // The finally block runs even if the commit throws, so the handle always ends with a fresh
        // status and, when requested, a re-held lock.
        try {
            txManager.commit(transactionStatus);
        } finally {
            if (reAcquireLock) {
                // The lock is released and taken again after each commit, letting other waiters in
                // between transactions.
                releaseLock();
                // If lock acquisition throws here, theLock stays null and no new status is
                // created.
                lockIt();
            }
            // The previous status is invalid now for other commits or rollback.
            // Thus, must use a new status.
            newTransactionStatus();
        }
    }

    /**
     * Rollback and re-acquire locks.
     */
    public void rollback() {
        rollback(true);
    }

    /**
     * Rollback transaction.
     *
     * @param reAcquireLock Set to true if you need to use the storage context after holding a lock on it.
     */
    public void rollback(boolean reAcquireLock) {
        if (transactionStatus == null) {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }
        try {
            // Mirrors commit: the finally block always replaces the status, so the handle stays
            // usable after a failed rollback.
            txManager.rollback(transactionStatus);
        } finally {
            if (reAcquireLock) {
                releaseLock();
                lockIt();
            }
            // The previous status is invalid now for other commits or rollbacks.
            // Thus, must use a new status.
            newTransactionStatus();
        }
    }

    public void finalizeTransaction(boolean shouldCommit) {
        if (transactionStatus == null) {
            throw new IllegalStateException(ERROR_TX_NOT_INIT);
        }

        try {
            if (shouldCommit) {
                txManager.commit(transactionStatus);
            } else {
                txManager.rollback(transactionStatus);
            }
        } finally {
            // The lock is always released, even when commit or rollback throws; the status is
            // cleared only on success.
            releaseLock();
        }
        // A null status makes later commit, rollback or finalize calls fail until initTransaction
        // runs again.
        transactionStatus = null;
    }

}
