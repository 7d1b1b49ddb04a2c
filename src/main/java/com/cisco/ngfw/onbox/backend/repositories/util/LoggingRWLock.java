/*
 * Extends the read-write lock with a diagnostic text about the thread holding the write lock.
 * LockManager logs this text when a timed acquire fails.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.utils.ExceptionUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Used by LockManager to print debug info.
 */
public class LoggingRWLock extends ReentrantReadWriteLock {

    public static final String LOCK_LOG_STRING = "Thread Name: %s, Read Wait Count: %s, Write Wait Count: %s \nStack trace:\n%s";

    public String lockInfo() {
        // Returns empty when no thread holds the write lock. Both counts belong to the calling
        // thread, not the owner.
        return getOwner()==null?"":String.format(LOCK_LOG_STRING, getOwner().getName(), getReadHoldCount() , getWriteHoldCount(),
                ExceptionUtils.filterStackTrace(getOwner().getStackTrace()));
    }

}
