/*
 * Returns thread factories that build threads with the JDK default factory and rename them to the
 * pool name plus a running number.
 */
package com.cisco.ngfw.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories that name their threads after the pool, so that each pool's threads can be
 * told apart in logs and thread dumps.
 */
public class CustomExecutors {

    public static ThreadFactory customThreadFactory(final String poolName) {
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        // Each factory has its own counter starting at 1, so pool "sync" yields sync-1, sync-2 and
        // so on.
        final AtomicInteger threadNumber = new AtomicInteger(1);
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = defaultFactory.newThread(r);
                thread.setName(poolName + "-" + threadNumber.getAndIncrement());
                return thread;
            }
        };
    }
}
