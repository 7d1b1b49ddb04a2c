/*
 * Runs the runtime bootstrap once the Spring context is refreshed, unless the supplied strategy is
 * IGNORE. Every EntityBootstrap bean is paired with its merged BootstrapComponent annotation,
 * keyed by bean name. Each annotated bean must have a non-empty name. DepthFirstBootstrapper then
 * runs the components so that each one's required and optional prerequisites finish before it
 * does. Any failure is raised as an IllegalStateException and, through propagateFailure, stops
 * startup.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Order(value = -1)
public class RuntimeBootstrapAppStartupListener implements NgfwApplicationStartupListener {

    private static final Logger LOGGER = Logger.getLogger(RuntimeBootstrapAppStartupListener.class);

    @Autowired(required = false)
    private RuntimeBootstrapTypeDescriptor bootstrapTypeDescriptor;

    @Override
    public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {

        // DELTA is the fallback when no descriptor bean exists, because the descriptor is
        // autowired as optional.
        BootstrapType bootstrapType = BootstrapType.DELTA;

        if (bootstrapTypeDescriptor == null) {
            LOGGER.info("No bootstrap strategy provided, default to DELTA");
        } else {
            bootstrapType = bootstrapTypeDescriptor.bootstrapStrategy();
            if (bootstrapType == BootstrapType.IGNORE) {
                LOGGER.info("Bootstrap strategy set to IGNORE, skipping runtime bootstrap");
                return;
            }
        }

        ApplicationContext context = contextRefreshedEvent.getApplicationContext();

        // Beans without the annotation are still stored, with a null value, so a requires entry
        // naming them passes the containsKey check; traverse then skips them without running them.
        Map<String, EntityBootstrap> bootstrappers = context.getBeansOfType(EntityBootstrap.class);
        Map<String, BootstrapComponent> stereotypes = new HashMap<>();
        Set<String> unNamedComponents = new HashSet<>();

        for (String name : bootstrappers.keySet()) {
            BootstrapComponent bootstrapComponent = AnnotatedElementUtils
                    .findMergedAnnotation(bootstrappers.get(name).getClass(), BootstrapComponent.class);
            stereotypes.put(name, bootstrapComponent);
            if (bootstrapComponent != null && bootstrapComponent.name().isEmpty()) {
                unNamedComponents.add(name);
            }
        }

        // Every unnamed bean is reported in one message, and the check runs before any component
        // is bootstrapped, so nothing runs if one is unnamed.
        Assert.state(unNamedComponents.isEmpty(),
                "Bootstrap components must be named, name not defined for components " + unNamedComponents);
        new DepthFirstBootstrapper(bootstrappers, stereotypes, bootstrapType).bootstrap();
        LOGGER.info("Runtime bootstrap completed successfully");
    }

    @Override
    public boolean propagateFailure() {
        // Returning true makes a bootstrap failure propagate and abort startup instead of only
        // being logged.
        return true; // fail-fast if bootstrap fails
    }

    /**
     * Depth first traversal based solution to bootstrap components
     * recursively calls requires clause, optional dependencies are dropped if not found
     */
    private static class DepthFirstBootstrapper {

        Map<String, EntityBootstrap> bootstrappers;
        Map<String, BootstrapComponent> stereotypes;
        BootstrapType bootstrapType;

        /**
         * Shared across all roots, so a component reached from several roots or siblings runs at
         * most once per startup.
         */
        Set<String> finishedSet = new HashSet<>();

        DepthFirstBootstrapper(Map<String, EntityBootstrap> bootstrappers,
                Map<String, BootstrapComponent> stereotypes,
                BootstrapType bootstrapType) {
            this.bootstrappers = bootstrappers;
            this.stereotypes = stereotypes;
            this.bootstrapType = bootstrapType;
        }

        /**
         * Roots are sorted by phase ascending, so a phase 1 root starts before a phase 2 root, but
         * a root's prerequisites still run first whatever their phase.
         */
        void bootstrap() {
            // A fresh path per root, so a shared prerequisite reached from two roots is not
            // reported as a cycle. Roots run in the order of their phase.
            stereotypes.values().stream().filter(Objects::nonNull)
                    .sorted(Comparator.comparingInt(BootstrapComponent::phase))
                    .forEach(stereotype -> traverse(new HashSet<>(), stereotype));
        }

        /**
         * Names in requires and optionallyRequires are looked up as bean names in stereotypes,
         * while the run itself uses the annotation name as the bootstrappers key.
         */
        void traverse(Set<String> traversedPath, BootstrapComponent stereotype) {
            // a bean without BootstrapComponent (stored as null) is not run by this bootstrapper
            if (stereotype == null || finishedSet.contains(stereotype.name())) {
                return;
            }

            // A name already on the current path means a loop, for example A requires B and B
            // requires A gives path [A, B], and adding A again fails.
            if (!traversedPath.add(stereotype.name())) {
                throw new IllegalStateException("A circular dependency exists among bootstrap components" + traversedPath);
            }

            // Blank entries are ignored; a missing required name fails the whole bootstrap.
            Arrays.stream(stereotype.requires()).filter(StringUtils::isNotBlank).forEach(requiredComponentName -> {
                if (!stereotypes.containsKey(requiredComponentName)) {
                    throw new IllegalStateException(
                            "A required bootstrap component by name " + requiredComponentName + " is not found");
                }
                traverse(traversedPath, stereotypes.get(requiredComponentName));
            });

            Arrays.stream(stereotype.optionallyRequires()).filter(StringUtils::isNotBlank)
                    .forEach(optionalComponentName -> {
                        if (!stereotypes.containsKey(optionalComponentName)) {
                            // A missing optional prerequisite is marked finished so later lookups
                            // skip it instead of failing.
                            finishedSet.add(optionalComponentName);
                        } else {
                            traverse(traversedPath, stereotypes.get(optionalComponentName));
                        }
                    });

            try {
                LOGGER.debug("Running " + stereotype.name());
                // DELTA passes true and FULL passes false.
                bootstrappers.get(stereotype.name())
                        .bootstrapEntities(bootstrapType == BootstrapType.DELTA);
                // Marked finished only after success; a failure throws before this, aborting the
                // remaining traversal.
                finishedSet.add(stereotype.name());
            } catch (NGFWApplicationException e) {
                // Only this checked exception is wrapped; runtime exceptions from a component pass
                // through unchanged.
                throw new IllegalStateException("Runtime bootstrap failed", e);
            }

        }
    }
}
