package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class manages the global lock used for providing synchronized data
 * access. There is a single global reentrant read-write lock. This allows
 * multiple readers or only a single writer, but not both.
 *
 */
@Component
public final class LockManager {

    @Autowired
    private EntityRepository entityRepository;

    /**
     * One static lock shared by every instance, so all callers in the process take the same lock.
     */
    private static final LoggingRWLock globalLock = new LoggingRWLock();
    private static Logger logger = LoggerFactory.getLogger(LockManager.class);
    /**
     * Static, so enabling or disabling through any instance affects all callers.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(true);

    /**
     * Class to hold AcquireLock options
     */
    public static class AcquireLockOptions {
        private int readLockTries;
        private int writeLockTries;
        
        public AcquireLockOptions() {
            readLockTries = 1;
            writeLockTries = 1;
        }

        public int getReadLockTries() {
            return readLockTries;
        }

        public void setReadLockTries(int readLockTries) {
            this.readLockTries = readLockTries;
        }

        public int getWriteLockTries() {
            return writeLockTries;
        }

        public void setWriteLockTries(int writeLockTries) {
            this.writeLockTries = writeLockTries;
        }
    }

    // AcquireLock options stored in thread local variable
    private static final ThreadLocal<AcquireLockOptions> LOCK_OPTIONS = new ThreadLocal<>();

    /**
     * Enables the lock manager.
     */
    public void enableLockManager() {
        enabled.set(true);
        logger.info("Enabled Lock Manager");
    }

    /**
     * Disables the lock manager.
     */
    public void disableLockManager() {
        enabled.set(false);
        logger.info("Disabled Lock Manager");
    }


    /**
     * Set AcquireLock options in thread local variable
     * @param lockOptions AcquireLock options 
     */
    public void setThreadLockOptions(AcquireLockOptions lockOptions) {
        LOCK_OPTIONS.set(lockOptions);
    }


    /**
     * Return AcquireLock options stored in thread local variable(LOCK_OPTIONS)
     * @return AcquireLock options 
     */
    public AcquireLockOptions getThreadLockOptions() {
        return LOCK_OPTIONS.get();
    }


    /**
     * generate acquire read lock
     *
     * @param timeoutMillisec Timeout in milliseconds
     * @return The read lock, null if lock was not acquired.
     */
    public Object acquireReadLock(long timeoutMillisec) {
        AcquireLockOptions lockOptions = getThreadLockOptions();
        // set  numberOfTries based on thread local value when acquiring locks
        int numberOfTries = lockOptions != null ?  lockOptions.getReadLockTries() : 1;
        return acquireReadLock(timeoutMillisec,numberOfTries); 
    }

    /**
     * generate acquire read lock
     *
     * @param timeoutMillisec Timeout in milliseconds
     * @param numberOfTries number of lock acquisition attempts
     * @return The read lock, null if lock was not acquired.
     */
    public Object acquireReadLock(long timeoutMillisec, int numberOfTries) {

        // Prevent using a variation of acquireReadLock that has an invalid argumnet
        if (numberOfTries < 1 ) {
            logger.error("Invalid read-lock numberOfTries: {}", numberOfTries);
            throw new IllegalArgumentException("Invalid read-lock numberOfTries: " + numberOfTries);
        }

        // Do not lock when disabled
        if (!enabled.get()) {
            // When disabled an empty string is returned, which release also ignores while
            // disabled; if the manager is enabled between acquire and release, release of this
            // string throws.
            return "";
        }

        logger.debug("Start to acquire read-lock, timeout is {} msec, numberOfTries is {}", timeoutMillisec, numberOfTries);
        try {
            // A timeout of 0 or less waits without limit, interruptibly, and ignores
            // numberOfTries.
            if (0 < timeoutMillisec) {
                Object lock = null;
                int count = 1;
                // retry acquiring read-lock based on numberOfTries attempts
                for (count = 1; count <= numberOfTries; count++) {
                    // If lock acquired immediately, jump from retries 
                    if (globalLock.readLock().tryLock() || 
                        globalLock.readLock().tryLock(timeoutMillisec, TimeUnit.MILLISECONDS)) {
                        lock = globalLock.readLock();
                        break;
                    }
                }

                // If read-lock acquisition failed, log error and lock info
                if (lock == null) {
                    logger.error("Unable to acquire read-lock, timeout is {} msec, numberOfTries is {}", timeoutMillisec, numberOfTries);
                    logger.info("Lock Info: {}", globalLock.lockInfo());
                    entityRepository.logTransactionData();
                    // Returns null after all tries fail, once the lock state and transaction data
                    // are logged.
                    return lock;
                }

                // count is still the try number here because the loop breaks on success, so a
                // value above 1 means retries were needed.
                if (count > 1) {
                    logger.info("Acquired read-lock with {} attempts, timeout is {} msec, numberOfTries is {}", count, timeoutMillisec, numberOfTries);
                } else  {
                    logger.debug("Acquired read-lock with 1 attempt, timeout is {} msec, numberOfTries is {}", timeoutMillisec, numberOfTries);
                }
                return lock;
            } else {
                globalLock.readLock().lockInterruptibly();
            }
        } catch (InterruptedException ie) {
            logger.error("Unable to acquire read-lock thread interrupted");
            // Set the interrupted flag again so that the interruption is not lost
            Thread.currentThread().interrupt();
            return null;
        }

        return globalLock.readLock();
    }

