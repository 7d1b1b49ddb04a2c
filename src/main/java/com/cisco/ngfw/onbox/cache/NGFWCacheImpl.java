/*
 * Keeps an in-memory key-value store whose entries can be given a lifetime. A timed store
 * schedules a task on the injected scheduler that invalidates the key later, unless a newer store
 * of that key has replaced its token. Stores and expiry checks lock expiryTokens, so the token
 * change and the cache write happen together.
 */
package com.cisco.ngfw.onbox.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class NGFWCacheImpl implements NGFWCache {

    /**
     * No size limit and no built-in expiry; entries stay until removed, invalidated or expired by
     * a scheduled task.
     */
    private Cache<String, Object> cache = CacheBuilder.newBuilder().build();

    /**
     * Marks the most recent expiring store of each key; a scheduled expiry only applies while its
     * marker is still current.
     */
    private final Map<String, Object> expiryTokens = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("NGFWCacheScheduledExecutorSingleThread")
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    @Override
    public boolean setKey(String key, Object value) {
        synchronized (expiryTokens) {
            // Dropping the token turns any pending expiry from an earlier timed store into a
            // no-op, so a plain store never expires.
            expiryTokens.remove(key);
            cache.put(key, value);
        }
        return true;
    }

    @Override
    public boolean setKey(String key, Object value, int expiryTime, TimeUnit timeUnit) {
        final Object token = new Object();
        synchronized (expiryTokens) {
            expiryTokens.put(key, token);
            cache.put(key, value);
        }
        threadPoolTaskScheduler.getScheduledThreadPoolExecutor().schedule(() -> {
            synchronized (expiryTokens) {
                // Removes only this task's own token; e.g. storing k for 5 seconds and then for 10
                // means the first task finds the newer token and leaves k in place.
                if (expiryTokens.remove(key, token)) {
                    cache.invalidate(key);
                }
            }
        }, expiryTime, timeUnit);
        return true;
    }

    @Override
    public Object getKey(String key) {
        return cache.getIfPresent(key);
    }

    @Override
    public void removeKey(String key) {
        cache.invalidate(key);
    }

}
