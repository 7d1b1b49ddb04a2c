package com.cisco.ngfw.onbox.backend.repositories.util;

import com.cisco.ngfw.onbox.utils.ExceptionUtils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Adds a diagnostic dump of lock state for logging when an acquire times out.
 */
public class LoggingRWLock extends ReentrantReadWriteLock {
    
    public LoggingRWLock() {
        super();
    }

    /**
     * Returns what the write-lock owner is doing.
     * 
     * @return String representing the lock state and owner's stack trace.
     */
    public String lockInfo() {

        StringBuilder sb = new StringBuilder();

        // getOwner is protected, which is why this lives in a subclass; the owner can change right
        // after it is read.
        Thread writeLockOwner = this.getOwner();

        // LockInfo: [Lock is write locked at <stack-trace>
        // current-thread's write holds count>
        // <current-thread's read hold count>,
        // <readers count>, <threads waiting for write lock>,
        // <threads waiting for read lock>]
        if (null == writeLockOwner) {
            sb.append("Write-lock is not held by any Thread");
        } else {
            sb.append("Write-lock owner thread Name: ").append(writeLockOwner.getName());
        }

        // Hold counts here are for the calling thread, not the owner.
        sb.append(", Lock is write locked = ").append(this.isWriteLocked()).append(", current-thread's write holds count = ").append(this.getWriteHoldCount())
                .append(", current-thread's read hold count = ").append(this.getReadHoldCount()).append(", readers count = ").append(this.getReadLockCount())
                .append(", threads waiting for write lock = ").append(this.getQueuedWriterThreads()).append(", threads waiting for read lock = ")
                .append(this.getQueuedReaderThreads()).append("] ");

        // Append stack trace

        if (null != writeLockOwner) {
            sb.append("\nStackTrace: \n").append(ExceptionUtils.filterStackTrace(writeLockOwner.getStackTrace())).append("\n");
        }

        return sb.toString();
    }

}