    /**
     * generate acquire write lock
     *
     * @param timeoutMillisec Timeout in milliseconds
     * @return The write lock, null if lock was not acquired.
     */
    public Object acquireWriteLock(long timeoutMillisec) {
        AcquireLockOptions lockOptions = getThreadLockOptions();
        // set  numberOfTries based on thread local value when acquiring locks
        int numberOfTries = lockOptions != null ?  lockOptions.getWriteLockTries() : 1;
        return acquireWriteLock(timeoutMillisec,numberOfTries); 
    }

    /**
     * generate acquire write lock
     *
     * @param timeoutMillisec Timeout in milliseconds
     * @param numberOfTries number of lock acquisition attempts
     * @return The write lock, null if lock was not acquired.
     */
    public Object acquireWriteLock(long timeoutMillisec, int numberOfTries) {

        // Prevent using a variation of acquireWriteLock that has an invalid argumnet
        if (numberOfTries < 1 ) {
            logger.error("Invalid write-lock numberOfTries: {}", numberOfTries);
            throw new IllegalArgumentException("Invalid write-lock numberOfTries: " + numberOfTries);
        }

        if (!enabled.get()) {
            // Do not lock when disabled
            return "";
        }

        // Multi-try write acquisitions log at info level as they are expected to be slow.
        if (numberOfTries > 1 ) {
            logger.info("Start to acquire write-lock, timeout is {} msec, numberOfTries is {}", timeoutMillisec, numberOfTries);
        } else {
            logger.debug("Start to acquire write-lock, timeout is {} msec, numberOfTries is 1", timeoutMillisec);
        }
        // Prevent write lock acquisition if read lock already held by the same
        // thread
        if (globalLock.getReadHoldCount() > 0) {
            logger.error("Unable to acquire write-lock thread already holds a read-lock.");
            throw new ApplicationException(new MessageData("VAL.lockInvalidLock", new String[]{"(read->write)"}));
        }

        try {
            if (0 < timeoutMillisec) {
                Object lock = null;
                int count = 1;
                // retry acquiring write-lock based on numberOfTries attempts
                for (count = 1; count <= numberOfTries; count++) {
                    // If lock acquired immediately, jump from retries 
                    if (globalLock.writeLock().tryLock() || 
                        globalLock.writeLock().tryLock(timeoutMillisec, TimeUnit.MILLISECONDS)) {
                        lock = globalLock.writeLock();
                        break;
                    }
                }
        
                // If write-lock acquisition failed, log error and lock info
                if (lock == null) {
                    logger.error("Unable to acquire write-lock, timeout is {} msec, numberOfTries is {}", timeoutMillisec, numberOfTries);
                    logger.info("Lock Info: {}", globalLock.lockInfo());
                    entityRepository.logTransactionData();
                    return lock;
                }
                // If more than 1 attempt was allowed, then print out info log
                if (numberOfTries > 1) {
                    logger.info("Acquired write-lock with {} attempts, timeout is {} msec, numberOfTries is {}", count, timeoutMillisec, numberOfTries);
                } else  {
                    logger.debug("Acquired write-lock with 1 attempt, timeout is {} msec, numberOfTries is 1", timeoutMillisec);
                }
                return lock;
            } else {
                globalLock.writeLock().lockInterruptibly();
            }
        } catch (InterruptedException ie) {
            // Set the interrupted flag again so that the interruption is not lost
            logger.error("Unable to acquire write-lock thread interrupted");
            Thread.currentThread().interrupt();
            return null;
        }

        return globalLock.writeLock();
    }

    /**
     * releaseReadLock
     *
     * @param lock Lock object returned from getReadLock method. Acceptance of
     * an 'Object' type is provided so that consumers outside the backend do not
     * need to see the lock data types.
     */
    public void releaseReadLock(Object lock) {

        if (!enabled.get()) {
            return;
        }

        // Any read lock object passes, and one read hold of the calling thread is released; unlock
        // throws if the thread holds none.
        if (null != lock && lock instanceof ReentrantReadWriteLock.ReadLock) {
            globalLock.readLock().unlock();
        } else {
            logger.error("Attempt to release an incorrect lock:" + lock);
            // Raise an exception
            throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[]{}));
        }
    }

    /**
     * releaseWriteLock
     *
     * @param lock Lock object returned from getWriteLock method. Acceptance of
     * an 'Object' type is provided so that consumers outside the backend do not
     * need to see the lock data types.
     */
    public void releaseWriteLock(Object lock) {

        if (!enabled.get()) {
            return;
        }

        if (null != lock && lock instanceof ReentrantReadWriteLock.WriteLock) {
            // The write lock may only be released by its owner, checked here so the error is an
            // ApplicationException.
            if (globalLock.writeLock().isHeldByCurrentThread()) {
                globalLock.writeLock().unlock();
            } else {
                logger.error("Attempt to release the write-lock owned by a different thread.");
                // Raise an exception
                throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[]{}));
            }
        } else {
            logger.error("Attempt to release an incorrect lock:" + lock);
            // Raise an exception
            throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[]{}));
        }
    }

    /**
     * @return the globalLock
     */
    public static ReentrantReadWriteLock getGlobalLock() {
        // Direct access bypasses the enabled flag and the checks in this class.
        return globalLock;
    }
}
