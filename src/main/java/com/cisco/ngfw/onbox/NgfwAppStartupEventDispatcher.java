/*
 * Notifies every injected NgfwApplicationStartupListener once the Spring context is refreshed,
 * then decides whether startup tasks run now. Listeners named by an optional priority descriptor
 * go first, in the descriptor's order, and the rest follow in injection order. Each call is
 * wrapped so that a failure is logged and skipped, unless the listener asks for it to be
 * propagated. The startup task strategy, which can be set before the event, decides whether
 * StartupTasks.run and the NgfwSystemReady event happen here.
 */
package com.cisco.ngfw.onbox;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

@Component
public class NgfwAppStartupEventDispatcher implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwAppStartupEventDispatcher.class);

    private List<NgfwApplicationStartupListener> startupListeners;
    private NgfwAppStartupListenerPriorityDescriptor priorityDescriptor;
    /**
     * Defaults to not awaiting, so unless the setter is called, the tasks run and readiness is
     * published at the end of dispatch.
     */
    private NgfwStartupTaskStrategy startupTaskStrategy = () -> false;

    @Autowired
    public NgfwAppStartupEventDispatcher(List<NgfwApplicationStartupListener> startupListeners) {
        this.startupListeners = startupListeners;
    }

    @Autowired(required = false)
    public void setPriorityDescriptor(NgfwAppStartupListenerPriorityDescriptor priorityDescriptor) {
        this.priorityDescriptor = priorityDescriptor;
    }

    public void setStartupTaskStrategy(NgfwStartupTaskStrategy startupTaskStrategy) {
        this.startupTaskStrategy = startupTaskStrategy;
    }

    @Override
    public void onApplicationEvent(@NonNull ContextRefreshedEvent event) {

        // Keyed by target class so proxied beans match the descriptor's types; listeners sharing a
        // class collapse to the last one, and the LinkedHashMap keeps injection order for the
        // rest.
        Map<Class<?>, NgfwApplicationStartupListener> listenerMap = new LinkedHashMap<>();
        for (NgfwApplicationStartupListener startupListener : startupListeners) {
            listenerMap.put(AopUtils.getTargetClass(startupListener), startupListener);
        }
        LOGGER.info("Dispatching ApplicationStartup Event");

        Optional.ofNullable(priorityDescriptor).ifPresent(descriptor -> {
            LOGGER.info("Application startup listener priority described, dispatching event per the given description");
            // Removing each prioritized listener from the map keeps the loop below from notifying
            // it a second time; descriptor types with no matching bean are skipped.
            descriptor.prioritySequence()
                    .forEach(listenerType -> Optional.ofNullable(listenerMap.remove(listenerType))
                    .ifPresent(priorityListener -> failsafeNotification(priorityListener, event)));
        });

        listenerMap.forEach((listenerType, listener) -> failsafeNotification(listener, event));

        LOGGER.info("ApplicationStartup Event Dispatch Completed");

        // A listener that set an awaiting strategy runs the startup tasks itself later; otherwise
        // the system is ready once they ran.
        if (!startupTaskStrategy.await()) {
            StartupTasks.run();
            event.getApplicationContext().publishEvent(new NgfwSystemReady(event.getApplicationContext()));
        }
    }

    /**
     * The exception is swallowed after logging unless propagateFailure is true; then the wrapped
     * RuntimeException stops the remaining notifications and skips the startup tasks.
     */
    private void failsafeNotification(NgfwApplicationStartupListener listener, ContextRefreshedEvent event) {
        try {
            listener.onSystemStartup(event);
        } catch (Exception e) {
            LOGGER.error("Failed to fulfill startup logic for the listener " + listener.getClass().getCanonicalName(), e);
            if (listener.propagateFailure()) {
                LOGGER.error(listener.getClass().getSimpleName() + " requested to propagate the failure");
                LOGGER.info("ApplicationStartup Event Dispatch Incomplete, attempting to fail the system startup.");
                throw new RuntimeException(e);
            }
        }
    }
}
