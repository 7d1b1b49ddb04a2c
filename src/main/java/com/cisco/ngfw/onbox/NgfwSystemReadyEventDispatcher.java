/*
 * Receives the NgfwSystemReady event and passes its source to each injected
 * NgfwSystemStartupListener's onSystemStartup, in list order.
 */
package com.cisco.ngfw.onbox;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class NgfwSystemReadyEventDispatcher implements ApplicationListener<NgfwSystemReady> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwSystemReadyEventDispatcher.class);

    private final List<NgfwSystemStartupListener> startupListeners;

    public NgfwSystemReadyEventDispatcher(@Autowired( required=false ) List<NgfwSystemStartupListener> startupListeners) {
        // Because injection is optional, the list may arrive null when no listeners exist; an
        // empty list keeps the forEach from throwing.
        this.startupListeners = startupListeners == null ? Collections.emptyList(): startupListeners;
    }

    @Override
    public void onApplicationEvent(NgfwSystemReady event) {
        LOGGER.info("System is ready to take requests, notifying all the subscribers");
        startupListeners.forEach(listener -> {
            // Each listener's exception is caught and logged, so one failing listener does not
            // stop the rest from being notified.
            try {
                listener.onSystemStartup(event.getSource());
            } catch (Exception e) {
                LOGGER.error(listener.getClass().getSimpleName() + " failed to run", e);
            }
        });
    }
}
