/*
 * Checks that a transaction handle holding the lock manager's write lock hands the lock back when
 * starting the transaction throws. The handle and the lock manager share the lock. The test then
 * takes the lock from a second thread, so a lock still held by the test thread would block that
 * thread instead of being quietly re-entered.
 */
package com.cisco.ngfw.onbox.backend.repositories.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.PlatformTransactionManager;

class Neo4jTransactionHandleTest {

    /**
     * When the transaction cannot be started, the write lock taken for it is given back, so another
     * thread can still take it.
     */
    @Test
    void failedStartReleasesTheLock() throws Exception {
        // Every call on this transaction manager throws CannotCreateTransactionException, so
        // starting a transaction through it always fails.
        PlatformTransactionManager noDatabase = (PlatformTransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlatformTransactionManager.class}, (p, method, args) -> {
                    throw new CannotCreateTransactionException("database unavailable");
                });
        LockManager lockManager = new LockManager();
        // The handle is asked for the write lock; the same 1000L is passed to acquireWriteLock
        // below.
        Neo4jTransactionHandle handle = new Neo4jTransactionHandle(noDatabase, Neo4jTransactionHandle.LockType.WRITE_LOCK,
                lockManager, 1000L);

        // The original exception reaches the caller, not a wrapped one.
        assertThrows(CannotCreateTransactionException.class, handle::initTransaction);

        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            Object lock = other.submit(() -> {
                // If the lock were still held, this acquire would wait or fail; the 10-second get
                // bounds the whole attempt.
                Object taken = lockManager.acquireWriteLock(1000L);
                lockManager.releaseWriteLock(taken);
                return taken;
            }).get(10, TimeUnit.SECONDS);
            assertNotNull(lock);
        } finally {
            // shutdownNow interrupts the worker even when get timed out, so no thread is left
            // running.
            other.shutdownNow();
        }
    }
}
