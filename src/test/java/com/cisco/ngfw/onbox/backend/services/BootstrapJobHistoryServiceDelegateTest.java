/*
 * Checks that listing bootstrap job history, with a cache that returns null for every call, gives
 * an empty entity list rather than failing.
 */
package com.cisco.ngfw.onbox.backend.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.BootstrapJobHistory;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class BootstrapJobHistoryServiceDelegateTest {

    @Test
    void listBeforeStartupWithNothingCachedIsEmpty() throws Exception {
        BootstrapJobHistoryServiceDelegate delegate = new BootstrapJobHistoryServiceDelegate();
        delegate.ngfwCache = (NGFWCache) Proxy.newProxyInstance(NGFWCache.class.getClassLoader(),
                new Class<?>[] {NGFWCache.class}, (proxy, method, args) -> null);
        // Every getAll argument except the entity class is null.
        assertTrue(delegate.getAll(BootstrapJobHistory.class, null, null, null, null, null).getEntities().isEmpty());
    }
}
