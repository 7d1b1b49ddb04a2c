/*
 * Fills the deployed-data memory caches during startup by calling the eventing cache handler once
 * when the start event arrives.
 */
package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.repositories.caches.NgfwEventingCacheHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * The eventing step of the start: the deployed-data memory caches are filled. Order 1 places it
 * after the startup logic (order 0) and before the listeners without an order (OAuth tokens,
 * directory watching).
 */
@Component
@Order(1)
public class EventingCacheStartupListener implements NgfwApplicationStartupListener {

    @Autowired
    private NgfwEventingCacheHandler ngfwEventingCacheHandler;

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        // Nothing is caught here, so a failure to fill the caches propagates out of
        // onSystemStartup.
        ngfwEventingCacheHandler.initMemCache();
    }
}
