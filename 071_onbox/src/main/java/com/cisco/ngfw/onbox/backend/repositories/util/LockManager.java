package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Global Lock controller, used through {@link Neo4jTransactionHandle}.<br>
 * Calling {@link LockManager#acquireWriteLock} acquires the write lock; the thread must not hold a read lock<br>
 * Calling {@link LockManager#acquireReadLock} acquires the read lock<br>
 * Calling {@link LockManager#releaseReadLock} releases the read lock<br>
 * Calling {@link LockManager#releaseWriteLock} releases the write lock<br>
 * Usage summary:
 * <pre>
 * Read-Lock example:
 * 		Object lock = lockManager.acquireReadLock(0);
 * 		if (null==lock) ... // error indication, lock-failure
 *      ...
 * 		lockManager.releaseReadLock(lock);
 *
 * Write-Lock example:
 * 		Object lock = lockManager.acquireWriteLock(0);
 * 		if (null==lock) ... // error indication, lock-failure
 *      ...
 * 		lockManager.releaseWriteLock(lock);
 * 
 * </pre>
 */

@Component
public final class LockManager {


	/**
	 * Static, so every LockManager instance shares one lock and one enabled flag across the
	 * process.
	 */
	private static final LoggingRWLock globalLock = new LoggingRWLock();
	private static Logger logger = LoggerFactory.getLogger(LockManager.class);

	private static AtomicBoolean enabled = new AtomicBoolean(true);

	/**
	 * Enable the LockManager
	 */
	public void enableLockManager() {
		enabled.set(true);
		logger.info("Enabled Lock Manager");
	}

	/**
	 * Disable the LockManager
	 */
	public void disableLockManager() {
		enabled.set(false);
		logger.info("Disabled Lock Manager");
	}

	/**
	 * Wait for read-lock until done or timeout (msec &lt;= 0 means no timeout).<br>
	 * If a timeout occurs (when timeout &gt; 0), the call returns null.
	 * 
	 * In the case which the call returns (not null), the returned value 
	 * should be used in the call to unlock 
	 * e.g: 
	 * <pre> 
	 *       Object lock = lockManager.acquireReadLock(0);
	 *       if (null==lock) ... // error indication, lock-failure
	 *       ...
	 *       lockManager.releaseReadLock(lock);
	 * </pre>		
	 * 
	 * @param timeoutMillisec 
	 * @return return the read lock if we succeed to catch it otherwise null 
	 */
	public Object  acquireReadLock(long timeoutMillisec)
	{
		if(!enabled.get()){
			// When disabled, a non-null token is returned so callers do not see a lock failure;
			// release calls also return early while disabled.
			return "";
		} 
		try {
			// Only a positive timeout is bounded; zero or negative waits until acquired or
			// interrupted.
			if (0 < timeoutMillisec) {
				// handle timeout
				if (globalLock.readLock().tryLock(timeoutMillisec, TimeUnit.MILLISECONDS)) {
					return globalLock.readLock();
				}
				// fail to acquire read-lock within time-out
				logger.info(globalLock.lockInfo());
				logger.error("Unable to acquire read-lock in " + timeoutMillisec + "msec.");
				return null;
			} else {
				// no timeout, wait until acquire
				globalLock.readLock().lockInterruptibly(); 
			}
		} catch (InterruptedException ie) {
			// recover with log, clean-up
			logger.error("Unable to acquire read-lock thread interrupted");
			// Restores the interrupt flag that catching the exception cleared, so callers can
			// still see it.
			Thread.currentThread().interrupt();
			return null;
		}

		return globalLock.readLock();
	}

	/**
	 * Wait for write-lock until done or timeout (msec &lt;= 0 means no timeout).<br>
	 * If the current thread already holds a read-lock, an ApplicationException is thrown,
	 * since upgrading a read-lock to a write-lock is not supported.
	 *
	 * @param timeoutMillisec  
	 * @return the write lock if acquired, otherwise null
	 */
	public Object acquireWriteLock(long timeoutMillisec) 
	{
		if(!enabled.get()){
			return "";
		}
		// A read-to-write upgrade would deadlock on ReentrantReadWriteLock, so it is rejected up
		// front instead of waiting.
		if (globalLock.getReadHoldCount() > 0) {
			// Report error, Lock Upgrade not supported
			logger.error("Unable to acquire write-lock thread already holds a read-lock.");
			throw new ApplicationException(new MessageData("VAL.lockInvalidLock", new String[] { "(read->write)" }));
		}
		try {
			if (0 < timeoutMillisec) {
				// handle timeout
				if (globalLock.writeLock().tryLock(timeoutMillisec, TimeUnit.MILLISECONDS)) {
					return globalLock.writeLock();
				}
				// fail to acquire write-lock within time-out
				logger.info(globalLock.lockInfo());
				logger.error("Unable to acquire write-lock in " + timeoutMillisec + "msec.");
				return null;
			} else {
				// no timeout, wait until acquire
				globalLock.writeLock().lockInterruptibly();
			}
		} catch (InterruptedException ie) {
			// recover with log, clean-up
			logger.error("Unable to acquire write-lock thread interrupted");
			Thread.currentThread().interrupt();
			return null;
		}
		return globalLock.writeLock();
	}

	public void releaseReadLock(Object lock) 
	{
		if(!enabled.get()){
			return;
		}
		// Only the type of the token is checked; any read-lock object releases one hold of the
		// global read lock.
		if (null != lock && (lock instanceof ReentrantReadWriteLock.ReadLock))
		{
			globalLock.readLock().unlock();
		}
		else
		{
			// Reached for null too, which includes the null returned by a failed acquire.
			logger.error("Attempt to release an incorrect lock:" + lock);
			throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[] {}));
		}			
	}

	public void  releaseWriteLock(Object lock) 
	{
		if(!enabled.get()){
			return;
		}
		if (null != lock && lock instanceof ReentrantReadWriteLock.WriteLock)
		{
			// Unlocking a write lock not held by this thread would throw
			// IllegalMonitorStateException; this reports it as an ApplicationException instead.
			if (globalLock.writeLock().isHeldByCurrentThread())
			{
				globalLock.writeLock().unlock();
			}
			else
			{
				logger.error("Attempt to release the write-lock owned by a different thread.");
				throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[] {}));
			}			
		}
		else
		{
			logger.error("Attempt to release an incorrect lock:" + lock);
			throw new ApplicationException(new MessageData("VAL.lockInvalidUnlock", new String[] {}));
		}			
	}


	/**
	 * 
	 * @return the global read/write lock
	 */
	public static ReentrantReadWriteLock getGlobalLock() {
		return globalLock;
	}

}
