/*
 * At startup, resolves the first NgfwResourceRouter bean's declared finders and attaches the
 * result. It then publishes NgfwResourceRouterReady so listeners can act on the attached router.
 * The propagateFailure flag decides whether a listener failure is rethrown or only logged.
 */
package com.cisco.ngfw.onbox.rest;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class NgfwResourceRouterMappingResolver implements NgfwApplicationStartupListener {

    private static final Logger logger = LoggerFactory.getLogger(NgfwResourceRouterMappingResolver.class);
    /**
     * Reads the ext-prefixed property first, then the plain one, defaulting to false.
     */
    @Value("${ext.ngfw.startup.propagate.resource.router.failure:${ngfw.startup.propagate.resource.router.failure:false}}")
    private boolean propagateFailure;

    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public NgfwResourceRouterMappingResolver(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
        // Only one router is handled: with several beans, the first in getBeansOfType order is
        // used, and with none nothing happens.
        contextRefreshedEvent.getApplicationContext()
                .getBeansOfType(NgfwResourceRouter.class)
                .values()
                .stream()
                .findFirst()
                .ifPresent(router -> {
                    // Cycle and conflict exceptions from resolution are raised before the try, so
                    // they propagate whatever the flag says.
                    List<NgfwResourceFinder> resolvedResourceMappings =
                            NgfwResourceFinders.identifyAttachableResourcesFrom(router.getResourceMappings());
                    router.setResourceAttachments(resolvedResourceMappings);
                    try {
                        resolvedResourceMappings.forEach(
                                mapping -> logger.debug("Attached resource " + mapping.getPath()));
                        // With Spring's default synchronous multicaster, listeners run inside this
                        // call, so their exceptions reach the catch below.
                        eventPublisher.publishEvent(new NgfwResourceRouterReady(router));
                    } catch (RuntimeException e) {
                        logger.error("One or more NgfwResourceRouterReady event listeners failed to " +
                                "fulfill their logic", e);
                        if (propagateFailure) {
                            throw e;
                        }
                    }
                });
    }

    @Override
    public boolean propagateFailure() {
        return propagateFailure;
    }
}
