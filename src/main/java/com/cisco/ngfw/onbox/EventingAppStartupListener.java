package com.cisco.ngfw.onbox;

import com.cisco.sensor.event.engine.EventEngineStartupIf;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * This is a thin wrapper around the actual implementation of the event engine
 * startup. It removes the necessity of components in onbox service to
 * reference a specific implementation of the event engine startup implementation
 * while still allows the actual event engine startup component to be invoked
 * during spring application startup
 */
@Component
public class EventingAppStartupListener implements NgfwSystemStartupListener {
    /**
     * With required = false the context starts even when no EventEngineStartupIf bean exists; the
     * field then stays null and startup only logs a warning.
     */
    private static final Logger LOGGER = Logger.getLogger(EventingAppStartupListener.class);

    private EventEngineStartupIf eventEngineStartupHandler;

    @Autowired(required = false)
    public void setEventEngineStartupHandler(EventEngineStartupIf eventEngineStartupHandler) {
        this.eventEngineStartupHandler = eventEngineStartupHandler;
    }

    @Override
    public void onSystemStartup(ApplicationContext applicationContext) {
        // A missing handler is an expected configuration, so it is not treated as an error and
        // startup of other listeners goes on.
        if (eventEngineStartupHandler != null) {
            LOGGER.info("Starting on-box event-engine...");
            eventEngineStartupHandler.onSystemStartup();
            LOGGER.info("Done starting on-box event-engine...");
        } else {
            LOGGER.warn("Eventing startup is NOT triggered because an eventing engine startup implementation is " +
                    "not found, ignore if this is expected.");
        }
    }
}
