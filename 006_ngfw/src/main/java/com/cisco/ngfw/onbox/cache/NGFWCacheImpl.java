/*
 * Keeps key/value entries in an in-memory Guava cache that has no size or time limit of its own,
 * and adds per-key timed removal through tasks on an injected scheduler. A map of per-key tokens
 * is guarded together with the cache by this instance's monitor and records which timed write is
 * current, so an expiry task removes a value only if no later write to that key has happened.
 */
package com.cisco.ngfw.onbox.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class NGFWCacheImpl implements NGFWCache {

    private Cache<String, Object> cache;

    /**
     * Maps each key to the token of its latest timed write; an expiry task acts only while its own
     * token is still the mapped one.
     */
    private final Map<String, Object> expiryTokens = new HashMap<>();

    @Autowired
    @Qualifier("NGFWCacheScheduledExecutorSingleThread")
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    public NGFWCacheImpl() {
        cache = CacheBuilder.newBuilder().build();
    }

    @Override
    public boolean setKey(String key, Object value) {
        synchronized (this) {
            // Dropping the token means any pending expiry task for this key finds no match, so it
            // leaves this untimed value in place.
            expiryTokens.remove(key);
            cache.put(key, value);
        }
        return true;
    }

    @Override
    public boolean setKey(String key, Object value, int duration, TimeUnit unit) {
        // The value is stored at once and removed later by a task on the single-thread scheduler.
        // Setting the same key again replaces the token, so an earlier task leaves the newer value.
        Object token = new Object();
        synchronized (this) {
            expiryTokens.put(key, token);
            cache.put(key, value);
        }
        threadPoolTaskScheduler.getScheduledThreadPoolExecutor().schedule(() -> {
            synchronized (this) {
                // The two-argument remove succeeds only if the mapped token is this task's own:
                // write A with token t1, then B with t2, and t1's task finds t2 and skips.
                if (expiryTokens.remove(key, token)) {
                    cache.invalidate(key);
                }
            }
        }, duration, unit);
        return true;
    }

    @Override
    public <T> T getKey(String key) {
        return (T)cache.getIfPresent(key);
    }

    @Override
    public void removeKey(String key) {
        cache.invalidate(key);
    }
}
